/*
 * A camera effect that overlays SVG stickers on the face, at most one per category (glasses,
 * moustache, mouth, nose, hats), through native methods. A thumbnail strip has three states held
 * in selectedCategory. At -1 it lists the categories, at a category index it lists that category's
 * stickers after a clear icon, and at -2 it is hidden. Each category's choice is held in
 * selectedStickers, and both arrays are saved to preferences in onStop and restored in onCreate.
 * Chosen stickers are rendered from SVG to bitmaps, paired with their .pts point lists and passed
 * to SetSticker. After each resume, processImage reapplies every category on the next frame before
 * handing that frame to ProcessFrameFaceStickers.
 */
package com.brirato.face28;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.caverock.androidsvg.SVG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ActivityLiveFaceStickers extends ActivityLiveBase {
    private final String logTag = "ActivityLiveFaceStickers";
    private final int THUMB_SIZE = 72;
    private final String ASSET_DIR = "stickers";
    /**
     * The position of a name is its category index. That index is used as the native layer number
     * and as the suffix of its preference key.
     */
    private final String[] categoryNames = {"glasses", "moustache", "mouth", "nose", "hats"};
    private final int categoryCount = categoryNames.length;
    /**
     * For each category, the .svg asset paths found under stickers/<name>.
     */
    private final String[][] stickerFiles = new String[categoryCount][];
    /**
     * For each category, the chosen index into stickerFiles, or -1 for no sticker.
     */
    private int[] selectedStickers = new int[categoryCount];
    /**
     * Strip state: -1 shows the category list, -2 hides the strip, and 0 to 4 shows that
     * category's stickers.
     */
    private int selectedCategory = -1;
    /**
     * Scroll position of the category list, saved on entering a category and restored on returning
     * to the list.
     */
    private int savedScrollX = 0;
    /**
     * Set on each resume and cleared by processImage once all categories have been reapplied.
     */
    boolean needsRefresh = true;
    private final int effectType = 4;

    private final String PREF_KEY_COUNT="key_stickers_n";
    private final String PREF_KEY_SELECTIONS="key_stickerssel";
    private final String PREF_KEY_CATEGORY="key_stickertype";

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_facestickers;
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    protected final int getEffectType() {
        return effectType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("f28prefs", Context.MODE_PRIVATE);
        // The default equals categoryCount, so a first run takes the else branch and reads -1 for
        // everything. A stored count that differs means the saved indices belong to another
        // category list, so all of them are cleared.
        int savedCount = prefs.getInt(PREF_KEY_COUNT, categoryCount);
        if (savedCount != categoryCount) {
            selectedCategory = -1;
            for (int i = 0; i < categoryCount; i++) {
                selectedStickers[i] = -1;
            }
        }
        else {
            selectedCategory = prefs.getInt(PREF_KEY_CATEGORY, -1);
            for (int i = 0; i < categoryCount; i++) {
                // The keys run from key_stickerssel0 to key_stickerssel4.
                selectedStickers[i] = prefs.getInt(PREF_KEY_SELECTIONS + i, -1);
            }
        }

        // This must run before updateThumbStrip, because showThumbnails reads stickerFiles when a
        // category was restored.
        listStickerFiles();
        updateThumbStrip();
    }

    @Override
    protected void onStop() {
        SharedPreferences.Editor edit = getSharedPreferences("f28prefs",
                Context.MODE_PRIVATE).edit();
        edit.putInt(PREF_KEY_CATEGORY, selectedCategory);
        // The count is stored so that onCreate can tell whether the category list has changed.
        edit.putInt(PREF_KEY_COUNT, categoryCount);
        for (int i = 0; i < categoryCount; i++) {
            edit.putInt(PREF_KEY_SELECTIONS + i, selectedStickers[i]);
        }
        edit.apply();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        needsRefresh = true;
    }

    private void listStickerFiles() {
        for (int i = 0; i < categoryCount; i++) {
            stickerFiles[i] = AssetUtils.listAssets(ASSET_DIR + "/" +
                    categoryNames[i], ".svg", this);
        }
    }

    /**
     * Expects a first line holding a point count n, then 2n lines each holding one float. For
     * example, "2" followed by four values gives float[4], while only three values gives null. An
     * empty file, n of 0 or less, or unparsable text also gives null.
     */
    private float[] readPtsFile(String ptsFile){
        float[] ptsArray = null;
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(
                    new InputStreamReader(
                            getAssets().open(ptsFile), "UTF-8"));
            String line = reader.readLine();
            if (line != null) {
                int numpoints = Integer.parseInt(line);
                if (numpoints > 0) {
                    ptsArray = new float[numpoints * 2];
                    int count = 0;
                    for (int i = 0; i < (numpoints*2); i++) {
                        line = reader.readLine();
                        if ((line != null)) {
                            ptsArray[i] = Float.parseFloat(line);
                            count++;
                        }
                        else {
                            break;
                        }
                    }
                    // A file shorter than announced is rejected rather than returning a partly
                    // zero array.
                    if (count != (numpoints*2)){
                        ptsArray = null;
                    }
                }
            }
        } catch (IOException ex){
            ptsArray = null;
            logError(logTag,"ReadPtsFileExIO");
        } catch (Exception ex){
            ptsArray = null;
            logError(logTag,"ReadPtsFileEx");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    logError(logTag,"ReadPtsFileExFinal");
                }
            }
        }
        return ptsArray;
    }

    /**
     * A selection of -1 clears the layer, and an index past the end of the list logs an error and
     * clears it. If rendering or reading the points fails, only a log entry is made and the native
     * layer is left as it was.
     */
    private void applySticker(int category){
        int sticker = selectedStickers[category];
        if (sticker == -1) ClearSticker(category);
        else if (sticker >= stickerFiles[category].length){
            logError(logTag, "BadStickerID:" + category + "," + sticker);
            ClearSticker(category);
        }
        else {
            String stickerFile = stickerFiles[category][sticker];
            // Stickers are rendered with their longer side at 512 pixels before being
            // passed on with their points.
            Bitmap bmp = renderSvg(stickerFile, 512);
            if (bmp == null) {
                logError(logTag, "StickerBMPNull");
            }
            else {
                String ptsFile = stickerFile.replace(".svg", ".pts");
                float[] pts = readPtsFile(ptsFile);
                if (pts == null) {
                    logError(logTag, "StickerPtsNull");
                }
                else {
                    // The category index doubles as the native layer. A nonzero result is only
                    // logged as a warning.
                    int errCode = ActivityLiveFaceStickers.SetSticker(bmp, pts, category);
                    if (errCode != 0)
                        logWarning(logTag, "SetSticker:" + errCode);
                }
            }
        }
    }

    public void buttonStickerBack(View v) {
        // The back button cycles the states. From -2 it goes to -1 and from -1 to -2. From any
        // category it goes back to -1.
        if (selectedCategory == -2)
            selectedCategory = -1;
        else{
            if (selectedCategory == -1){
                selectedCategory = -2;
            }
            else {
                selectedCategory = -1;
            }
        }
        updateThumbStrip();
    }

    private void updateThumbStrip() {
        // In the hidden state, the strip is hidden and the back button shows a right arrow. No
        // thumbnails are rebuilt.
        if (selectedCategory == -2){
            HorizontalScrollView stickerThumbsScroller =
                    (HorizontalScrollView)
                            findViewById(R.id.hscroll_stickerthumbs);
            if (stickerThumbsScroller != null)
                stickerThumbsScroller.setVisibility(View.GONE);
            ImageView backBtn = (ImageView) findViewById(R.id.btnBack);
            if (backBtn != null)
                backBtn.setImageResource(R.drawable.ic_rightarrow);
        }
        else
            showThumbnails();
    }

    private void scrollThumbsTo(final int position) {
        final HorizontalScrollView hscroller = (HorizontalScrollView)
                findViewById(R.id.hscroll_stickerthumbs);
        if (hscroller != null) {
            // Posting with no delay queues the scroll to run after the current method returns and
            // the new thumbnails have been added. Scrolling at once could act on the old contents.
            hscroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hscroller.smoothScrollTo(position, 0);
                }
            }, 0);
        }
    }

    private void showThumbnails() {
        final HorizontalScrollView hscroller = (HorizontalScrollView)
                findViewById(R.id.hscroll_stickerthumbs);
        if (hscroller != null)
            hscroller.setVisibility(View.VISIBLE);

        ImageView backBtn = (ImageView)findViewById(R.id.btnBack);
        if (backBtn != null) {
            // A left arrow appears on the category list and a menu icon inside a category.
            if (selectedCategory == -1)
                backBtn.setImageResource(R.drawable.ic_leftarrow);
            else
                backBtn.setImageResource(R.drawable.ic_menu);
        }

        final LinearLayout layout =
                (LinearLayout) findViewById(R.id.layout_stickerthumbs);
        // Old thumbnails are removed before rebuilding, so view ids restart at 0.
        if (layout != null)
            layout.removeAllViews();

        int totalThumbs = 0;

        int mgnLeft, mgnRight, mgnTop, mgnBottom, thumbSize;
        mgnLeft = (int)(DisplayUtils.dpToPx( 8.0f , getResources()));
        mgnRight = (int)(DisplayUtils.dpToPx( 0.0f , getResources()));
        mgnTop = (int)(DisplayUtils.dpToPx( 8.0f , getResources()));
        mgnBottom = (int)(DisplayUtils.dpToPx( 8.0f , getResources()));
        thumbSize = (int)(DisplayUtils.dpToPx(THUMB_SIZE, getResources()));
        String[] thumbFiles = null;
        if (selectedCategory == -1) {
            totalThumbs = categoryCount;
            thumbFiles = new String[totalThumbs];
            for (int i = 0; i < totalThumbs; i++) {
                thumbFiles[i] = ASSET_DIR + "/ic_" + categoryNames[i] + ".svg";
            }
            // Returns to where the category list was scrolled when the user left it.
            scrollThumbsTo(savedScrollX);
        }
        else if (selectedCategory == -2){
            return;
        }
        else {
            scrollThumbsTo(0);
            int fileCount = stickerFiles[selectedCategory].length;
            // Position 0 is the clear icon, so sticker i sits at position i+1. Three files give
            // four thumbnails.
            totalThumbs = 1 + fileCount;
            thumbFiles = new String[totalThumbs];
            thumbFiles[0] = ASSET_DIR + "/ic_clear.svg";
            for (int i = 0; i < fileCount; i++){
                thumbFiles[1+i] = stickerFiles[selectedCategory][i];
            }
        }

        if (totalThumbs <= 0){
            logError(logTag, "NumStickers:" + totalThumbs);
        }

        for (int i=0; i < totalThumbs; i++) {
            ImageView imgview = new ImageView(this);
            // The view id is the thumbnail's position, which the click listener uses.
            imgview.setId(i);
            LinearLayout.LayoutParams params0 = new
                    LinearLayout.LayoutParams
                    (-1, -1);
            params0.setMargins(mgnLeft, mgnTop, mgnRight, mgnBottom);
            imgview.setLayoutParams(params0);
            String svgFile = thumbFiles[i];
            Bitmap thumb = renderSvg(svgFile, thumbSize);
            // A thumbnail that fails to render is skipped. Because ids come from i and not from
            // the count of added views, later ids still match their positions.
            if (thumb != null) {
                imgview.setImageBitmap(thumb);
                imgview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        int id = view.getId();
                        if (selectedCategory == -1) {
                            if (hscroller != null)
                                savedScrollX = hscroller.getScrollX();
                            selectedCategory = id;
                            showThumbnails();
                        } else {
                            // Subtracting one maps the clear icon (id 0) to -1, which clears the
                            // category. Tapping id 3 selects stickerFiles[category][2].
                            selectedStickers[selectedCategory] = id-1;
                            applySticker(selectedCategory);
                        }
                    }
                });
                layout.addView(imgview);
            } else {
                logError(logTag, "NullThumbBMP:" + svgFile);
            }
        }
    }

    /**
     * Returns a bitmap whose longer side is desiredWidth, or null if loading or rendering fails.
     * For a ratio of 2 at 512, the height is 512/2, giving 512x256. For a ratio of 0.5, the width
     * is 0.5*512, giving 256x512.
     */
    private Bitmap renderSvg(String svgFile, int desiredWidth){
        SVG svg;
        try {
            svg = SVG.getFromAsset(getAssets(), svgFile);
        }
        catch (Exception ex){
            logError(logTag, "SVGGetAsset:" + svgFile);
            return null;
        }

        try {
            int outWidth = desiredWidth;
            int outHeight = desiredWidth;
            float aspectRatio = -1.0f;
            RectF viewBox = svg.getDocumentViewBox();
            if (viewBox == null) {
                // No view box in the document: use the document's bounds instead
                float boundsWidth = svg.getDocumentWidth();
                float boundsHeight = svg.getDocumentHeight();
                svg.setDocumentViewBox(0.0f, 0.0f, boundsWidth,
                                boundsHeight);
            }
            // From width/height when both are set and not percentages, else from the view box
            aspectRatio = svg.getDocumentAspectRatio();

            if (aspectRatio > 1.0f){
                outHeight = (int)(outWidth / aspectRatio);
            }
            else{
                outWidth = (int)(aspectRatio * outWidth);
            }

            // Percent sizes make renderToCanvas scale the view box to fill the whole canvas,
            // whatever size was just chosen.
            svg.setDocumentWidth( "100%" );
            svg.setDocumentHeight( "100%" );

            Bitmap bmp = Bitmap.createBitmap(outWidth,
                    outHeight, Bitmap.Config.ARGB_8888);
            Canvas canv = new Canvas(bmp);
            // Alpha 0 keeps the background transparent, so only the drawn shapes cover the camera
            // frame.
            canv.drawARGB(0, 255, 255, 255);
            svg.renderToCanvas(canv);
            return bmp;
        }
        catch(Exception ex){
            logError(logTag, "SVGRenderEx");
        }

        return null;
    }

    @Override
    protected final int processImage(byte[] bNV21, Surface surface, boolean isFrontCamera) {
        // Stickers are applied here, when the next frame arrives, rather than in onResume.
        if (needsRefresh == true) {
            // The flag is cleared before reapplying, so each resume triggers one reapply.
            needsRefresh = false;
            for (int f = 0; f < categoryCount; f++)
                applySticker(f);
        }
        // The mirror flag is 1 for the front camera and 0 otherwise. The native result is returned
        // unchanged.
        return ActivityLiveFaceStickers.ProcessFrameFaceStickers(bNV21, surface,
                isFrontCamera ? 1:0);
    }

    /**
     * layer is a category index, from 0 to 4. Callers treat a nonzero result as an error code.
     */
    private static native int SetSticker(Bitmap sticker, float[] points, int layer);

    private static native int ClearSticker(int layer);

    private static native int ProcessFrameFaceStickers(byte[] bNV21, Surface surface, int mirrorIn);
}
