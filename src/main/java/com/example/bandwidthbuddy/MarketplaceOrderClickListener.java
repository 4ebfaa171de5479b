package com.example.bandwidthbuddy;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Confirm handler for the marketplace order form dialog. Values taken when the form was built,
 * including the indices and enabled flags, are fixed here and passed to the activity together with
 * the dialog and the button index.
 */
public final class MarketplaceOrderClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox checkBox;
    public final JSONObject order;
    public final String label;
    public final EditText input;
    public final int index;
    public final Spinner spinner;
    public final String[] options;
    public final Spinner spinner1;
    public final String[] options1;
    /**
     * These booleans and ints are copied at construction, so later changes to their source values
     * are not seen by this listener.
     */
    public final boolean enabled;
    public final EditText input1;
    public final int index1;
    public final boolean enabled1;
    public final CheckBox checkBox1;

    public MarketplaceOrderClickListener(MainActivity activity, CheckBox checkBox, JSONObject order, String label, EditText input, int index, Spinner spinner, String[] options, Spinner spinner1, String[] options1, boolean enabled, EditText input1, int index1, boolean enabled1, CheckBox checkBox1) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.order = order;
        this.label = label;
        this.input = input;
        this.index = index;
        this.spinner = spinner;
        this.options = options;
        this.spinner1 = spinner1;
        this.options1 = options1;
        this.enabled = enabled;
        this.input1 = input1;
        this.index1 = index1;
        this.enabled1 = enabled1;
        this.checkBox1 = checkBox1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Sixteen arguments with repeated types; the order must follow the activity method's
        // signature, since a swapped pair of spinners or indices still compiles.
        activity.placeMarketplaceOrder(checkBox, order, label, input, index, spinner, options, spinner1, options1, enabled, input1, index1, enabled1, checkBox1, dialogInterface, i);
    }
}
