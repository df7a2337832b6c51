/*
 * Runs the live warp collage: the screen is split into four quadrants, each with its own warp
 * index, and one radius is shared by all of them, all sent to native code. A touch on the preview
 * compares the point with the screen midpoint to pick a quadrant and opens the thumbnail strip.
 * Tapping a thumbnail assigns that index to the quadrant, sends all four indices and hides the
 * strip again. The strip only opens while facesDetected is set, and a touch while it is open just
 * closes it. Settings load in onCreate and save in onStop; native calls wait for nativeReady, and
 * onFirstFrame sends everything again.
 */
package com.brirato.face28.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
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
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

public class ActivityLiveFaceWarpCollage extends ActivityLiveBaseGL
{
    private final String logTag = "ActivityLiveFaceWarpCollage";
    @Override
    protected final String getLogTag()
    {
        return this.logTag;
    }

    private final int effectType = 1;
    @Override
    protected final int getEffectType()
    {
        return this.effectType;
    }

    private final int layoutRes = R.layout.activity_live_facewarpcollage;
    @Override
    protected final int getLayoutResId()
    {
        return this.layoutRes;
    }

    private final String warpAssetDir = "warps";

    /**
     * Expected number of warp assets and the exclusive upper bound when clamping indices.
     */
    final int warpCount = 16;
    /**
     * Set on each ACTION_DOWN that opens the strip, and read by the thumbnail click handler to
     * decide which quadrant changes.
     */
    int touchQuad = 0;  //NOTE: 0=TL, 1=RT, 2=BL, 3=BR
    int thumbSlot = 0;
    boolean thumbChanged = false;
    /**
     * Set when a seek bar drag starts; cleared only in onCreate.
     */
    boolean radiusDragging = false;

    private final int[] defaultFxs = {0, 1, 2, 3};
    /**
     * One warp index per quadrant, in touchQuad order, starting from 0, 1, 2, 3.
     */
    private int[] warpFxs = this.defaultFxs;

    private final float minRadius = 0.0f;
    private final float maxRadius = 1.0f;
    private final float defaultRadius = 0.5f;
    /**
     * One radius for all four quadrants, derived from the seek bar.
     */
    float warpRadius = defaultRadius;

    private final String fxsPrefKey = "warpfxs";
    private final String radiusPrefKey = "warprad";

    private boolean touchActive = false;

    // provide FaceWarp effects as a list of image thumbnails
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load settings
        this.centerCrop = true;
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        this.warpRadius = prefs.getFloat(this.radiusPrefKey, this.defaultRadius);
        // Each quadrant has its own key, "warpfxs" plus its number: quadrant 2 reads "warpfxs2"
        // and defaults to 2.
        for (int quad = 0; quad < 4; quad++)
        {
            String slot = this.fxsPrefKey + quad;
            this.warpFxs[quad] = prefs.getInt(slot, this.defaultFxs[quad]);
        }

        // reset change flags
        this.touchActive = false;
        this.thumbChanged = false;
        this.radiusDragging = false;

        // load image thumbnails into the thumbnail strip
        loadThumbs();
        setThumbsVisible(false);    //NOTE: hide thumbs initially

        // reset warp size according to seekbar
        SeekBar seekbarRadius = (SeekBar) findViewById(R.id.seekbar_radius);
        seekbarRadius.setMax(this.seekMax);
        // The same mapping as the single-warp screen: radius 0.5 gives progress 50.
        float norm = (this.warpRadius - this.minRadius) / (this.maxRadius - this.minRadius);
        int prog = (int) (norm * (float) this.seekMax);
        seekbarRadius.setProgress(prog);
        seekbarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 25 gives radius 0.25. Unlike the single-warp screen, no change flag is
                // set here.
                float norm = (float) progress / (float) ActivityLiveFaceWarpCollage.this.seekMax;
                ActivityLiveFaceWarpCollage.this.warpRadius =
                        ActivityLiveFaceWarpCollage.this.minRadius + norm * (ActivityLiveFaceWarpCollage.this.maxRadius - ActivityLiveFaceWarpCollage.this.minRadius);
                applyWarpRadius();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                setThumbsVisible(false);
                ActivityLiveFaceWarpCollage.this.radiusDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // setup surface touch listener to pick the quadrant whose effect is changed
        // use the screen size to find the touched quadrant
        final int screenHeight, screenWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        SurfaceView previewSurface = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        previewSurface.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN is acted on, but every event returns true, so the surface
                // consumes the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // ignore surface touches unless thumbs are allowed
                    if (!ActivityLiveFaceWarpCollage.this.facesDetected)
                    {
                        setThumbsVisible(false);
                        return true;
                    }

                    // if thumbs already open, then only touch within thumb list panel matters
                    // thus just dismiss thumb panel
                    LinearLayout thumbLayout = (LinearLayout) findViewById(R.id.layout_thumbs);
                    boolean thumbVisible = (thumbLayout != null && thumbLayout.getVisibility() == View.VISIBLE);
                    if (thumbVisible)
                    {
                        setThumbsVisible(false);
                        return true;
                    }

                    // if thumb list panel not visible, then prepare to show it for touch quadrant
                    float midx = (float) screenWidth / 2.0f;
                    float midy = (float) screenHeight / 2.0f;
                    float touchx = event.getX();
                    float touchy = event.getY();
                    if (touchy < midy)
                    {
                        if (touchx < midx)
                            ActivityLiveFaceWarpCollage.this.touchQuad = 0;
                        else
                            ActivityLiveFaceWarpCollage.this.touchQuad = 1;
                    } else
                    {
                        if (touchx < midx)
                            ActivityLiveFaceWarpCollage.this.touchQuad = 2;
                        else
                            ActivityLiveFaceWarpCollage.this.touchQuad = 3;
                    }
                    setThumbsVisible(true);

