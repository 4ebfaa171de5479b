/*
 * Click listener for the identity form's submit action: it holds the form's widgets and forwards
 * them, with the clicked view, to MainActivity.submitKycForm.
 */
package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class KycFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Widgets are stored as references, so the activity receives the live views and their contents
     * as they stand at click time, not as they were when this listener was built.
     */
    public final EditText nameInput;
    public final EditText countryInput;
    public final EditText documentInput;
    public final EditText birthDateInput;
    public final Spinner typeSpinner;
    public final CheckBox consentBox;
    /**
     * Passed through as is; this class does not read it or check it against typeSpinner.
     */
    public final String[] documentTypes;
    public final Button submitButton;
    public final LinearLayout container;

    public KycFormClickListener(MainActivity activity, EditText nameInput, EditText countryInput, EditText documentInput, EditText birthDateInput, Spinner typeSpinner, CheckBox consentBox, String[] documentTypes, Button submitButton, LinearLayout container) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.countryInput = countryInput;
        this.documentInput = documentInput;
        this.birthDateInput = birthDateInput;
        this.typeSpinner = typeSpinner;
        this.consentBox = consentBox;
        this.documentTypes = documentTypes;
        this.submitButton = submitButton;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        activity.submitKycForm(nameInput, countryInput, documentInput, birthDateInput, typeSpinner, consentBox, documentTypes, submitButton, container, view);
    }
}
