package com.brirato.face28;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brirato.common.AssetUtils;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.DisplayUtils;

// app allows you to swipe to change the filer,
public class ActivityLiveFaceWarpGL extends ActivityLiveBaseGL {
    // vars
    private final String logTag = "ActivityLiveFaceWarpGL";

    // vars - images
    private final int fxCount = 10;
    /**
     * Swipes and the clamp in sendWarpFx use warpCount as the bound, not fxCount.
     */
    final int warpCount = 12;
    private final String warpsFolder="warps";
    private final int defaultFx = 1;
    int warpFx = defaultFx;
    private final float minRadius = 0.0f;
    private final float maxRadius = 1.0f;
    private final float defaultRadius = 0.5f;
    float warpRadius = defaultRadius;
    private final String fxPrefKey = "warpfx";
    private final String radiusPrefKey = "warprad";

    /**
     * Stays false until onFirstFrame. Until then, sendParameters is never called.
     */
    private boolean glReady = false;

    int fxChangeCount = 0;
    boolean swipeUsed = false;
    boolean thumbUsed = false;
    boolean sliderUsed = false;

    // SeekBar
    private final int maxProgress = 100;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_facewarp;
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    protected final int getEffectType() {
        // Effect type passed to the base class for the single-warp mode.
        return 10;
    }

    // android activity stuff
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // load prefs
        SharedPreferences prefs = this.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        warpFx = prefs.getInt(fxPrefKey, defaultFx);
        warpRadius = prefs.getFloat(radiusPrefKey, defaultRadius);

        // state
        glReady = false;
        swipeUsed = false;
        thumbUsed = false;
        sliderUsed = false;

        // - swipe gl view
        SurfaceView previewView = findViewById(R.id.surfaceViewPreview);
        // Swiping cycles through effects with wraparound. Swiping right from 0 goes to warpCount-1
        // (11), and swiping left from 11 goes back to 0.
        previewView.setOnTouchListener(new FaceTouchListener(this) {
            @Override
            public void onSwipeRight() {
                swipeUsed = true;
                warpFx--;
                if (warpFx<0 ){
                    warpFx = warpCount-1;
                }
                // clamp & send the new fx
                sendWarpFx();
            }

            @Override
            public void onSwipeLeft() {
                swipeUsed = true;
                warpFx++;
                if (warpFx>warpCount-1){
                    warpFx = 0;
                }
                // clamp & send the new fx
                sendWarpFx();
            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {
            }

        });

        // - radius
        final SeekBar radiusSeek = findViewById(R.id.seekbar_radius);
        radiusSeek.setMax(maxProgress);
        radiusSeek.setProgress((int)(((warpRadius-minRadius)/(maxRadius-minRadius))*maxProgress));
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // looks like we need to use these two other methods even if we are not using them.
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Set on every progress change, not only on user drags.
                sliderUsed = true;
                // update radius
                float per = (float)progress/(float) maxProgress;
                warpRadius = minRadius + (per * (maxRadius - minRadius));

                // sendRadius sends the radius in parameter slot 1.
                sendRadius();
            }
            public void onStartTrackingTouch(SeekBar s) {
            }
            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        // - load the filter images in assets folder to gallery
        String[] warpFiles = AssetUtils.listAssets(warpsFolder, ".jpg", this);
        if (warpFiles.length!= warpCount){
            reportError(logTag, "NWwarps:"+ warpFiles.length);
        }

        int warpThumbSize = (int)DisplayUtils.dpToPx(68.0f,getResources());
        int warpThumbPadding = (int)DisplayUtils.dpToPx(2.0f,getResources());
        int warpThumbMarginLeft = (int)DisplayUtils.dpToPx(4.0f,getResources());
        int warpThumbMarginRight = (int)DisplayUtils.dpToPx(4.0f,getResources());
        int warpThumbMarginTop = (int)DisplayUtils.dpToPx(0.0f,getResources());
        int warpThumbMarginBottom = (int)DisplayUtils.dpToPx(8.0f,getResources());

