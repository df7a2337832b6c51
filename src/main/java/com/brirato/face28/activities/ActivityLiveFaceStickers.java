/*
 * Lets the user choose one sticker in each of five categories and sends each choice, with its two
 * anchor points, to the native engine, using the category index as the engine slot.
 * selectedCategory drives a thumbnail strip with three states. At -1 the strip shows category
 * icons, at a category index it shows a clear icon followed by that category's stickers, and at -2
 * it is hidden. onStop saves the selections and the strip state, onCreate restores them, and
 * onFirstFrame applies every category's selection. Tapping a sticker updates selectedStickerIds
 * and applies it at once.
 */
package com.brirato.face28.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.Face28App;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Live camera activity that places stickers from several categories on detected faces.
 */
public class ActivityLiveFaceStickers extends ActivityLiveBaseGL {
    private final String logTag = "ActivityLiveFaceStickers";
    private final int effectType = 6;
    private final int layoutResId = R.layout.activity_live_facestickers;
    private final int thumbSizeDp = 72;
    private final String stickersDirName = "stickers";
    private final String[] stickerCategories = {"glasses", "moustache", "mouth", "nose", "hats"};
    /**
     * This count is also saved in preferences, so a change in the category list can be detected on
     * restore.
     */
    private final int stickerCategoryCount = stickerCategories.length;
    /**
     * Each row holds the .svg asset paths of one category, filled by loadStickerFiles.
     */
    private final String[][] stickerFilesByCategory = new String[stickerCategoryCount][]; //these are full asset paths
    /**
     * -1 means no sticker; any other value indexes that category's row in stickerFilesByCategory.
     */
    private int[] selectedStickerIds = new int[stickerCategoryCount]; //id of selected sticker for each category
    /**
     * -1 shows the category menu, -2 hides the strip, and 0 or more shows that category's
     * stickers.
     */
    private int selectedCategory = -1;
    /**
     * Saved when a category is opened and restored when the strip goes back to the category menu.
     */
    private int savedScrollX = 0; //used for preserving scroll position when changing thumb set
    boolean stickerRefreshPending = false;
    private final String prefKeyStickerCount = "key_stickers_n";
    private final String prefKeyStickerSelection = "key_stickerssel";
    private final String prefKeyStickerType = "key_stickertype";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Restore state
        SharedPreferences preferences = getSharedPreferences("f28prefs", Context.MODE_PRIVATE);
        // The default equals the current count, so a first run takes the restore branch and reads
        // -1 defaults. If the stored count differs, all saved indices are dropped because they may
        // point at different categories.
        int prevCount = preferences.getInt(prefKeyStickerCount, stickerCategoryCount);
        if(prevCount != stickerCategoryCount){
            selectedCategory = -1;
            for(int i=0; i<selectedStickerIds.length; i++){
                selectedStickerIds[i] = -1;
            }
        } else {
            selectedCategory = preferences.getInt(prefKeyStickerType, -1);
            for (int i = 0; i < selectedStickerIds.length; i++) {
                // The keys are the prefix plus the category index; for example, the mouth category
                // (index 2) uses "key_stickerssel2".
                selectedStickerIds[i] = preferences.getInt(prefKeyStickerSelection + i, -1);
            }
        }

