package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click handler for one option in the withdrawal form; index identifies which option this instance
 * belongs to.
 */
public final class WithdrawalClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Shared selection holder; every option listener writes to the same array, so the last click
     * wins.
     */
    public final int[] indices;
    public final int index;
    public final TextView[] textViews;
    public final EditText input;
    /**
     * Passed to the activity along with the other fields, which runs it after the selection
     * changes.
     */
    public final Runnable runnable;

    public WithdrawalClickListener(MainActivity activity, int[] indices, int index, TextView[] textViews, EditText input, Runnable runnable) {
        this.activity = activity;
        this.indices = indices;
        this.index = index;
        this.textViews = textViews;
        this.input = input;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        activity.selectWithdrawalOption(indices, index, textViews, input, runnable, view);
    }
}
