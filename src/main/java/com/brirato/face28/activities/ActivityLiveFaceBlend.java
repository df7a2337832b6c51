/*
 * Live effect activity that selects effect type 5 with its own layout and turns on the base
 * class's dualMode flag.
 */
package com.brirato.face28.activities;

import android.os.Bundle;

import com.brirato.face28.R;

public class ActivityLiveFaceBlend extends com.brirato.face28.ActivityLiveBaseGL {

    /* **************************** Activity Lifecycle **********************************************/

    @Override
    protected final String getLogTag() {
        return "ActivityLiveFaceBlend";
    }

    @Override
    protected final int getLayoutResId() { return R.layout.activity_live_faceblend; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate returns, so any work the base class does inside its own
        // onCreate still sees the previous value.
        dualMode = true;
    }

    @Override
    protected final int getEffectType() {
        return 5;
    }
}
