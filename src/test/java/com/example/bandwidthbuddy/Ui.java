/*
 * Test helpers that find views in a hierarchy by shown text, hint or class, read the newest dialog
 * and toast through Robolectric shadows, and drive the main looper. Lookups walk the tree depth
 * first in child order. A view that is not VISIBLE is skipped together with its whole subtree, so
 * hidden text is never matched. click, idle and waitFor run queued main-thread work, and waitFor
 * repeats that until its condition holds or 15 seconds pass.
 */
package com.example.bandwidthbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds views by their shown text and waits for the clients' threads. */
final class Ui {
    private Ui() {
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A GONE or INVISIBLE view cuts off all its children as well, since they cannot be shown
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextView subclasses, so they are collected and can be found by
        // their text.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    /** The first visible view whose text is exactly the given one, or null. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View root, String text) {
        for (TextView view : texts(root)) {
            // Whole-text, exact match: "Claim" does not match "Claim reward".
            if (text.equals(view.getText().toString())) return (T) view;
        }
        return null;
    }

    /** The first visible view of the given class. */
    static <T extends View> T view(View root, Class<T> type) {
        // Visibility is checked before the type, so a hidden view of the right class is never
        // returned.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = view(group.getChildAt(index), type);
                // The first match in depth-first order wins, so earlier siblings take precedence.
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index), type));
        }
        return found;
    }

    static int count(View root, String text) {
        int count = 0;
        for (TextView view : texts(root)) {
            // Exact matches only, like find; for example, a count of 0 once no visible "Claim"
            // button remains.
            if (text.equals(view.getText().toString())) count++;
        }
        return count;
    }

    /** The visible input whose hint is exactly the given one. */
    static EditText input(View root, String hint) {
        for (TextView view : texts(root)) {
            // Only EditTexts are considered, and a null hint is skipped before toString could
            // throw.
            if (view instanceof EditText && view.getHint() != null && hint.equals(view.getHint().toString())) {
                return (EditText) view;
            }
        }
        // Throws instead of returning null, so a missing field fails with its hint named.
        throw new AssertionError("No input hints \"" + hint + "\"");
    }

    static AlertDialog dialog() {
        // The latest alert dialog Robolectric recorded may already be dismissed; dialogShows adds
        // an isShowing check.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** True when the newest dialog is showing and shows the given text. */
    static boolean dialogShows(String text) {
        // dialog() is tested for null first, so dialogShows can be polled before any dialog
        // exists.
        return dialog() != null && dialog().isShowing() && shows(dialogView(), text);
    }

    static View dialogView() {
        // The decor view covers the dialog's whole window, buttons included, so its texts can be
        // searched like a screen.
        return dialog().getWindow().getDecorView();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) {
        try {
            waitFor(() -> text.equals(toast()));
        } catch (AssertionError timedOut) {
            // The timeout is rethrown with the last toast's text, so a wrong message shows in the
            // failure.
            throw new AssertionError("Expected toast \"" + text + "\" but the last was \"" + toast() + "\"");
        }
    }

    static boolean shows(View root, String fragment) {
        for (TextView view : texts(root)) {
            // Unlike find, this is a substring test, so a fragment such as a text ending in wd_
            // matches a full generated id.
            if (view.getText().toString().contains(fragment)) return true;
        }
        return false;
    }

    static void click(View root, String text) {
        TextView view = find(root, text);
        if (view == null) throw new AssertionError("No view shows \"" + text + "\"");
        view.performClick();
        // Idling after the click runs the work the click posted before the caller inspects the
        // screen.
        idle();
    }

    static void idle() {
        // Runs the tasks that are due on the paused main looper; it does not advance the clock for
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 15 seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock time, not Robolectric's clock, so work on other threads gets real time to
        // finish.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            // The condition is tested after each idle and before the deadline check, so it always
            // gets one final try.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            try {
                // The 20 ms sleep gives background threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
