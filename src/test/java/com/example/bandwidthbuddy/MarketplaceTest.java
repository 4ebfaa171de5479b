/*
 * Tests the store on the Devices tab: ordering a rental, cancelling it, refusing an order without
 * the terms, and the product carousel. openStore registers and waits for the server's catalog.
 * orderRental fills the order dialog through its spinners and submits it, and the tests then check
 * the order line on screen and in the server log.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;

public class MarketplaceTest extends ScreenTest {

    private void openStore() {
        launch();
        register("+15550501", "Mei");
        Ui.click(screen(), "Devices");
        // The cached demo catalog shows first; the server's has no GPU Flex.
        Ui.waitFor(() -> Ui.find(screen(), "Panda Light Cloud S") != null && Ui.find(screen(), "Panda GPU Flex") == null);
    }

    /** Two days of the first rental, hosted in Japan, with or without the terms accepted. */
    private void orderRental(boolean acceptTerms) {
        ((View) Ui.find(screen(), "Panda Light Cloud S").getParent()).performClick();
        // The row's parent takes the click that opens the order form; idle lets the dialog appear
        // before it is read.
        Ui.idle();
        View form = Ui.dialogView();
        List<Spinner> spinners = Ui.views(form, Spinner.class);
        // The first spinner sets the duration and the second the hosting region, each chosen by
        // its position in the list.
        spinners.get(0).setSelection(2);
        spinners.get(1).setSelection(1);
        if (acceptTerms) Ui.click(form, "I have read and agree to the order and resource terms");
        // Without the terms ticked, this click must leave no order behind, on screen or in the
        // server log.
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void aRentalIsOrderedWithTheQuotedTotal() {
        openStore();
        orderRental(true);
        // The total appears twice: in the confirmation line and later in the order list with its
        // payment state.
        Ui.waitFor(() -> Ui.shows(screen(), "Order placed: Panda Light Cloud S · USD 5.61 · Awaiting payment"));
        Ui.waitFor(() -> Ui.find(screen(), "USD 5.61 · Awaiting payment · Unpaid") != null);
        assertTrue(server.log().stream().anyMatch(line -> line.matches("order ord_\\d+ for PD\\d{9}: USD 5.61")));
    }

    @Test
    public void aPendingOrderIsCancelled() {
        openStore();
        orderRental(true);
        Ui.waitFor(() -> Ui.find(screen(), "Cancel order") != null);
        Ui.click(screen(), "Cancel order");
        Ui.waitFor(() -> Ui.find(screen(), "USD 5.61 · Cancelled · Cancelled") != null);
        // A cancelled order no longer offers a cancel button.
        assertEquals(0, Ui.count(screen(), "Cancel order"));
    }

    @Test
    public void anOrderWithoutTheTermsIsRefused() {
        openStore();
        orderRental(false);
        assertEquals("Please accept the order and resource terms first.", Ui.toast());
        assertTrue(Ui.find(screen(), "No orders yet") != null);
        assertFalse(server.log().stream().anyMatch(line -> line.startsWith("order ")));
    }

    @Test
    public void aSwipeMovesTheCarouselAndATapOpensTheSlidesProduct() {
        openStore();
        // The carousel is the parent of the first ImageView on the screen, and its content
        // description names the current slide.
        FrameLayout slides = (FrameLayout) Ui.view(screen(), android.widget.ImageView.class).getParent();
        assertEquals("熊猫轻云 S", slides.getContentDescription().toString());
        // A leftward drag from x 250 to 40 moves to the next slide; the two rightward drags from
        // 40 to 250 then go back past the first slide and land on Panda Box S1.
        swipe(slides, 250, 40);
        assertEquals("熊猫算力 Pro", slides.getContentDescription().toString());
        swipe(slides, 40, 250);
        swipe(slides, 40, 250);
        assertEquals("Panda Box S1", slides.getContentDescription().toString());
        // A 4-pixel move counts as a tap, which opens the current slide's product.
        swipe(slides, 100, 104);
        Ui.idle();
        assertTrue(Ui.dialogShows("USD 249.00 one-time purchase"));
    }

    /**
     * Sends a down and an up event 80 ms apart at y 50, with no move events in between.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, toX, 50, 0));
    }
}
