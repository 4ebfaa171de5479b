package com.example.bandwidthbuddy;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Recomputes the withdrawal form from the amount field and the five numbers captured when the form
 * was built, then updates the four text views and the button.
 */
public final class WithdrawalRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText input;
    /**
     * The five doubles are fixed at construction; new values need a new runnable.
     */
    public final double value1;
    public final double value2;
    public final double value3;
    public final double value4;
    public final double value5;
    public final TextView textView;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final Button button;

    public WithdrawalRunnable(MainActivity activity, EditText input, double value1, double value2, double value3, double value4, double value5, TextView textView, TextView textView1, TextView textView2, TextView textView3, Button button) {
        this.activity = activity;
        this.input = input;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.textView = textView;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.button = button;
    }

    @Override
    public final void run() {
        activity.updateWithdrawalForm(input, value1, value2, value3, value4, value5, textView, textView1, textView2, textView3, button);
    }
}
