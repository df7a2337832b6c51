package com.brirato.common;

import android.app.Activity;
import android.os.Build;

/** The app's start, seen from its first screen: logs it with the device's Android API level. */
public class StartupHelper {

    public static void init(Activity activity, AnalyticsLogger logger) {
        // Sent as an "info" event whose value is ScreenName:ApiLevel, for example "Main:29".
        logger.logInfo("StartupHelper", "AppStart", activity.getLocalClassName() + ":" + Build.VERSION.SDK_INT);
    }
}
