/*
 * Runnable that hands the withdrawal form's amount input, balance and fee parameters, output views
 * and submit button to MainActivity.updateWithdrawalForm each time it runs.
 */
package com.example.bandwidthbuddy;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class WithdrawalRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText amountInput;
    /**
     * available, threshold, rate, feeRate and minimumFee are primitive copies taken at
     * construction. Repeated runs pass the same numbers, so only what the widgets hold can differ
     * between runs, and new values need a new instance.
     */
    public final double available;
    public final double threshold;
    public final double rate;
    public final double feeRate;
    public final double minimumFee;
    public final TextView grossText;
    public final TextView feeText;
    public final TextView netText;
    public final TextView hintText;
    public final Button submitButton;

    public WithdrawalRunnable(MainActivity activity, EditText amountInput, double available, double threshold, double rate, double feeRate, double minimumFee, TextView grossText, TextView feeText, TextView netText, TextView hintText, Button submitButton) {
        this.activity = activity;
        this.amountInput = amountInput;
        this.available = available;
        this.threshold = threshold;
        this.rate = rate;
        this.feeRate = feeRate;
        this.minimumFee = minimumFee;
        this.grossText = grossText;
        this.feeText = feeText;
        this.netText = netText;
        this.hintText = hintText;
        this.submitButton = submitButton;
    }

    @Override
    public final void run() {
        activity.updateWithdrawalForm(amountInput, available, threshold, rate, feeRate, minimumFee, grossText, feeText, netText, hintText, submitButton);
    }
}
