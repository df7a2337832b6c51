/*
 * Declares the Java entry points into the native face engine that the live screens share. The
 * static initializer loads the engine library before any of these methods can be bound.
 * checkResult turns a non-zero status from a native call into a logged error that carries the
 * caller's tag and the native function's name. Effect settings, bitmap assets with their landmark
 * arrays, and per-face stickers all go through these static calls.
 */
package com.brirato.face28;

import android.graphics.Bitmap;

import com.brirato.common.AnalyticsLogger;

/**
 * The native engine's calls shared by the live screens. Each returns 0 on success.
 */
public final class JNILib {

    static {
        // Runs on the first use of the class, so the library is in place before any native method
        // here is called; NativeLibLoader skips the load when another class already did it.
        NativeLibLoader.load();
    }

    private JNILib() {}

    /** Logs a non-zero result of native function fn. */
    public static void checkResult(AnalyticsLogger logger, String tag, String fn, int result) {
        // Zero passes silently; any other value is logged with fn, so the failing native call can
        // be found.
        if (result != 0)
            logger.logError(tag, fn, result);
    }

    public static native int jniNeonType();
    public static native float jniGetFaceTrackingTimeMSec();
    public static native float jniGetFrameProcessingTimeMSec();
    /** 1 tracks two faces, 0 one. */
    public static native int jniChangeTrackingMode(int mode);

    public static native int jniFaceFlipToggle();
    public static native int jniFaceWarpSetFX(int fx);
    public static native int jniFaceWarpSetFX(String warpAssetPath);
    public static native int jniFaceWarpSetSize(float size);
    public static native int jniFaceWarpSetSpeed(float speed);
    public static native int jniFaceWarpCollageSetFX(int[] fxs);
    public static native int jniFaceWarpCollageSetSize(float size);
    public static native int jniFatBoothFatness(float fatness);
    public static native int jniFatBoothSetModel(String modelPath);

    public static native int jniSetDispersionDirection(int direction);
    public static native int jniSetDispersionFlightSpeed(float speed);
    public static native int jniSetDispersionMode(int mode);
    public static native int jniSetFaceDispersionMaskAsset(Bitmap mask, float[] landmarks);
    public static native int jniStartDispersion();
    public static native int jniStopDispersion();

    public static native int jniSetDoubleExposureBG(Bitmap bg);
    public static native int jniSetDoubleExposureInvert(int invert);
    public static native int jniSetDoubleExposureThreshold(float threshold);
    public static native int jniSetEdgeArtBG(Bitmap bg);
    public static native int jniSetEdgeArtInvert(int invert);
    public static native int jniSetEdgeArtThreshold(float threshold);
    public static native int jniSetSceneBlendBG(Bitmap bg);

    public static native int jniSetFaceMaskAsset(Bitmap mask, float[] landmarks);
    public static native int jniSetPuppetAsset(Bitmap puppet, float[] landmarks);
    /**
     * faceId picks the tracked face, and jniClearFaceSticker takes the same id.
     */
    public static native int jniSetFaceSticker(Bitmap sticker, float[] points, int faceId);
    public static native int jniClearFaceSticker(int faceId);
}