        // This must run before updateBackButton, because a restored category index makes
        // buildThumbnails read stickerFilesByCategory.
        loadStickerFiles();
        updateBackButton();
    }


    @Override
    protected void onStop() {
        //Save the selected category and stickers

        SharedPreferences preferences = getSharedPreferences("f28prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefKeyStickerType, selectedCategory);
        // Written so that the next onCreate can tell whether the category list has changed.
        editor.putInt(prefKeyStickerCount, stickerCategoryCount);
        for (int i = 0; i < stickerCategoryCount; i++) {
            editor.putInt(prefKeyStickerSelection + i, selectedStickerIds[i]);
        }
        editor.apply();

        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        stickerRefreshPending = false;
    }


    @Override
    protected final void onFirstFrame(){
        super.onFirstFrame();

        //Apply the selected sticker of every category
        for(int i=0; i<stickerCategoryCount; i++){
            // Every slot is applied, and slots at -1 are cleared, so the engine matches the
            // restored selections.
            applySticker(i);
        }
    }


    private void loadStickerFiles(){
        for(int i=0; i<stickerCategoryCount; i++){
            // Lists the .svg assets under a folder such as "stickers/glasses".
            stickerFilesByCategory[i] = AssetUtils.listAssets(stickersDirName+"/"+stickerCategories[i], ".svg", this);
        }
    }

    /**
     * @param ptsAssetFile Full path of stickers points file
     * @return the points read from the file, or null on error
     */
    private float[] loadStickerPoints(String ptsAssetFile){
        // Two points with two coordinates each gives 4 floats, read one value per line.
        int numPoints = 2*2;
        float[] pts = new float[numPoints];

        //read points file
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(
                    new InputStreamReader(Face28App.getInstance().getAssets().open(ptsAssetFile) )
            );

            for(int i=0; i<pts.length; i++) {
                // A short file makes readLine return null and parseFloat throw, so the method
                // returns null.
                pts[i] = Float.parseFloat(reader.readLine());
            }
        } catch(Exception ex){
            logger.logError(logTag, "LoadPtsEx");
            return null;
        } finally {
            if(reader!=null){
                try{ reader.close(); } catch(Exception ex){logger.logError(logTag, "LoadPtsCloseEx");}
            }
        }

        return pts;
    }


    /**
     * Applies the currently selected sticker (or none) of the given category
     * @param category category index, also the engine sticker slot
     */
    private void applySticker(int category){
        // -1 clears this category's engine slot instead of setting one.
        if(selectedStickerIds[category] == -1){
            //Clear sticker
            int n = JNILib.jniClearFaceSticker(category);
            JNILib.checkResult(logger, logTag, "jniClearFaceSticker", n);
        } else {
            // Catches a saved index that is too large for the current file list; for example, a
            // saved 5 when the category now has 3 files is logged and not applied.
            if (selectedStickerIds[category] >= stickerFilesByCategory[category].length) {
                logger.logError(logTag, "BadStickerID:" + category + "," + selectedStickerIds[category]);
                return;
            }
            String stickerFilePath = stickerFilesByCategory[category][selectedStickerIds[category]];

            //load points
            String stickerFilePtsPath = stickerFilePath.replace(".svg", ".pts");
            float[] stickerPoints = loadStickerPoints(stickerFilePtsPath);
            if (stickerPoints == null) {
                logger.logError(logTag, "LoadPtsNull");
                return;
            }

            //Load sticker bitmap
            BitmapResult bitmapResult = BitmapLoader.load(Face28App.getInstance(), stickerFilePath, 512);
            if (bitmapResult.status != BitmapLoader.OK) {
                logger.logError(logTag, "LoadBmpErr:"+bitmapResult.status);
                return; //error
            }

            //Set sticker in engine
            int n = JNILib.jniSetFaceSticker(bitmapResult.bitmap, stickerPoints, category);
            JNILib.checkResult(logger, logTag, "jniSetFaceSticker", n);

            // Drops the result's reference to the bitmap once it has been handed to the engine.
            bitmapResult.bitmap = null;
        }
    }


    public void buttonStickerBack(View view){
        // Cycles the strip state: from the category menu (-1) to hidden (-2), and from hidden or
        // an open category back to the category menu.
        if (selectedCategory == -1) {
            selectedCategory = -2;
        } else {
            selectedCategory = -1;
        }
        updateBackButton();
    }


    private  void updateBackButton(){
        // In the hidden state the strip is hidden and the button shows a right arrow; the
        // thumbnails are rebuilt when the strip returns to -1.
        if(selectedCategory == -2){
            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hscroll_stickerthumbs);
            if(scrollView != null){
                scrollView.setVisibility(View.GONE);
            }
            ImageView backButton = (ImageView) findViewById(R.id.btnBack);
            if(backButton != null){
                backButton.setImageResource(R.drawable.ic_rightarrow);
            }
        } else{
            buildThumbnails();
        }
    }


    private void scrollThumbsTo(final int x){
        final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.hscroll_stickerthumbs);
        if (scroller != null) {
            // The scroll is queued on the view's message queue rather than run at once, so it
            // happens after the thumbnails added in this pass are processed.
            scroller.postDelayed(new Runnable() {
                public void run() {
                    scroller.smoothScrollTo(x, 0);
                }
            }, 0);
        }
    }


    private void buildThumbnails(){

        //Make menu bar visible
        final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.hscroll_stickerthumbs);
        if(scroller!=null){
            scroller.setVisibility(View.VISIBLE);
        }

        //Update correct back button icon
        ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        if(backButton != null){
            // The button shows a left arrow in the category menu and a menu icon inside a
            // category.
            if(selectedCategory == -1){
                backButton.setImageResource(R.drawable.ic_leftarrow);
            } else{
                backButton.setImageResource(R.drawable.ic_menu);
            }
        }

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.layout_stickerthumbs);
        if(menuLayout != null) {
            // Old thumbnails are removed first, because the same layout holds both the category
            // icons and the sticker lists.
            menuLayout.removeAllViews();
        }


        String[] stickerFiles = null;
        int numStickers = 0;
        int marginPx_L = (int) DisplayUtils.dpToPx(8, getResources());
        int marginPx_R = (int) DisplayUtils.dpToPx(0, getResources());
        int marginPx_T = (int) DisplayUtils.dpToPx(8, getResources());
        int marginPx_B = (int) DisplayUtils.dpToPx(8, getResources());
        int sizePx = (int) DisplayUtils.dpToPx(thumbSizeDp, getResources());

        if(selectedCategory == -1) {
            //Show sticker categories menu
            numStickers = stickerCategoryCount;
            stickerFiles = new String[numStickers];
            for(int i=0; i<numStickers; i++){
                stickerFiles[i] = stickersDirName+"/ic_"+stickerCategories[i]+".svg";
            }

            //Scroll to previous scroll position
            scrollThumbsTo(savedScrollX);

        } else if( selectedCategory == -2 ){
            //Do nothing
            return;

        } else {
            //Show specific sticker files menu
            scrollThumbsTo(0);
            int n = stickerFilesByCategory[selectedCategory].length;
            // One extra slot is added for the clear icon at position 0, so thumbnail i stands for
            // sticker i-1.
            numStickers = n + 1;
            stickerFiles = new String[numStickers];
            stickerFiles[0] = "stickers/ic_clear.svg";
            for(int i=0; i<n; i++){
                stickerFiles[i+1] = stickerFilesByCategory[selectedCategory][i];
            }
        }

        if(numStickers <= 0){
            logger.logError(logTag, "NumStickers:"+numStickers);
        }

        for(int i=0; i< numStickers; i++){

            //Create thumbnail view
            ImageView thumbView = new ImageView(this);
            // The view id is read by the listener: it is a category index in the category menu and
            // a sticker index plus one inside a category.
            thumbView.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            params.setMargins(marginPx_L, marginPx_T, marginPx_R, marginPx_B);
            thumbView.setLayoutParams(params);

            //Load the thumbnail bitmap
            String stickerFilePath = stickerFiles[i];
            BitmapResult bitmapResult = BitmapLoader.load(this, stickerFilePath, sizePx);
            // A thumbnail that fails to load is not added, and the rest keep their original ids,
            // so taps still map to the right entries.
            if(bitmapResult.status != BitmapLoader.OK) {
                logger.logError(logTag, "NullThumbBMP:"+stickerFilePath);
            } else{

                thumbView.setImageBitmap(bitmapResult.bitmap);
                thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        if(selectedCategory==-1) {
                            if (scroller != null) {
                                // The scroll position is saved before the strip is rebuilt for the
                                // chosen category.
                                savedScrollX = scroller.getScrollX();
                            }
                            selectedCategory = id;
                            buildThumbnails();
                        } else{
                            //Save selected sticker id and update sticker
                            selectedStickerIds[selectedCategory] = id-1; //-1 if none
                            applySticker(selectedCategory);
                        }
                    }
                });

                menuLayout.addView(thumbView);
            }
        }
    }


    @Override
    protected final String getLogTag(){return logTag;}
    @Override
    protected final int getLayoutResId(){return layoutResId;}
    @Override
    protected final int getEffectType(){return effectType;}
}
