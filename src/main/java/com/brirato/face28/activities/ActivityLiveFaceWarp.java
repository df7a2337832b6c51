/*
 * Runs the live single face-warp screen: one warp index from 0 to 15 and one radius from 0 to 1
 * are chosen by the user and sent to native code. onCreate reads both values from shared
 * preferences. Swipes on the preview surface, taps on a strip of thumbnails built from the "warps"
 * jpg assets, and the radius seek bar all change the values, and onStop saves them again. Every
 * change goes through applyWarpFx or applyWarpRadius, which do nothing until the base class sets
 * nativeReady, so onFirstFrame sends both values again to apply choices made before then.
 */
package com.brirato.face28.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.HelpDialog;
import com.brirato.common.image.BitmapLoader;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.FaceTouchListener;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

public class ActivityLiveFaceWarp extends ActivityLiveBaseGL
{
    private final String logTag = "ActivityLiveFaceWarp";
    @Override
    protected final String getLogTag()
    {
        return this.logTag;
    }

    /**
     * Effect id handed to the base class through getEffectType; this screen uses 0.
     */
    private final int effectType = 0;
    @Override
    protected final int getEffectType()
    {
        return this.effectType;
    }

    private final int layoutRes = R.layout.activity_live_facewarp;
    @Override
    protected final int getLayoutResId()
    {
        return this.layoutRes;
    }

    private final String warpAssetDir = "warps";

    private final int defaultFx = 1;
    /**
     * Index of the current warp effect, shared by the swipe, thumbnail and first-frame paths;
     * valid indices are 0..15, one per thumbnail.
     */
    int warpFx = defaultFx;

    private final float minRadius = 0.0f;
    private final float maxRadius = 1.0f;
    private final float defaultRadius = 0.5f;
    /**
     * When set from the seek bar, the radius stays within minRadius..maxRadius.
     */
    float warpRadius = defaultRadius;

    private final String fxPrefKey = "warpfx";
    private final String radiusPrefKey = "warprad";

    int spareIndex = 0;
    /**
     * Change flags set by the swipe, thumbnail and seek bar listeners and cleared in onCreate.
     */
    boolean fxChanged = false;
    boolean thumbPicked = false;
    boolean radiusChanged = false;

    /**
     * The seek bar runs from 0 to seekMax and maps linearly onto the radius range.
     */
    private final int seekMax = 100;

    // provide FaceWarp effects as a list of image thumbnails
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load settings
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // A stored index outside 0..15 is not checked here; applyWarpFx clamps it later.
        this.warpFx = prefs.getInt(this.fxPrefKey, this.defaultFx);
        this.warpRadius = prefs.getFloat(this.radiusPrefKey, this.defaultRadius);

        // reset change flags
        this.fxChanged = false;
        this.thumbPicked = false;
        this.radiusChanged = false;

        // change current warp effect when user swipes left/right on screen
        SurfaceView previewSurface = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        // A swipe right steps to the previous effect and a swipe left to the next, wrapping at the
        // ends: a swipe right at 0 gives 15, and a swipe left at 15 gives 0.
        previewSurface.setOnTouchListener(new FaceTouchListener(this)
        {
            @Override
            public final void onSwipeRight()
            {
                ActivityLiveFaceWarp.this.fxChanged = true;
                ActivityLiveFaceWarp.this.warpFx--;
                if (ActivityLiveFaceWarp.this.warpFx < 0)
                    ActivityLiveFaceWarp.this.warpFx = 15;
                applyWarpFx();
            }

            @Override
            public final void onSwipeLeft()
            {
                ActivityLiveFaceWarp.this.fxChanged = true;
                ActivityLiveFaceWarp.this.warpFx++;
                if (ActivityLiveFaceWarp.this.warpFx > 15)
                    ActivityLiveFaceWarp.this.warpFx = 0;
                applyWarpFx();
            }

            @Override
            public final void onSwipeUp()
            {
            }

            @Override
            public final void onSwipeDown()
            {
            }
        });

