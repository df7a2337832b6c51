package com.brirato.face28.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.brirato.common.AnalyticsLogger;
import com.brirato.face28.Face28App;
import com.crashlytics.android.Crashlytics;

/**
 * The base of every screen: the analytics logger, the screen's preferences name and log tag, and
 * the logging calls the screens share.
 */
public class BaseActivity extends AppCompatActivity {

    protected AnalyticsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so none of the logging calls below works before it.
        logger = new AnalyticsLogger(this);
    }

    protected String getLogTag() {
        // Follows the subclass's own name, so every screen gets its own tag.
        return getClass().getSimpleName();
    }

    /** The preferences file of this screen. */
    protected String getPrefsName() {
        return Face28App.getPrefsName(this);
    }

    /** Called by a screen at the end of its onResume: crash reports then name this screen. */
    protected void afterResume() {
        Crashlytics.setString("Activity", getLogTag());
    }

    protected void logEvent(String tag, String key, String value) {
        logger.logInfo(tag, key, value);
    }

    protected void logEvent(String tag, String msg) {
        // The message becomes the key, with an empty value.
        logger.logInfo(tag, msg, "");
    }

    protected void logEventValue(String tag, String key, String value, int number) {
        // For example, value "mask" and number 3 give "mask:3".
        logger.logInfo(tag, key, value + ":" + number);
    }

    protected void logEventValue(String tag, String key, int number) {
        logger.logInfo(tag, key, String.valueOf(number));
    }

    protected void reportError(String tag, String msg) {
        logger.logError(tag, msg);
    }

    protected void reportErrorMessage(String tag, String msg, int code) {
        logger.logError(tag, msg, code);
    }

    /**
     * Goes to logcat only, not to analytics; logWarning does the same.
     */
    protected void reportMessage(String tag, String msg, int code) {
        Log.i(tag, msg + ":" + code);
    }

    protected void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }
}
