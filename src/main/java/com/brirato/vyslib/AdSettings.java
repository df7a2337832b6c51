package com.brirato.vyslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** Ship-time ad settings: the app shows ads, and a debuggable build asks for test ads. */
public final class AdSettings {

    /**
     * Always true; context is not read.
     */
    public static boolean showAds(Context context) {
        return true;
    }

    public static boolean useTestAds(Context context) {
        // Debuggable builds get test ads and release builds get real ones.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
