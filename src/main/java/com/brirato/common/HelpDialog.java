package com.brirato.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/** A help text in a dialog, shown once per preference key (every time when onlyOnce is false). */
public class HelpDialog {

    public boolean onlyOnce = true;
    private final Activity activity;
    private String prefsName;
    private String shownKey;

    public HelpDialog(Activity activity) {
        this.activity = activity;
    }

    /** The preferences file and key that remember the text was shown. */
    public void setShownKey(String prefsName, String key) {
        this.prefsName = prefsName;
        this.shownKey = key;
    }

    public void show(String message) {
        // With no shown key set, the text shows on every call.
        if (onlyOnce && prefsName != null) {
            SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (prefs.getBoolean(shownKey, false))
                return;
            // The text is marked as shown before the dialog opens, so it counts as shown even if
            // the dialog is closed at once.
            prefs.edit().putBoolean(shownKey, true).apply();
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
