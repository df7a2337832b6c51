/*
 * Events and info entries go both to the Android log and to Firebase Analytics, while errors and
 * exceptions go only to the log. The logError overloads all end in the two-argument form, joining
 * their parts with ":".
 */
package com.brirato.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Sends the app's events to analytics and writes them, with its errors, to the log. */
public class AnalyticsLogger {

    private final FirebaseAnalytics analytics;

    public AnalyticsLogger(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String event, Bundle params) {
        Log.i("Analytics", event + ":" + params);
        analytics.logEvent(event, params);
    }

    /**
     * For example, logInfo("StartupHelper", "AppStart", "Main:29") logs "AppStart:Main:29" under
     * that tag. It also sends an "info" event whose bundle holds LOGTAG=StartupHelper and
     * AppStart=Main:29.
     */
    public void logInfo(String tag, String key, String value) {
        Log.i(tag, key + ":" + value);
        Bundle params = new Bundle();
        params.putString("LOGTAG", tag);
        params.putString(key, value);
        analytics.logEvent("info", params);
    }

    public void logError(String tag, String key, String value) {
        logError(tag, key + ":" + value);
    }

    public void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void logError(String tag, String msg, int code) {
        logError(tag, msg + ":" + code);
    }

    public void logException(Throwable e) {
        Log.e("Exception", String.valueOf(e), e);
    }
}
