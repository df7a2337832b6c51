package com.brirato.face28;

import android.app.Application;
import android.content.Context;

/** The application: gives the shared preferences names and the running instance. */
public class Face28App extends Application {

    private static Face28App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process starts. It is null before Application.onCreate.
        instance = this;
    }

    public static Face28App getInstance() {
        return instance;
    }

    /** Each screen keeps its own preferences, named after its class. */
    public static String getPrefsName(Context context) {
        // For example, a screen class Main keeps its preferences in f28prefs_Main. Renaming a
        // screen class loses its saved state.
        return "f28prefs_" + context.getClass().getSimpleName();
    }

    /** The app-wide preferences that hold which help texts were shown. */
    public static String getHelpPrefsName() {
        return "f28prefs";
    }
}
