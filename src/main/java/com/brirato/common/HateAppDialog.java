package com.brirato.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.brirato.face28.R;

/** For a person who does not like the app: a word of regret. */
public class HateAppDialog extends DialogFragment {

    public static HateAppDialog newInstance() {
        return new HateAppDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is only an OK button, which just closes the dialog. Nothing is logged or stored.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hateapp_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
