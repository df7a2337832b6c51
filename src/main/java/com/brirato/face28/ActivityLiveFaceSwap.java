package com.brirato.face28;

import android.os.Bundle;

/**
 * Face swap effect that runs the base class in dual mode; its effect type is 5.
 */
public class ActivityLiveFaceSwap extends ActivityLiveBaseGL {

    private final String logTag = "ActivityLiveFaceSwap";
    private final int effectType = 5;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_faceswap;
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    protected final int getEffectType() {
        return effectType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dualMode = true;
    }

}