        LinearLayout thumbsLayout = findViewById(R.id.layout_thumbs);
        for (int i=0; i<warpFiles.length; i++){
            ImageView warpView = new ImageView(this);
            // The view id is the position in the asset list and becomes warpFx when the thumbnail
            // is clicked.
            warpView.setId(i);
            LinearLayout.LayoutParams warpParams = new LinearLayout.LayoutParams(warpThumbSize, warpThumbSize);
            warpParams.setMargins(warpThumbMarginLeft, warpThumbMarginTop, warpThumbMarginRight,warpThumbMarginBottom);
            warpView.setLayoutParams(warpParams);

            warpThumbPadding = (int)DisplayUtils.dpToPx(2.0f,getResources());
            Bitmap warpBitmap = BitmapLoader.loadAsset(this, warpFiles[i], warpThumbSize, warpThumbSize, Bitmap.Config.RGB_565);
            warpView.setImageBitmap(warpBitmap);
            warpView.setScaleType(ImageView.ScaleType.FIT_XY);
            warpView.setPadding(warpThumbPadding, warpThumbPadding, warpThumbPadding, warpThumbPadding);
            warpView.setBackgroundColor(Color.WHITE);

            warpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbUsed = true;

                    warpFx = v.getId();
                    sendWarpFx();
                }
            });
            // thumbsLayout is used here without a null check.
            thumbsLayout.addView(warpView);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // help toast, shown once
        SharedPreferences.Editor prefsEd = this.getSharedPreferences("f28prefs", Context.MODE_PRIVATE).edit();
        // This preference file is named "f28prefs" directly, not taken from getPrefsName. The flag
        // lives outside the per-activity preferences.
        SharedPreferences settings = getSharedPreferences("f28prefs", Context.MODE_PRIVATE);
        boolean helpShown = settings.getBoolean("facewarp_helpshown", false);
        if (!helpShown) {
            // save pref
            prefsEd.putBoolean("facewarp_helpshown", true);
            // The flag is saved before the toast is shown, so the help appears at most once even
            // if the user leaves right away.
            prefsEd.apply();

            // The two identical long toasts are queued one after the other, which roughly doubles
            // how long the help stays on screen.
            for (int i=0; i<2; i++) {
                Toast toast1 = Toast.makeText(getApplicationContext(),
                        getString(R.string.help_warpswipe), Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)DisplayUtils.dpToPx(58.0f,getResources()));
                toast1.show();
            }
        }
    }

    @Override
    protected void onStop(){

        logEventValue(logTag, "NumFXChanges", "n="+fxChangeCount, fxChangeCount);
        logEvent(logTag, "UIThumbUsed", String.valueOf(thumbUsed));
        logEvent(logTag, "UISwipeUsed", String.valueOf(swipeUsed));
        logEvent(logTag, "UISliderUsed", String.valueOf(sliderUsed));

        // update prefs
        SharedPreferences.Editor editor = getSharedPreferences(getPrefsName(), MODE_PRIVATE).edit();
        // The radius key is also written in saveWarpPrefs of the collage activity. Here the save is
        // done inline, because this class's sendWarpFx clamps and sends the effect instead of
        // storing it.
        editor.putInt(fxPrefKey, warpFx);
        editor.putFloat(radiusPrefKey, warpRadius);
        editor.apply();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame(){
        super.onFirstFrame();

        glReady = true;

        // send params
        sendWarpFx();
        sendRadius();

    }

    @Override
    public void buttonCameraOnClick(View v){

        // analytics
        logEventValue(logTag, "FXSaved", warpFx);

        super.buttonCameraOnClick(v);
    }

    @Override
    public void buttonVideoOnClick(View v){

        // starting record or stopping it ?
        if (!recording) { // we are starting video record
            // analytics: user starting recording
            logEventValue(logTag, "FXRec", warpFx);
        }

        super.buttonVideoOnClick(v);
    }

    /**
     * This clamps warpFx to 0..warpCount-1 and sends it in slot 0. It stores no preferences, and
     * it counts every call as an effect change.
     */
    final void sendWarpFx(){

        fxChangeCount++;

        // make sure fx is in valid range
        if (warpFx < 0 ){
            warpFx = 0;
        }
        if (warpFx > warpCount -1){
            warpFx = warpCount-1;
        }

        if(glReady) {
            sendParameters(0, new float[]{warpFx});
        }
    }

    // send the radius parameter
    final void sendRadius(){

        if(glReady) {
            sendParameters(1, new float[]{warpRadius});
        }
    }


    // thumbs

    public void buttonHideThumbs(View v){

        LinearLayout thumbsLayout =  findViewById(R.id.layout_thumbs);
        if (thumbsLayout != null){

            //check if thumbs visible
            boolean hidden = false;
            if(thumbsLayout.getVisibility()!=View.VISIBLE){
                hidden = true;
            }
            // show thumbs
            if(hidden){
                thumbsLayout.setVisibility(View.VISIBLE);
            }
            // hide thumbs
            else {
                thumbsLayout.setVisibility(View.GONE);
            }
        }
    }
}
