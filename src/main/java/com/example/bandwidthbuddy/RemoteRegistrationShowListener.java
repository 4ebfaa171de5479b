package com.example.bandwidthbuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Runs when the remote registration dialog is first shown and forwards the dialog, its fields and
 * the shared flag array to the activity.
 */
public final class RemoteRegistrationShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input1;
    public final EditText input2;
    /**
     * A one-element-style array shared with other callbacks, so a flag changed in one place is
     * seen by all holders of the same array.
     */
    public final boolean[] flags;
    public final EditText input3;
    public final EditText input4;
    public final EditText input5;
    public final CheckBox checkBox;
    public final EditText input6;

    public RemoteRegistrationShowListener(MainActivity activity, AlertDialog dialog, EditText input1, EditText input2, boolean[] flags, EditText input3, EditText input4, EditText input5, CheckBox checkBox, EditText input6) {
        this.activity = activity;
        this.dialog = dialog;
        this.input1 = input1;
        this.input2 = input2;
        this.flags = flags;
        this.input3 = input3;
        this.input4 = input4;
        this.input5 = input5;
        this.checkBox = checkBox;
        this.input6 = input6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The AlertDialog field and the DialogInterface argument are passed separately. Their
        // order in the call must follow the activity method's signature.
        activity.onRemoteRegistrationDialogShown(dialog, input1, input2, flags, input3, input4, input5, checkBox, input6, dialogInterface);
    }
}
