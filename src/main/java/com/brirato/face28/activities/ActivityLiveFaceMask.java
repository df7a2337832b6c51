/*
 * Runs the live face-mask effect with masks from the bundled "masks" assets, each a JPEG paired
 * with a ".pts" landmark file of the same name. onCreate builds a thumbnail strip, wires swipes to
 * cycle masks with wraparound, and restores the saved mask index, which onStop saves again. On the
 * first frame and on every selection, loadMask copies both files to fixed local paths, decodes the
 * image, parses the landmarks, and hands both to the native side. The credit button reads the
 * mask's ".ack" file.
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
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityLiveFaceMask extends com.brirato.face28.ActivityLiveBaseGL {

    /**
     * Set by loadMask to the fixed local copies of the current mask image and its landmark file.
     */
    private String currentMaskImagePath, currentMaskPointsPath;
    /**
     * Fixed names mean each selection overwrites the same two local files instead of adding new
     * ones.
     */
    private final String defaultMaskJpg = "mask0.jpg", defaultMaskPts = "mask0.pts";
    private final String maskIdPrefKey = "maskid";

    /**
     * Paths of the mask JPEGs; the matching landmark asset is found by swapping ".jpg" for ".pts".
     */
    String[] maskFiles = null;
    int currentMaskIndex = 0;

    private int thumbSize;                          // Mask thumbnail settings
    private int thumbMarginLeft, thumbMarginRight, thumbMarginTop, thumbMarginBottom;

    @Override
    protected final String getLogTag() {
        return "ActivityLiveFaceMask";
    }

    @Override
    protected final int getLayoutResId() { return R.layout.activity_live_facemask; }

    @Override
    protected final int getEffectType() {
        return 7;
    }

    /* **************************** Activity Lifecycle **********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        maskFiles = AssetUtils.listAssets("masks", ".jpg", this);

        // An empty list is only logged; setup continues with no thumbnails.
        if (maskFiles.length <= 0) {
            logger.logError(getLogTag(), "NoMaskFiles");
        }

        thumbSize = (int) DisplayUtils.dpToPx(72, getResources());
        thumbMarginLeft = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginRight = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginTop = (int) DisplayUtils.dpToPx(0, getResources());
        thumbMarginBottom = (int) DisplayUtils.dpToPx(8, getResources());

        LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.layout_maskthumbs);

        for (int i = 0; i < maskFiles.length; i++) {
            // Thumbnails use RGB_565 at 72 dp, 2 bytes per pixel, while the mask itself is decoded
            // later at full ARGB_8888 depth.
            Bitmap bitmap = BitmapLoader.loadAsset(this, maskFiles[i], thumbSize, thumbSize, Bitmap.Config.RGB_565);

            ImageView imageView = new ImageView(this);
            // The index doubles as the view id, so the click handler reads the chosen mask from
            // v.getId().
            imageView.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            params.setMargins(thumbMarginLeft, thumbMarginTop, thumbMarginRight, thumbMarginBottom);
            imageView.setLayoutParams(params);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    currentMaskIndex = v.getId();
                    loadMask();
                }
            });
            thumbsLayout.addView(imageView);
        }

        // Image Swiping
        SurfaceView svPreview = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        // Example with 3 masks: a left swipe at index 2 wraps to 0, and a right swipe at 0 wraps
        // to 2.
        svPreview.setOnTouchListener(new com.brirato.face28.FaceTouchListener(ActivityLiveFaceMask.this) {
            @Override
            public final void onSwipeLeft() {
                currentMaskIndex++;
                if (currentMaskIndex >= maskFiles.length) {
                    currentMaskIndex = 0;
                }
                loadMask();
            }
            @Override
            public final void onSwipeRight() {
                currentMaskIndex--;
                if (currentMaskIndex < 0) {
                    currentMaskIndex = maskFiles.length - 1;
                }
                loadMask();
            }
        });

        // Read Preferences
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // A stored index past the end of maskFiles (fewer masks now) falls back to the first mask.
        currentMaskIndex = prefs.getInt(maskIdPrefKey, 0);
        if (currentMaskIndex >= maskFiles.length) currentMaskIndex = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requested on every resume; the shown key under "f28prefs" lets HelpDialog decide whether
        // it actually appears again.
        String msg = getString(R.string.help_maskswipe);
        HelpDialog helpDlg = new HelpDialog(this);
        helpDlg.setShownKey("f28prefs", "facemask_helpshown");
        helpDlg.show(msg);
    }

    @Override
    protected void onStop() {
        // Only the mask index is saved, and apply() writes it asynchronously before the base class
        // stops.
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt(maskIdPrefKey, currentMaskIndex);
        prefsEdit.apply();
        super.onStop();
    }

    @Override
    protected final void onFirstFrame() {

        super.onFirstFrame();

        // The saved mask is sent to the native side once the first frame has arrived.
        loadMask();
    }

    /**
     * Requires currentMaskIndex inside maskFiles, which the wraparound, the thumbnail ids and the
     * preference clamp maintain.
     */
    private String getCurrentMaskFile() {
        return maskFiles[currentMaskIndex];
    }

    /**
     * A nonzero status from the copy is logged and otherwise ignored, so loadMask goes on to read
     * whatever is at the destination.
     */
    private void copyAssetToLocal(String srcPath, String dstPath) {
        int ret = AssetUtils.copyAsset(srcPath, dstPath, this);
        if (ret != 0) logger.logError(getLogTag(), "CopyAssetToLocal:"+ret);
    }

    /**
     * Reads one float per line, 136 lines in file order, for 68 points with two values each. A
     * missing file, a line that is not a number, or too few lines (readLine returns null, which
     * parseFloat rejects) all return null. Lines after the 136th are ignored.
     */
    private static float[] readLandmarks(String filename) {

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filename));

            float[] values = new float[68 * 2];
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(br.readLine());
            }
            return values;
        } catch (Exception e) {
            return null;
        } finally {
            // The reader is closed on every path, including the early return and the failures, and
            // errors from closing are swallowed.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {}
            }
        }
    }

    public void buttonShowHideThumbs(View view) {

        LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.layout_maskthumbs);

        // Any state other than VISIBLE turns the strip visible; VISIBLE turns it GONE, so it stops
        // taking layout space.
        if (thumbsLayout.getVisibility() != View.VISIBLE) {
            thumbsLayout.setVisibility(View.VISIBLE);
        } else {
            thumbsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ".ack" file holds four lines in order: license, author, title and link. A read failure
     * is logged and no dialog is shown; lines past the end of the file come back null.
     */
    public void buttonShowImageCredit(View view) {

        String ackPath = getCurrentMaskFile();
        BufferedReader ackData = null;
        // String.replace changes every ".jpg" in the path, not just the extension.
        ackPath = ackPath.replace(".jpg", ".ack");

        boolean ret = false;
        String sLicense = null, sAuthor = null, sTitle = null, sLink = null;
        try {
            InputStream is = getAssets().open(ackPath);
            ackData = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            sLicense = ackData.readLine();
            sAuthor = ackData.readLine();
            sTitle = ackData.readLine();
            sLink = ackData.readLine();
            ackData.close();
            ret = true;
        } catch (Exception e) {
            logger.logError(getLogTag(), "AckFileError:"+ackPath);
        }

        if (ret) {
            StringBuilder sb = new StringBuilder();

            sb.append("Title: ").append(sTitle).append("<br/>");
            sb.append("Author: ").append(sAuthor).append("<br/>");
            sb.append("Link: <a href=\"").append(sLink).append("\">").append(sLink).append("</a><br/>");

            String licenseName, licenseURL;
            // Only text containing "public domain", in any case, is shown as CC0 without a link;
            // every other license line, including one that says "cc0", is labeled CC BY 2.0 with a
            // link.
            if (sLicense.toLowerCase().contains("public domain")) {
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
            adb.setNegativeButton(R.string.dialog_photocredit_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog ad = adb.create();
            ad.show();

            // The message view exists only after show(); LinkMovementMethod makes the title,
            // author and license links clickable.
            TextView tv = (TextView) ad.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Both files are copied before decoding, the landmarks are read only if the image decodes, and
     * the native side is called only when both succeed; otherwise each failure is at most logged.
     */
    final void loadMask() {

        File localPath = FileUtil.getLocalDir("masks", this);
        currentMaskImagePath = new File(localPath, defaultMaskJpg).getAbsolutePath();
        currentMaskPointsPath = new File(localPath, defaultMaskPts).getAbsolutePath();

        copyAssetToLocal(getCurrentMaskFile(), currentMaskImagePath);
        // The landmark asset is the mask path with ".jpg" replaced by ".pts", copied to its own
        // fixed local file.
        copyAssetToLocal(getCurrentMaskFile().replace(".jpg", ".pts"), currentMaskPointsPath);

        Bitmap bitmap = null;
        BitmapResult bmpResult = BitmapLoader.loadFile(currentMaskImagePath, -1, true, Bitmap.Config.ARGB_8888);
        if (bmpResult.status != BitmapLoader.OK) {
            logger.logError(getLogTag(), "LoadMaskBmpFail", bmpResult.status);
        } else {
            bitmap = bmpResult.bitmap;
        }

        if (bitmap != null) {
            // A null result covers every parse failure, so a missing or malformed ".pts" file
            // means the new mask is not sent.
            float landmarks[] = readLandmarks(currentMaskPointsPath);

            if (landmarks != null) {
                int ret = JNILib.jniSetFaceMaskAsset(bitmap, landmarks);
                JNILib.checkResult(logger, getLogTag(), "jniSetFaceMaskAsset", ret);
            }
        }
    }
}
