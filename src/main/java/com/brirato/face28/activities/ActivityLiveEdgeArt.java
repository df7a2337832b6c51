/*
 * Runs the live edge-art camera effect over a background photo chosen from the bundled
 * "doubleexpbg" JPEG assets. onCreate lists those assets, builds a tappable thumbnail strip, wires
 * left and right swipes to step through them, and restores the saved background index and edge
 * threshold, showing the threshold on a 0–100 seek bar. The click, swipe and slider handlers share
 * currentBgIndex and threshold, and each pushes its change to the native side at once.
 * onFirstFrame pushes background, threshold and invert together, and onStop saves the index and
 * threshold. The credit button shows the license and link stored beside the current background.
 */
package com.brirato.face28.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.FileUtil;
import com.brirato.common.HelpDialog;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityLiveEdgeArt extends com.brirato.face28.ActivityLiveBaseGL {

    /**
     * Absolute path of the local copy written by loadBackground; it is the same file for every
     * background, so each selection overwrites the previous copy.
     */
    private String currentBgPath;                     // BG Path

    /**
     * Asset paths of the available backgrounds; currentBgIndex indexes this array, and each
     * thumbnail's view id equals its position here.
     */
    String[] bgFiles = null;
    int currentBgIndex = 0;

    /**
     * Pixel values converted from dp in onCreate, so thumbnails keep the same physical size across
     * screen densities.
     */
    private int thumbSize;                          // BG Thumbnail settings
    private int thumbMarginLeft, thumbMarginRight, thumbMarginTop, thumbMarginBottom;

    private final String defaultBgFileName = "edgeartbg.jpg";

    private final String edgeArtPrefKey = "edgeart";
    private final String thresholdPrefKey = "edgeartthreshold";

    /**
     * The slider maps linearly onto this range, so progress 0 means 0.1 and progress 100 means
     * 0.5.
     */
    private final float minThreshold = 0.1f;
    private final float maxThreshold = 0.5f;
    /**
     * Used both as the first value and as the fallback when no threshold has been saved yet.
     */
    private final float defaultThreshold = 0.2f;
    float threshold = defaultThreshold;

    /**
     * The progress-to-threshold conversions in onCreate use the literal 100, which matches this
     * maximum.
     */
    private final int seekBarMax = 100;

    /**
     * Not saved to preferences, so every new instance of the activity starts with invert off.
     */
    private boolean invertEnabled = false;

    /* **************************** Activity Lifecycle **********************************************/

    @Override
    protected final String getLogTag() {
        return "ActivityLiveEdgeArt";
    }

    @Override
    protected final int getLayoutResId() { return R.layout.activity_live_edgeart; }

    @Override
    protected final int getEffectType() {
        return 11;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize BG Assets
        bgFiles = AssetUtils.listAssets("doubleexpbg", ".jpg", this);

        // An empty asset list is only logged; setup continues and the thumbnail loop adds nothing.
        if (bgFiles.length <= 0) {
            logger.logError(getLogTag(), "NoBGFiles");
        }

        // Thumbnails are 72 dp squares with 4 dp side margins and an 8 dp bottom gap.
        thumbSize = (int) DisplayUtils.dpToPx(72, getResources());
        thumbMarginLeft = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginRight = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginTop = (int) DisplayUtils.dpToPx(0, getResources());
        thumbMarginBottom = (int) DisplayUtils.dpToPx(8, getResources());

        LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.layout_bgthumbs);

        for (int i = 0; i < bgFiles.length; i++) {
            // Decoding at thumbnail size in RGB_565 uses 2 bytes per pixel instead of 4, which
            // keeps a strip of many thumbnails small in memory.
            Bitmap bitmap = BitmapLoader.loadAsset(this, bgFiles[i], thumbSize, thumbSize, Bitmap.Config.RGB_565);

            ImageView imageView = new ImageView(this);
            // The view id is set to the array index so the shared click handler can recover which
            // background was tapped from v.getId().
            imageView.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            params.setMargins(thumbMarginLeft, thumbMarginTop, thumbMarginRight, thumbMarginBottom);
            imageView.setLayoutParams(params);
            imageView.setImageBitmap(bitmap);
            // FIT_XY stretches every image to fill the square, whatever its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    currentBgIndex = v.getId();
                    loadBackground();
                }
            });
            thumbsLayout.addView(imageView);
        }

        // Image Swiping
        SurfaceView svPreview = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        // Swipes step through backgrounds with wraparound: with 5 files, a left swipe at index 4
        // goes to 0 and a right swipe at index 0 goes to 4.
        svPreview.setOnTouchListener(new com.brirato.face28.FaceTouchListener(this) {
            @Override
            public final void onSwipeLeft() {
                currentBgIndex++;
                if (currentBgIndex >= bgFiles.length) {
                    currentBgIndex = 0;
                }
                loadBackground();
            }
            @Override
            public final void onSwipeRight() {
                currentBgIndex--;
                if (currentBgIndex < 0) {
                    currentBgIndex = bgFiles.length - 1;
                }
                loadBackground();
            }
        });

        // Read Preferences
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // A stored index past the end of the asset list (it may shrink between runs) falls back to
        // the first background.
        currentBgIndex = prefs.getInt(edgeArtPrefKey, 0);
        if (currentBgIndex >= bgFiles.length) currentBgIndex = 0;
        // The raw stored float is used as is; the seek bar below only reflects it.
        threshold = prefs.getFloat(thresholdPrefKey, defaultThreshold);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_threshold);
        seekBar.setMax(seekBarMax);
        // Inverse of the slider mapping: the default 0.2 gives (0.2 - 0.1) / 0.4 * 100 = 25. The
        // listener is attached afterwards, so this initial setProgress does not push anything to
        // the native side.
        seekBar.setProgress((int) ((threshold - minThreshold) / (maxThreshold - minThreshold) * 100));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 gives 0.5 * 0.4 + 0.1 = 0.3.
                threshold = (((float) progress) / 100.0f) * (maxThreshold - minThreshold) + minThreshold;
                applyThreshold();
            }

            @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The help dialog is requested on every resume; its shown key ties it to a flag under
        // "f28prefs", and HelpDialog decides from that flag whether it actually appears.
        String msg = getString(R.string.help_edgeart);
        HelpDialog helpDlg = new HelpDialog(this);
        helpDlg.setShownKey("f28prefs", "edgearthelpshown");
        helpDlg.show(msg);
    }

    @Override
    protected void onStop() {
        // Settings are saved before super.onStop; apply() writes to disk asynchronously, so
        // stopping does not block on storage.
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt(edgeArtPrefKey, currentBgIndex);
        prefsEdit.putFloat(thresholdPrefKey, threshold);
        prefsEdit.apply();
        super.onStop();
    }

    /**
     * Called when the first frame arrives. It sends the saved background, threshold and invert
     * state to the native effect in one pass, so a restored session starts with all three in
     * place.
     */
    @Override
    protected final void onFirstFrame() {

        super.onFirstFrame();

        loadBackground();
        applyThreshold();

        applyInvert();
    }

    /**
     * Requires currentBgIndex to be inside bgFiles; the swipe wraparound, the thumbnail ids and
     * the preference clamp keep it there.
     */
    private String getCurrentBgFile() {
        return bgFiles[currentBgIndex];
    }

    final void applyThreshold() {

        // The native call returns a status code, which checkResult receives together with the call
        // name for logging.
        int ret = JNILib.jniSetEdgeArtThreshold(threshold);
        JNILib.checkResult(logger, getLogTag(), "jniSetEdgeArtThreshold", ret);
    }

    private void applyInvert() {

        // The native side takes the invert flag as an int: 1 for on, 0 for off.
        int arg = 0;
        if (invertEnabled) arg = 1;
        int ret = JNILib.jniSetEdgeArtInvert(arg);
        JNILib.checkResult(logger, getLogTag(), "jniSetEdgeArtInvert", ret);
    }

    public void buttonInvertOnClick(View view) {
        invertEnabled = !invertEnabled;
        applyInvert();
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, turns the strip visible; VISIBLE turns it
     * GONE, so it takes no layout space.
     */
    public void buttonShowHideThumbs(View view) {

        LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.layout_bgthumbs);

        if (thumbsLayout.getVisibility() != View.VISIBLE) {
            thumbsLayout.setVisibility(View.VISIBLE);
        } else {
            thumbsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the ".ack" asset that sits beside the current background and shows its link and
     * license in a dialog with clickable links. If the file is missing or unreadable, the failure
     * is logged and no dialog appears.
     */
    public void buttonShowImageCredit(View view) {

        String ackPath = getCurrentBgFile();
        BufferedReader ackData = null;
        // String.replace swaps every ".jpg" in the path, not only the extension.
        ackPath = ackPath.replace(".jpg", ".ack");

        boolean ret = false;
        String sLicense = null, sLink = null;
        try {
            InputStream is = getAssets().open(ackPath);
            ackData = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // The first line holds the license text and the second the link; readLine returns null
            // past the end of the file, so a one-line file leaves sLink null.
            sLicense = ackData.readLine();
            sLink = ackData.readLine();
            ackData.close();
            ret = true;
        } catch (Exception e) {
            logger.logError(getLogTag(), "AckFileError:"+ackPath);
        }

        if (ret) {
            StringBuilder sb = new StringBuilder();

            sb.append("Link: <a href=\"").append(sLink).append("\">").append(sLink).append("</a><br/>");

            String licenseName, licenseURL;
            // Case-insensitive match: a license line mentioning "public domain" or "cc0" is shown
            // as CC0 without a link, and any other text is labeled CC BY 2.0 with a link to that
            // license.
            if (sLicense.toLowerCase().contains("public domain") || sLicense.toLowerCase().contains("cc0")) {
                licenseName = "Creative Commons CC0";
                sb.append("License: ").append(licenseName);
            } else {
                licenseName = "CC BY 2.0";
                licenseURL = "http://creativecommons.org/licenses/by/2.0/";
                sb.append("License: ").append("<a href=\"").append(licenseURL).append("\">").append(licenseName).append("</a>");
            }

            Spanned html = Html.fromHtml(sb.toString());

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(true);
            adb.setTitle(R.string.dialog_photocredit_title);
            adb.setMessage(html);
            // The listener does nothing; the dialog closes by its default behavior when the button
            // is pressed.
            adb.setNegativeButton(R.string.dialog_photocredit_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog ad = adb.create();
            ad.show();

            // The message TextView exists only after show(), and setting LinkMovementMethod makes
            // the anchors in the message clickable.
            TextView tv = (TextView) ad.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Copies the selected asset to the fixed local file, decodes that file at full color depth,
     * and passes the bitmap to the native effect. A failed copy is only logged before decoding is
     * attempted, and a failed decode skips the native call.
     */
    final void loadBackground() {

        File localPath = FileUtil.getLocalDir("doubleexpbg", this);
        currentBgPath = new File(localPath, defaultBgFileName).getAbsolutePath();

        int ret = AssetUtils.copyAsset(getCurrentBgFile(), currentBgPath, this);
        if (ret != 0) {
            logger.logError(getLogTag(), "CopyAssetToLocal:" + ret);
        }

        Bitmap bitmap = null;
        // ARGB_8888 keeps full color for the effect background, unlike the RGB_565 thumbnails.
        BitmapResult bmpResult = BitmapLoader.loadFile(currentBgPath, -1, true, Bitmap.Config.ARGB_8888);
        if (bmpResult.status != BitmapLoader.OK) {
            logger.logError(getLogTag(), "LoadBGBmpFail", bmpResult.status);
        } else {
            bitmap = bmpResult.bitmap;
        }

        if (bitmap != null) {
            ret = JNILib.jniSetEdgeArtBG(bitmap);
            JNILib.checkResult(logger, getLogTag(), "jniSetEdgeArtBG", ret);
        }
    }
}
