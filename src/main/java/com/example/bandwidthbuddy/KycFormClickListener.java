package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Click handler for the KYC form button. It holds the form's views and the option list and passes
 * them, with the clicked view, to the activity, which does all the work.
 */
public final class KycFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input1;
    public final EditText input2;
    public final EditText input3;
    public final EditText input4;
    public final Spinner spinner;
    public final CheckBox checkBox;
    public final String[] options;
    public final Button button;
    public final LinearLayout container;

    public KycFormClickListener(MainActivity activity, EditText input1, EditText input2, EditText input3, EditText input4, Spinner spinner, CheckBox checkBox, String[] options, Button button, LinearLayout container) {
        this.activity = activity;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
        this.input4 = input4;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.options = options;
        this.button = button;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the activity method's parameter list exactly; several
        // arguments share a type, so a swap still compiles.
        activity.submitKycForm(input1, input2, input3, input4, spinner, checkBox, options, button, container, view);
    }
}
