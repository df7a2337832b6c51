package com.brirato.face28;

import android.os.Bundle;

/**
 * Face swap effect that runs the base class in dual mode; its effect type is pointCount, 5.
 */
public class ActivityLiveFaceSwap extends ActivityLiveBaseGL {

    private final String TAG3 = "ActivityLiveFaceSwap";
    private final int pointCount = 5;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_faceswap;
    }

    @Override
    protected final String getLogTag() {
        return TAG3;
    }

    @Override
    protected final int getEffectType() {
        return pointCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dualMode = true;
    }

}
