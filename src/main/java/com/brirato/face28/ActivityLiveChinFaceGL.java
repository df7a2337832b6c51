/*
 * Live OpenGL effect screen that plugs into ActivityLiveBaseGL by supplying effect type 8, its
 * layout and log tag, then sets centerCrop to true once the base onCreate has returned.
 */
package com.brirato.face28;

import android.os.Bundle;

public class ActivityLiveChinFaceGL extends ActivityLiveBaseGL
{
    final private String logTag = "ActivityLiveChinFaceGL";
    final private int effectType = 8;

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
        return(R.layout.activity_live_chinfacegl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        centerCrop = true;
    }
}
