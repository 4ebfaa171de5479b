/*
 * Click listener for one withdrawal option. Each instance carries its own index but shares the
 * selected array, option views, account input and update runnable, and forwards them with the
 * clicked view to MainActivity.selectWithdrawalOption.
 */
package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class WithdrawalClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int[] selected;
    /**
     * Fixed per instance and passed as is, so listeners built with different values report
     * different options.
     */
    public final int index;
    public final TextView[] options;
    public final EditText accountInput;
    public final Runnable update;

    public WithdrawalClickListener(MainActivity activity, int[] selected, int index, TextView[] options, EditText accountInput, Runnable update) {
        this.activity = activity;
        this.selected = selected;
        this.index = index;
        this.options = options;
        this.accountInput = accountInput;
        this.update = update;
    }

    @Override
    public final void onClick(View view) {
        activity.selectWithdrawalOption(selected, index, options, accountInput, update, view);
    }
}
