/*
 * Dialog button callback for a marketplace order. When a button is pressed it forwards the
 * captured form widgets, product data and limits, together with the dialog and the button index
 * Android supplies, to MainActivity.placeMarketplaceOrder.
 */
package com.example.bandwidthbuddy;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MarketplaceOrderClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox termsBox;
    /**
     * Passed as the same JSONObject reference, so changes made to it elsewhere before the click
     * are visible to the activity.
     */
    public final JSONObject product;
    public final String productName;
    public final EditText quantityInput;
    /**
     * maximumQuantity, stock, rental and available are primitive copies fixed when the listener is
     * built. Stock or availability changes after that are not reflected in what this listener
     * passes on.
     */
    public final int maximumQuantity;
    public final Spinner regionSpinner;
    public final String[] regionCodes;
    public final Spinner planSpinner;
    public final String[] planCodes;
    public final boolean rental;
    public final EditText noteInput;
    public final int stock;
    public final boolean available;
    public final CheckBox checkBox1;

    public MarketplaceOrderClickListener(MainActivity activity, CheckBox termsBox, JSONObject product, String productName, EditText quantityInput, int maximumQuantity, Spinner regionSpinner, String[] regionCodes, Spinner planSpinner, String[] planCodes, boolean rental, EditText noteInput, int stock, boolean available, CheckBox checkBox1) {
        this.activity = activity;
        this.termsBox = termsBox;
        this.product = product;
        this.productName = productName;
        this.quantityInput = quantityInput;
        this.maximumQuantity = maximumQuantity;
        this.regionSpinner = regionSpinner;
        this.regionCodes = regionCodes;
        this.planSpinner = planSpinner;
        this.planCodes = planCodes;
        this.rental = rental;
        this.noteInput = noteInput;
        this.stock = stock;
        this.available = available;
        this.checkBox1 = checkBox1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.placeMarketplaceOrder(termsBox, product, productName, quantityInput, maximumQuantity, regionSpinner, regionCodes, planSpinner, planCodes, rental, noteInput, stock, available, checkBox1, dialogInterface, i);
    }
}
