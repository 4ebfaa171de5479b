/*
 * Click listener for saving profile details that forwards the name input, status text, save
 * button, preset list and clicked view to MainActivity.saveProfileDetails.
 */
package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class ProfileDetailsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameInput;
    public final TextView statusText;
    public final Button saveButton;
    /**
     * Passed on as the same array reference; this class neither reads nor copies it.
     */
    public final String[] presets;

    public ProfileDetailsClickListener(MainActivity activity, EditText nameInput, TextView statusText, Button saveButton, String[] presets) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.statusText = statusText;
        this.saveButton = saveButton;
        this.presets = presets;
    }

    @Override
    public final void onClick(View view) {
        activity.saveProfileDetails(nameInput, statusText, saveButton, presets, view);
    }
}
