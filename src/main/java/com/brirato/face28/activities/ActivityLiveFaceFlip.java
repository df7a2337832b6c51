/*
 * Live face-flip effect: a tap, a double tap, a swipe in either direction and the flip button all
 * call the same native toggle. Each input therefore switches the flip on or off, and the native
 * status code goes to the shared result check.
 */
package com.brirato.face28.activities;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.brirato.face28.JNILib;
import com.brirato.face28.R;

/**
 * Activity that runs the live face flip.
 */
public class ActivityLiveFaceFlip extends com.brirato.face28.ActivityLiveBaseGL {

    @Override
    protected final String getLogTag() {
        return "ActivityLiveFaceFlip";
    }

    @Override
    protected final int getLayoutResId() { return R.layout.activity_live_faceflip; }

    @Override
    protected final int getEffectType() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Image Swiping
        SurfaceView svPreview = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        // All four gestures map to one action, so a swipe in either direction behaves exactly like
        // a tap.
        svPreview.setOnTouchListener(new com.brirato.face28.FaceTouchListener(ActivityLiveFaceFlip.this) {

            @Override
            public final void onTap() {
                toggleFaceFlip();
            }

            @Override
            public final void onSwipeLeft() {
                toggleFaceFlip();
            }
            @Override
            public final void onSwipeRight() {
                toggleFaceFlip();
            }

            @Override
            public final void onDoubleTap() {
                toggleFaceFlip();
            }
        });
    }

    public void buttonFlipOnClick(View view) {
        toggleFaceFlip();
    }

    /**
     * No flip state is kept in this class; each call asks the native side to toggle, so nothing
     * here is saved across restarts.
     */
    private void toggleFaceFlip() {
        int ret = JNILib.jniFaceFlipToggle();
        JNILib.checkResult(logger, getLogTag(), "jniFaceFlipToggle", ret);
    }
}
