package com.example.bandwidthbuddy;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click handler for the profile details dialog; it carries the edited field, its label view, the
 * button and the option list into the activity.
 */
public final class ProfileDetailsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView textView;
    public final Button button;
    public final String[] options;

    public ProfileDetailsClickListener(MainActivity activity, EditText input, TextView textView, Button button, String[] options) {
        this.activity = activity;
        this.input = input;
        this.textView = textView;
        this.button = button;
        this.options = options;
    }

    @Override
    public final void onClick(View view) {
        activity.saveProfileDetails(input, textView, button, options, view);
    }
}