        // reset warp size according to seekbar
        SeekBar seekbarRadius = (SeekBar) findViewById(R.id.seekbar_radius);
        seekbarRadius.setMax(this.seekMax);
        // Radius to progress: (0.5 - 0) / (1 - 0) = 0.5, times 100 gives progress 50, and the int
        // cast drops any fraction.
        float norm = (this.warpRadius - this.minRadius) / (this.maxRadius - this.minRadius);
        int prog = (int) (norm * (float) this.seekMax);
        // The progress is set before the listener is attached, so the initial position neither
        // sets radiusChanged nor calls applyWarpRadius.
        seekbarRadius.setProgress(prog);
        seekbarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                ActivityLiveFaceWarp.this.radiusChanged = true;
                // Progress back to radius: progress 25 gives norm 0.25 and radius 0.25.
                float norm = (float) progress / (float) ActivityLiveFaceWarp.this.seekMax;
                ActivityLiveFaceWarp.this.warpRadius =
                        ActivityLiveFaceWarp.this.minRadius + norm * (ActivityLiveFaceWarp.this.maxRadius - ActivityLiveFaceWarp.this.minRadius);
                applyWarpRadius();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // load image thumbnails into the thumbnail strip
        String[] warpImages = AssetUtils.listAssets(this.warpAssetDir, ".jpg", this);
        int numWarps = warpImages.length;
        if (numWarps != 16)
        {
            String err = "NWwarps:" + numWarps;
            this.logger.logError(this.logTag, err);
        }
        // Pixel sizes from dp: 68dp square thumbnails with 4dp side margins and an 8dp bottom
        // margin.
        int thumbSize = (int) DisplayUtils.dpToPx(68.0f, getResources());
        int thumbMarLeft = (int) DisplayUtils.dpToPx(4.0f, getResources());
        int thumbMarTop = (int) DisplayUtils.dpToPx(0.0f, getResources());
        int thumbMarRight = (int) DisplayUtils.dpToPx(4.0f, getResources());
        int thumbMarBot = (int) DisplayUtils.dpToPx(8.0f, getResources());
        LinearLayout linearLayoutThumbs = (LinearLayout) findViewById(R.id.layout_thumbs);
        for (int i = 0; i < numWarps; i++)
        {
            ImageView imageviewThumb = new ImageView(this);
            // The view id is the list index, and the click handler reads it back as the effect
            // index, so the asset listing order decides which effect each thumbnail selects.
            imageviewThumb.setId(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            param.setMargins(thumbMarLeft, thumbMarTop, thumbMarRight, thumbMarBot);
            imageviewThumb.setLayoutParams(param);
            int pad = (int) DisplayUtils.dpToPx(2.0f, getResources());
            // Each bitmap is decoded at thumbnail size in RGB_565.
            Bitmap thumbBmp = BitmapLoader.loadAsset(this, warpImages[i], thumbSize, thumbSize, Bitmap.Config.RGB_565);
            imageviewThumb.setImageBitmap(thumbBmp);
            imageviewThumb.setScaleType(ImageView.ScaleType.FIT_XY);
            imageviewThumb.setPadding(pad, pad, pad, pad);
            imageviewThumb.setBackgroundColor(Color.WHITE);   //NOTE: color shown at border edges
            imageviewThumb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ActivityLiveFaceWarp.this.thumbPicked = true;
                    ActivityLiveFaceWarp.this.warpFx = v.getId();
                    applyWarpFx();
                }
            });
            linearLayoutThumbs.addView(imageviewThumb);
        }
    }

    /**
     * Builds and shows the swipe help dialog on each resume, with "facewarp_helpshown" in
     * "f28prefs" as the key it records its shown state under.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        String sHelp = getString(R.string.help_warpswipe);
        HelpDialog helpdlg = new HelpDialog(this);
        helpdlg.setShownKey("f28prefs", "facewarp_helpshown");
        helpdlg.show(sHelp);
    }

    @Override
    protected void onStop()
    {
        // Settings are written before super.onStop; apply() commits them asynchronously.
        SharedPreferences.Editor editor =
                getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
        // save settings for this activity
        editor.putInt(this.fxPrefKey, this.warpFx);
        editor.putFloat(this.radiusPrefKey, this.warpRadius);
        editor.apply();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame()
    {
        // After the base first-frame work, both values are pushed, so anything loaded or chosen
        // before nativeReady reaches native code.
        super.onFirstFrame();
        applyWarpFx();
        applyWarpRadius();
    }

    /**
     * Clamps the index into 0..15 in place before the native call, for example 20 becomes 15 and
     * -3 becomes 0, so the clamped value is also what onStop saves.
     */
    final void applyWarpFx()
    {
        // Before native setup this returns without sending; onFirstFrame sends the value later.
        if (!this.nativeReady)
            return;
        if (this.warpFx < 0)
            this.warpFx = 0;
        if (this.warpFx >= 16)
            this.warpFx = 15;
        int result = JNILib.jniFaceWarpSetFX(this.warpFx);
        // checkResult receives the native return code together with the call name and the logger.
        JNILib.checkResult(this.logger, this.logTag, "jniFaceWarpSetFX", result);
    }

    final void applyWarpRadius()
    {
        if (!this.nativeReady)
            return;
        int result = JNILib.jniFaceWarpSetSize(this.warpRadius);
        JNILib.checkResult(this.logger, this.logTag, "jniFaceWarpSetSize", result);
    }

    /**
     * Toggles the thumbnail strip between VISIBLE and GONE; it has the single View parameter that
     * android:onClick handlers need.
     */
    public void buttonHideThumbs(View view)
    {
        // parse current FX visibility
        LinearLayout layThumbs = (LinearLayout) findViewById(R.id.layout_thumbs);
        if (layThumbs == null)    // this check could save a crash
            return;
        // fxVis is the new state: true when the strip is currently INVISIBLE or GONE, so the strip
        // is shown; false when it is VISIBLE, so it is hidden.
        boolean fxVis = (layThumbs.getVisibility() != View.VISIBLE);

        // set FX visibility
        if (fxVis)
            layThumbs.setVisibility(View.VISIBLE);
        else
            layThumbs.setVisibility(View.GONE);
    }
}
