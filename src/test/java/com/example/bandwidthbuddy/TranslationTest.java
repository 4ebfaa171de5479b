/*
 * Checks that no visible text or hint holds a CJK ideograph while the app runs in a language other
 * than Chinese. One test walks the main tabs and their dialogs in English, scanning the screen or
 * the newest dialog after each step. The other saves each other supported language, recreates the
 * activity and scans the first screen, then spot-checks two Spanish labels.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranslationTest extends ScreenTest {

    /** Every visible text and hint that still holds a CJK ideograph. */
    private static List<String> untranslated(View root) {
        List<String> found = new ArrayList<>();
        for (TextView view : Ui.texts(root)) {
            // Hints are scanned as well as texts, since an empty field shows its hint in place of
            // its text.
            for (CharSequence text : new CharSequence[] {view.getText(), view.getHint()}) {
                if (text != null && AppLanguage.containsCjk(text.toString())) found.add(text.toString());
            }
        }
        return found;
    }

    private void assertTranslated(View root) {
        // Comparing with an empty list makes a failure print every untranslated string found, not
        // only a count.
        assertEquals(new ArrayList<String>(), untranslated(root));
    }

    @Test
    public void theMainScreensShowNoChineseInEnglish() {
        launch();
        assertTranslated(screen());
        register("+15550801", "Mei");
        Ui.waitFor(() -> Ui.find(screen(), "0 Token") != null);
        Ui.click(screen(), "Start sharing");
        Ui.waitFor(() -> Ui.dialogShows("Sharing consent"));
        assertTranslated(Ui.dialogView());
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.find(screen(), "Sharing is running") != null);
        assertTranslated(screen());
        Ui.click(screen(), "Withdraw");
        assertTranslated(Ui.dialogView());
        // The withdrawal dialog is closed with its negative button before the next tab is clicked.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Ui.click(screen(), "Devices");
        // Both conditions must hold, so the scan waits until one expected product is listed and
        // another is absent.
        Ui.waitFor(() -> Ui.find(screen(), "Panda Box S1") != null && Ui.find(screen(), "Panda GPU Flex") == null);
        assertTranslated(screen());
        ((View) Ui.find(screen(), "Panda Light Cloud S").getParent()).performClick();
        // A single idle is relied on here to show the dialog before it is scanned.
        Ui.idle();
        assertTranslated(Ui.dialogView());
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Ui.click(screen(), "Tasks");
        Ui.waitFor(() -> Ui.find(screen(), "Hello, Panda Cloud") != null && Ui.find(screen(), "Welcome gift") != null);
        assertTranslated(screen());

        Ui.click(screen(), "Me");
        Ui.waitFor(() -> Ui.find(screen(), "Identity not verified yet") != null);
        assertTranslated(screen());
        Ui.click(screen(), "Identity verification");
        assertTranslated(Ui.dialogView());
    }

    @Test
    public void everyOtherLanguageHasItsCatalog() {
        launch();
        for (String language : AppLanguage.SUPPORTED) {
            // Chinese is skipped because its text is expected to hold ideographs.
            if (AppLanguage.CHINESE.equals(language)) continue;
            AppLanguage.persist(activity, language);
            controller.recreate();
            // recreate replaces the activity instance, so the field is refreshed to the new one
            // after each switch.
            activity = controller.get();
            Ui.idle();
            assertTranslated(screen());
        }
        // Spanish is set last so that the final checks can look for known Spanish labels.
        AppLanguage.persist(activity, AppLanguage.SPANISH);
        controller.recreate();
        activity = controller.get();
        assertTrue(Ui.find(screen(), "Iniciar sesión") != null);
        assertTrue(Ui.find(screen(), "Crear cuenta") != null);
    }
}
