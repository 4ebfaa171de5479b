/*
 * Dialog show callback for the registration form: once the dialog appears it forwards the dialog,
 * its input widgets, the terms box and a shared flags array to
 * MainActivity.onRemoteRegistrationDialogShown.
 */
package com.example.bandwidthbuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public final class RemoteRegistrationShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    /**
     * Both this stored dialog and the DialogInterface that onShow receives are passed on.
     * AlertDialog.getButton returns null until the dialog has been shown, and by the time onShow
     * runs that point has passed.
     */
    public final AlertDialog dialog;
    public final EditText phoneInput;
    public final EditText passwordInput;
    public final boolean[] flags;
    public final EditText confirmInput;
    public final EditText nameInput;
    public final EditText inviteInput;
    public final CheckBox termsBox;
    public final EditText codeInput;

    public RemoteRegistrationShowListener(MainActivity activity, AlertDialog dialog, EditText phoneInput, EditText passwordInput, boolean[] flags, EditText confirmInput, EditText nameInput, EditText inviteInput, CheckBox termsBox, EditText codeInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.phoneInput = phoneInput;
        this.passwordInput = passwordInput;
        this.flags = flags;
        this.confirmInput = confirmInput;
        this.nameInput = nameInput;
        this.inviteInput = inviteInput;
        this.termsBox = termsBox;
        this.codeInput = codeInput;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        activity.onRemoteRegistrationDialogShown(dialog, phoneInput, passwordInput, flags, confirmInput, nameInput, inviteInput, termsBox, codeInput, dialogInterface);
    }
}