                    String msg;
                    msg = "SurfaceTouch:" + touchx + "," + touchy;
                    msg = "SurfaceTouchQuad:" + ActivityLiveFaceWarpCollage.this.touchQuad;
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // Saves the shared radius and the four per-quadrant indices under the same keys onCreate
        // reads.
        SharedPreferences.Editor editor = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
        // save settings for this activity
        editor.putFloat(this.radiusPrefKey, this.warpRadius);
        for (int quad = 0; quad < 4; quad++)
        {
            String slot = this.fxsPrefKey + quad;
            editor.putInt(slot, this.warpFxs[quad]);
        }
        editor.apply();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame()
    {
        super.onFirstFrame();
        applyWarpFxs();
        applyWarpRadius();
    }

    /**
     * Clamps each of the four indices in place, then sends the whole array in one native call: {3,
     * 20, -1, 7} becomes {3, 15, 0, 7}.
     */
    private void applyWarpFxs()
    {
        // Before native setup this returns, and onFirstFrame sends the indices later.
        if (!this.nativeReady)
            return;
        for (int quad = 0; quad < 4; quad++)
        {
            if (this.warpFxs[quad] < 0)
                this.warpFxs[quad] = 0;
            if (this.warpFxs[quad] >= this.warpCount)
                this.warpFxs[quad] = 15;
        }
        int result = JNILib.jniFaceWarpCollageSetFX(this.warpFxs);
        JNILib.checkResult(this.logger, this.logTag, "jniFaceWarpCollageSetFX", result);
    }

    /**
     * One size value is sent for the whole collage.
     */
    final void applyWarpRadius()
    {
        if (!this.nativeReady)
            return;
        int result = JNILib.jniFaceWarpCollageSetSize(this.warpRadius);
        JNILib.checkResult(this.logger, this.logTag, "jniFaceWarpCollageSetSize", result);
    }

    /**
     * true gives VISIBLE and false gives GONE, which also removes the strip from layout; nothing
     * happens if the layout has no such view.
     */
    public final void setThumbsVisible(boolean visible)
    {
        // set visibility of thumb list, used if user taps on one of 4 quadrants
        LinearLayout layThumbs = (LinearLayout) findViewById(R.id.layout_thumbs);
        if (layThumbs == null)    // this check could save a crash
            return;

        // set FX visibility
        if (visible)
            layThumbs.setVisibility(View.VISIBLE);
        else
            layThumbs.setVisibility(View.GONE);
    }

    private final int seekMax = 100;
    /**
     * Builds one thumbnail per warp asset in the strip, with the same sizes as the single-warp
     * screen.
     */
    private void loadThumbs()
    {
        // setup thumbs from image thumbnails
        String[] warpImages = AssetUtils.listAssets(this.warpAssetDir, ".jpg", this);
        int numWarps = warpImages.length;
        // A count other than warpCount is only logged; a thumbnail is still built for each file
        // found.
        if (numWarps != this.warpCount)
        {
            String err = "NWwarps:" + numWarps;
            this.logger.logError(this.logTag, err);
        }
        int thumbSize = (int) DisplayUtils.dpToPx(68.0f, getResources());
        int thumbMarLeft = (int) DisplayUtils.dpToPx(4.0f, getResources());
        int thumbMarTop = (int) DisplayUtils.dpToPx(0.0f, getResources());
        int thumbMarRight = (int) DisplayUtils.dpToPx(4.0f, getResources());
        int thumbMarBot = (int) DisplayUtils.dpToPx(8.0f, getResources());
        LinearLayout linearLayoutThumbs = (LinearLayout) findViewById(R.id.layout_thumbs);
        for (int i = 0; i < numWarps; i++)
        {
            ImageView imageviewThumb = new ImageView(this);
            // The id is the asset index, and the click handler stores it as the quadrant's effect.
            imageviewThumb.setId(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            param.setMargins(thumbMarLeft, thumbMarTop, thumbMarRight, thumbMarBot);
            imageviewThumb.setLayoutParams(param);
            int pad = (int) DisplayUtils.dpToPx(2.0f, getResources());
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
                    // Acts only when touchQuad is 0..3. It stores the tapped index for that
                    // quadrant, sends all four indices, then closes the strip.
                    if (ActivityLiveFaceWarpCollage.this.touchQuad >= 0 && ActivityLiveFaceWarpCollage.this.touchQuad <= 3)
                    {
                        ActivityLiveFaceWarpCollage.this.thumbChanged = true;
                        ActivityLiveFaceWarpCollage.this.warpFxs[ActivityLiveFaceWarpCollage.this.touchQuad] = v.getId();
                        applyWarpFxs();
                        // hide thumbnails
                        setThumbsVisible(false);
                    }
                }
            });
            linearLayoutThumbs.addView(imageviewThumb);
        }

    }

    /**
     * Shows the collage help on each button tap, with onlyOnce set to false on the dialog; it has
     * the View-parameter signature that android:onClick handlers need.
     */
    public void buttonHelpOnClick(View view)
    {
        String sHelp = getString(R.string.help_warpcollage);
        HelpDialog helpdlg = new HelpDialog(this);
        helpdlg.onlyOnce = false;
        helpdlg.setShownKey("f28prefs", "facewarpcollage_helpshown");
        helpdlg.show(sHelp);
    }
}
