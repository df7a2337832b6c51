/*
 * newInstance stores the package name in the fragment's arguments, which the framework keeps when
 * it recreates the fragment. onCreateDialog reads the name back, and its rate button opens that
 * package's store page. Cancel just closes the dialog.
 */
package com.brirato.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brirato.face28.R;

/** For a person who loves the app: asks them to rate it in the store. */
public class LoveAppDialog extends DialogFragment {

    public static LoveAppDialog newInstance(String packageName) {
        LoveAppDialog dialog = new LoveAppDialog();
        Bundle args = new Bundle();
        args.putString("packageName", packageName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String packageName = getArguments().getString("packageName");
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.loveapp_message)
                .setPositiveButton(R.string.loveapp_rate, (d, which) -> {
                    try {
                        // The market: link needs a store app to handle it. With none installed,
                        // the ActivityNotFoundException is caught, only a warning is logged, and
                        // the dialog closes as usual.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        Log.w("LoveAppDialog", "NoStore");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
