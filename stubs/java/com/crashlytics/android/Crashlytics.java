// Stand-in for Crashlytics (a crash reporting service that cannot be had here): it keeps the keys
// it is given and sends them nowhere.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public final class Crashlytics {

    /** The last value given for each key. */
    public static final Map<String, Object> keys = new HashMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }
}
