/*
 * Live GL face blend screen that gives ActivityLiveBaseGL effect type 6, its layout and log tag,
 * and sets dualMode to true after the base onCreate has run.
 */
package com.brirato.face28;

import android.os.Bundle;

public class ActivityLiveFaceBlend extends ActivityLiveBaseGL
{
    final private String logTag = "ActivityLiveFaceBlend";
    final private int effectType = 6;

    @Override
    protected final String getLogTag()
    {
        return(logTag);
    }

    @Override
    protected final int getEffectType()
    {
        return(effectType);
    }

    @Override
    protected final int getLayoutResId()
    {
        return(R.layout.activity_live_faceblend);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dualMode = true;
    }
}
