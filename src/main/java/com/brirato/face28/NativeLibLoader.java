package com.brirato.face28;

/**
 * Loads the native engine (libface28) once for every class that declares natives.
 */
public final class NativeLibLoader {

    private static boolean loaded = false;

    private NativeLibLoader() {}

    public static synchronized void load() {
        // Synchronized with a flag so that the library loads once per process, however many
        // classes ask for it.
        if (!loaded) {
            System.loadLibrary("face28");
            loaded = true;
        }
    }
}
