/*
 * Live GL face flip screen for effect type 11. A swipe in any of the four directions on the
 * preview surface, or a tap on the flip button, makes the same call: sendParameters with index 0
 * and a one-element array holding 0.
 */
package com.brirato.face28;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

public class ActivityLiveFaceFlip extends ActivityLiveBaseGL
{
    final private String logTag = "ActivityLiveFaceFlip";
    final private int effectType = 11;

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
        return(R.layout.activity_live_faceflip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceViewPreview = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        surfaceViewPreview.setOnTouchListener(new FaceTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                sendParameters(0, new float[]{0});
            }

            @Override
            public void onSwipeDown()
            {
                sendParameters(0, new float[]{0});
            }

            @Override
            public void onSwipeUp()
            {
                sendParameters(0, new float[]{0});
            }

            @Override
            public void onSwipeLeft()
            {
                sendParameters(0, new float[]{0});
            }
        });
    }

    public void buttonFlipOnClick(View v)
    {
        // Sends the same parameters as every swipe, so the button and the gestures act alike.
        sendParameters(0, new float[]{0});
    }
}
