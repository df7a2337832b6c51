/*
 * Runs the shared live GL camera base class with effect id 4 and the face swap layout. onCreate
 * turns on the base class's dualMode flag.
 */
package com.brirato.face28.activities;

import android.os.Bundle;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.R;

/**
 * Live camera activity that swaps detected faces.
 */
public class ActivityLiveFaceSwap extends ActivityLiveBaseGL {
    private final String logTag = "ActivityLiveFaceSwap";
    /**
     * The effect id returned by getEffectType.
     */
    private final int effectType = 4;
    private final int layoutResId = R.layout.activity_live_faceswap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate; it is the only setting this activity changes in the base
        // class.
        dualMode = true;
    }

    @Override
    protected final String getLogTag(){return logTag;}
    @Override
    protected final int getLayoutResId(){return layoutResId;}
    @Override
    protected final int getEffectType(){return effectType;}
}
