package com.brirato.face28;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirato.common.AssetUtils;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.DisplayUtils;

/**
 * Live face-warp activity that splits the preview into four quadrants, each with its own warp
 * effect chosen from a thumbnail strip, plus one shared radius for all of them.
 */
public class ActivityLiveFaceWarpCollage extends ActivityLiveBaseGL {
    private final String logTag = "ActivityLiveFaceWarpCollage";
    private final int fxCount = 12;
    final int warpCount = 12;
    private final String warpsFolder="warps";

    /**
     * Quadrant last touched, in the order 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     * Thumbnail clicks write their effect into warpFxs at this index.
     */
    int touchQuad = 0;

    int fxChangeCount = 0;
    boolean thumbUsed = false;
    boolean sliderUsed = false;

    // vars - images
    private final int[] defaultFxs = new int[]{0,1,2,3};
    /**
     * Holds one effect index per quadrant, always four entries. The loops over it in onCreate,
     * saveWarpPrefs and sendWarpFxs all assume that length.
     */
    private int[] warpFxs = defaultFxs;

    private final float minRadius = 0.0f;
    private final float maxRadius = 1.0f;
    private final float defaultRadius = 0.5f;
    float warpRadius = defaultRadius;

    private final String fxsPrefKey = "warpfxs";
    private final String radiusPrefKey = "warprad";

    /**
     * Stays false until onFirstFrame. While false, no parameters are sent to the GL side, so
     * values set earlier are only sent once the first frame arrives.
     */
    private boolean glReady = false;

    // SeekBar
    private final int maxProgress = 100;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_facewarpcollagegl;
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    protected final int getEffectType() {
        // Effect type passed to the base class. It differs from the single-warp activity's
        // value, so the renderer can tell the collage mode apart.
        return 12;
    }

    // android activity stuff
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Set after super.onCreate, so it is in place before any camera work that follows this
        // point reads it.
        centerCrop = true;

        // load prefs
        SharedPreferences prefs = this.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // The radius key is the same name the single-warp activity uses. Whether the two
        // share stored values depends on what getPrefsName returns for each.
        warpRadius = prefs.getFloat(radiusPrefKey, defaultRadius);

        // Each quadrant is stored under its own key: "warpfxs0" through "warpfxs3".
        for(int i=0; i<4;i++){
            warpFxs[i] = prefs.getInt(fxsPrefKey+i, defaultFxs[i]);
        }

        // state
        glReady = false;
        thumbUsed = false;
        sliderUsed = false;


        // setup xml views
        buildWarpThumbs();
        // The thumbs are built first and then hidden. They appear only after a touch on a quadrant
        // of a detected face.
        setThumbsVisible(false);

        // - radius
        final SeekBar radiusSeek = findViewById(R.id.seekbar_radius);
        radiusSeek.setMax(maxProgress);
        // Maps the radius onto 0..maxProgress. For example, the default 0.5 in the range 0..1
        // gives progress 50. The cast truncates, so 0.257 gives 25.
        radiusSeek.setProgress((int)(((warpRadius-minRadius)/(maxRadius-minRadius))*maxProgress));
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // looks like we need to use these two other methods even if we are not using them.

            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {

                // update radius
                float per = (float)progress/(float) maxProgress;
                // Inverse of the mapping above: progress 50 gives 0.5. sendRadius sends
                // nothing until glReady is true.
                warpRadius = minRadius + (per * (maxRadius - minRadius));

                sendRadius();
            }
            public void onStartTrackingTouch(SeekBar s) {
                // hide thumb bar so we can see changes
                setThumbsVisible(false);
                // Only a drag counts as slider use. Programmatic progress changes do not reach
                // this method.
                sliderUsed = true;
            }
            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        // - touch to pick the quadrant
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int screenHeightPixels = displayMetrics.heightPixels;
        final int screenWidthPixels = displayMetrics.widthPixels;
        SurfaceView previewView = findViewById(R.id.surfaceViewPreview);
        // First tap picks a quadrant and opens the thumbs. The next tap closes them. Taps with no
        // detected face only hide the thumbs.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // check  we actually got a face
                        if (!facesDetected) {
                            // hide all thumbs
                            setThumbsVisible(false);
                            break;
                        }
                        // check if thumbs currently displayed
                        boolean thumbsVis = false;
                        LinearLayout thumbsLayout = findViewById(R.id.layout_thumbs);
                        // findViewById returns null if the layout has no view with this id. In
                        // that case the thumbs are treated as hidden.
                        if (thumbsLayout != null) {
                            if (thumbsLayout.getVisibility() == View.VISIBLE) {
                                thumbsVis = true;
                            }
                        }
                        // if shown, hide them
                        if (thumbsVis) {
                            setThumbsVisible(false);
                            break;
                        }
                        // get quadrant that was touched & display the thumbs
                        float hscreen = (float) screenWidthPixels / 2.0f;
                        float vscreen = (float) screenHeightPixels / 2.0f;
                        float x = event.getX();
                        float y = event.getY();
                        if (y < vscreen) { // TL or TR
                            if (x < hscreen) {
                                touchQuad = 0; // TL
                            } else {
                                touchQuad = 1; // TR
                            }
                        } else { // BL or BR
                            if (x < hscreen) {
                                touchQuad = 2; //BL
                            } else {
                                touchQuad = 3; //BR
                            }
                        }
                        // show the thumbs
                        setThumbsVisible(true);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                // Returning true consumes the whole gesture, so the preview keeps receiving events
                // for this touch.
                return true;
            }
        });

    }



    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    protected void onStop(){

        // Usage statistics are logged and the selections are saved on every stop, not only when
        // the activity finishes.
        logEventValue(logTag, "NumFXChanges", "n="+fxChangeCount, fxChangeCount);
        logEvent(logTag, "UIThumbUsed", String.valueOf(thumbUsed));
        logEvent(logTag, "UISliderUsed", String.valueOf(sliderUsed));

        // update prefs
        saveWarpPrefs();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame(){
        super.onFirstFrame();

        glReady = true;

        // send params
        sendWarpFxs();
        sendRadius();

    }

    private void saveWarpPrefs(){
        // update prefs
        SharedPreferences.Editor editor = getSharedPreferences(getPrefsName(), MODE_PRIVATE).edit();
        editor.putFloat(radiusPrefKey, warpRadius);

        for(int i=0; i<4; i++){
            editor.putInt(fxsPrefKey+i, warpFxs[i]);
        }

        // apply writes asynchronously, so onStop does not wait for disk.
        editor.apply();

    }

    @Override
    public void buttonCameraOnClick(View v) {
        // hide warp thumbs if showing, e.g. used pressed capture while thumbs showing
        setThumbsVisible(false);

        String imgName = warpFxs[0] + ":" + warpFxs[1] + ":" + warpFxs[2] + ":" + warpFxs[3];
        logEvent(logTag, "FXSaved:", imgName);

        super.buttonCameraOnClick(v);
    }

    @Override
    public void buttonVideoOnClick(View v) {
        // hide warp thumbs if showing, e.g. used pressed capture while thumbs showing
        setThumbsVisible(false);

        // starting record or stopping it ?
        String imgName = warpFxs[0] + ":" + warpFxs[1] + ":" + warpFxs[2] + ":" + warpFxs[3];
        if (!recording) { // we are starting video record
            logEvent(logTag, "FXRec:", imgName);
        }

        super.buttonVideoOnClick(v);
    }

    // clamp the fx of each quadrant and send them
    private void sendWarpFxs(){

        // Every call counts as an effect change, including the one made from onFirstFrame.
        fxChangeCount++;

        // Clamps each stored or selected index to 0..fxCount-1 before sending. A value of 15
        // becomes 11, and -1 becomes 0.
        for(int i=0; i<4; i++){
            if (warpFxs[i] < 0) {
                warpFxs[i] = 0;
            }
            if (warpFxs[i] >= fxCount) {
                warpFxs[i] = fxCount-1;
            }
        }

        if(glReady) {
            // Parameter slot 0 carries the four quadrant effects as floats, in quadrant order.
            sendParameters(0, new float[]{warpFxs[0],warpFxs[1],warpFxs[2],warpFxs[3]});
        }
    }

    final void sendRadius() {

        if(glReady==false){
            return;
        }
        // Parameter slot 1 carries the shared radius.
        sendParameters(1, new float[]{warpRadius});
    }


    // thumbs
    public final void setThumbsVisible(boolean show){
        LinearLayout thumbsLayout =  findViewById(R.id.layout_thumbs);
        if (thumbsLayout != null){
            //show thumbs
            if (show){
                thumbsLayout.setVisibility(View.VISIBLE);
            }
            // hide thumbs
            else {
                thumbsLayout.setVisibility(View.GONE);
            }
        }
    }

    private void buildWarpThumbs(){
        // load the warp images in assets folder as thumbs
        String[] warpFiles = AssetUtils.listAssets(warpsFolder, ".jpg", this);
        // A count other than warpCount is only logged. One thumbnail is still built per file
        // found.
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
            // Each view id is its position in the asset list. The click handler uses that id as
            // the effect index, so the list order decides which effect each thumbnail selects.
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

                    // check we have a valid quadrant to apply the fx to
                    if(touchQuad<0 || touchQuad>3){
                        return;
                    }

                    thumbUsed = true;

                    // Out-of-range ids are clamped by sendWarpFxs on the next line.
                    warpFxs[touchQuad] = v.getId();
                    sendWarpFxs();

                    // hide the warp gallery
                    setThumbsVisible(false);
                }
            });
            // thumbsLayout is used without a null check here, unlike in setThumbsVisible.
            thumbsLayout.addView(warpView);
        }

    }
}
