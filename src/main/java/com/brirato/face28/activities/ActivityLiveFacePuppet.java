/*
 * Lets the user pick one of the bundled puppet images and hands it, with its 68 landmark points,
 * to the native engine for the live face effect. onCreate lists the puppet image assets, builds a
 * row of thumbnail buttons and swipe handlers, and restores the saved index. The thumbnails and
 * swipes all change currentPuppetIndex and then call reloadPuppet, and onStop saves that index.
 * reloadPuppet copies the chosen .jpg and its matching .pts asset to fixed local files, decodes
 * the image, parses the points and passes both to JNILib.jniSetPuppetAsset; it first runs from
 * onFirstFrame. The credit button reads the matching .ack asset for the current puppet.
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

import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.HelpDialog;
import com.brirato.common.FileUtil;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.FaceTouchListener;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * Live camera activity that maps a selectable puppet image onto detected faces.
 */
public class ActivityLiveFacePuppet extends ActivityLiveBaseGL {
    /**
     * Paths of the local copies written by reloadPuppet; they use the same fixed file names for
     * every puppet, so each reload overwrites the previous copy.
     */
    private String puppetImagePath, puppetPtsPath;
    /**
     * Thumbnail size and margins in pixels, converted from dp once in onCreate.
     */
    private int thumbSize, thumbMarginLeft, thumbMarginRight, thumbMarginTop, thumbMarginBottom;


    private final String logTag = "ActivityLiveFacePuppet";
    private final int effectType = 8; //Effect id returned by getEffectType
    private final int layoutResId = R.layout.activity_live_facepuppet;
    /**
     * The extensions are swapped with String.replace on an image asset path to find its companion
     * files. For example "puppets/puppet3.jpg" gives "puppets/puppet3.pts". replace changes every
     * occurrence of the extension in the path, not only the suffix.
     */
    private final String puppetDirName = "puppets", puppetImageExt = ".jpg", puppetPtsExt = ".pts", creditFileExt = ".ack";
    /**
     * Local file names used for whichever puppet is current, not only the first one.
     */
    private final String defaultPuppetImageName="puppet0.jpg", defaultPuppetPtsName="puppet0.pts";
    private final String prefKeyPuppetId = "puppetid";
    /**
     * Asset paths of the puppet images; a position in this array is also a thumbnail's view id and
     * the value saved in preferences.
     */
    String[] puppetFiles = null;
    /**
     * Shared by the thumbnail clicks, the swipe handlers, the saved preference and
     * currentPuppetFile.
     */
    int currentPuppetIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        centerCrop = true;

        puppetFiles = AssetUtils.listAssets(puppetDirName, puppetImageExt, this);
        // With an empty list only an error is logged, and the loop below adds no thumbnails.
        if(puppetFiles.length<=0){
            logger.logError(logTag, "NoPuppetFiles");
        }

        thumbSize = (int) DisplayUtils.dpToPx(72, getResources());
        thumbMarginLeft = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginRight = (int) DisplayUtils.dpToPx(4, getResources());
        thumbMarginTop = (int) DisplayUtils.dpToPx(0, getResources());
        thumbMarginBottom = (int) DisplayUtils.dpToPx(8, getResources());

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_puppetthumbs);
        for(int i=0; i<puppetFiles.length; i++){
            Bitmap bmp = BitmapLoader.loadAsset(this, puppetFiles[i], thumbSize, thumbSize, Bitmap.Config.RGB_565);

            ImageView btn = new ImageView(this);
            // The view id is the puppet index, which the click listener reads back.
            btn.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                thumbSize, thumbSize
            );
            params.setMargins(thumbMarginLeft, thumbMarginTop, thumbMarginRight, thumbMarginBottom);
            btn.setLayoutParams(params);
            btn.setImageBitmap(bmp);
            btn.setScaleType(ImageView.ScaleType.FIT_XY);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentPuppetIndex = view.getId();
                    reloadPuppet();
                }
            });

            layout.addView(btn);
        }

        //Gestures on the camera surface view switch between puppets
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        surfaceView.setOnTouchListener(new FaceTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                // Wraps forward; with 5 puppets, index 4 becomes 0.
                currentPuppetIndex++;
                if (currentPuppetIndex >= puppetFiles.length) {
                    currentPuppetIndex = 0;
                }
                reloadPuppet();
            }

            @Override
            public void onSwipeRight() {
                // Wraps backward; with 5 puppets, index 0 becomes 4.
                currentPuppetIndex--;
                if (currentPuppetIndex < 0) {
                    currentPuppetIndex = puppetFiles.length - 1;
                }
                reloadPuppet();
            }
        });


        //load selected puppet (saved from last time)
        SharedPreferences preferences = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // A stored index past the end of puppetFiles (fewer puppet assets now) falls back to the
        // first puppet.
        currentPuppetIndex = preferences.getInt(prefKeyPuppetId, 0);
        if (currentPuppetIndex >= puppetFiles.length) currentPuppetIndex = 0;
    }


    @Override
    protected void onResume() {
        super.onResume();
        String helpText = this.getString(R.string.help_puppetmouth);
        HelpDialog helpDialog = new HelpDialog(this);
        helpDialog.setShownKey("f28prefs", "facepuppet_helpshown");
        helpDialog.show(helpText);
    }


    @Override
    protected void onStop() {
        //Save current puppet id
        SharedPreferences preferences = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saved here so that the next onCreate restores the same puppet.
        editor.putInt(prefKeyPuppetId, currentPuppetIndex);
        editor.apply();
        super.onStop();
    }


    @Override
    protected final void onFirstFrame(){
        super.onFirstFrame();

        // The first load waits for the first frame, by which time onCreate has already restored
        // the index.
        reloadPuppet();
    }


    /**
     * Relies on onCreate, the thumbnail ids and the swipe wrapping to keep currentPuppetIndex
     * within puppetFiles.
     */
    private String currentPuppetFile(){
        return puppetFiles[currentPuppetIndex];
    }

    /**
     * @param assetPath Path to Android asset
     * @param localPath Path to local storage
     */
    private void copyAssetToLocal(String assetPath, String localPath){
        //copy asset locally
        int copyStatus = AssetUtils.copyAsset(assetPath, localPath, this);
        // A nonzero status is only logged, and reloadPuppet goes on to read whatever is at the
        // local path.
        if(copyStatus != 0) {
            logger.logError(logTag, "CopyAssetToLocal:"+copyStatus);
        }
    }

    /**
     * @param pointsFilePath Path to the text points file
     * @return the points read from the file, or null on error
     */
    private static float[] loadPointsFile(String pointsFilePath){
        // 68 points with two coordinates each gives 136 floats, read one value per line.
        float[] pts = new float[68*2];

        BufferedReader reader = null;
        try{
            reader = new BufferedReader(
                    new FileReader(pointsFilePath)
            );

            for(int i=0; i<pts.length; i++) {
                // At end of file readLine returns null and parseFloat throws, so a file with fewer
                // than 136 lines, or any unparsable line, makes the method return null.
                pts[i] = Float.parseFloat(reader.readLine());
            }
        } catch(Exception ex){
            return null;
        } finally{
            if(reader!=null){
                // A failure to close is ignored because the result is already decided.
                try{ reader.close(); } catch(Exception ex3){}
            }
        }

        return pts;
    }


    public void buttonShowHideThumbs(View view){
        LinearLayout puppetThumbsLayout = (LinearLayout) findViewById(R.id.layout_puppetthumbs);
        // Any state other than VISIBLE, including INVISIBLE, switches the row to VISIBLE.
        if(puppetThumbsLayout.getVisibility()!= View.VISIBLE){
            puppetThumbsLayout.setVisibility(View.VISIBLE);
        } else{
            puppetThumbsLayout.setVisibility(View.GONE);
        }
    }

    public void buttonShowImageCredit(View view){
        // The credit file sits beside the current puppet image, with the .jpg extension swapped
        // for .ack.
        String creditAssetPath = currentPuppetFile().replace(puppetImageExt, creditFileExt);
        BufferedReader credit = null; String license=null;
        String title=null, author=null, link=null;
        boolean good=false;
        try{
            credit = new BufferedReader(
                    new InputStreamReader(this.getAssets().open(creditAssetPath), "UTF-8")
            );

            // The credit file is read as four lines in this order: license, author, title, link.
            license = credit.readLine();
            author = credit.readLine();
            title = credit.readLine();
            link = credit.readLine();
            credit.close();
            good=true;
        } catch(Exception ex){
            logger.logError(logTag, "AckFileError:"+creditAssetPath );
        }

        // If reading fails, the error is only logged and no dialog is shown.
        if(good){
            String message = "Title: "+title+"<br/>";
            message += "Author: "+author+"<br/>";
            message += "Link: <a href=\""+link+"\">"+link+"</a><br/>";
            // A case-insensitive "public domain" anywhere in the license line selects CC0; any
            // other text selects CC BY 2.0.
            if(license.toLowerCase().contains("public domain")) {
                message += "License: Creative Commons CC0";
            } else{
                message += "License: <a href=\"http://creativecommons.org/licenses/by/2.0/\">CC BY 2.0</a>";
            }

            // The HTML is turned into spans so the anchors can become clickable links.
            Spanned text = Html.fromHtml(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this
            );
            builder
                    .setCancelable(true)
                    .setTitle(R.string.dialog_photocredit_title)
                    .setMessage(text)
                    .setNegativeButton(R.string.dialog_photocredit_close, new DialogInterface.OnClickListener() {
                        // The listener is empty because an AlertDialog button already dismisses
                        // the dialog.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            //show the dialog
            AlertDialog dialog = builder.create();
            dialog.show();
            // The message TextView is looked up after show(), once the dialog's views exist.
            // LinkMovementMethod makes the anchors in the Spanned text respond to taps.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    final void reloadPuppet(){
        File puppetDir = FileUtil.getLocalDir(puppetDirName, this);
        puppetImagePath = new File(puppetDir, defaultPuppetImageName).getAbsolutePath();
        puppetPtsPath = new File(puppetDir, defaultPuppetPtsName).getAbsolutePath();
        // The image and points assets are copied out to local storage before decoding, because
        // both BitmapLoader.loadFile and FileReader read from file paths.
        copyAssetToLocal(currentPuppetFile(), puppetImagePath);
        copyAssetToLocal(currentPuppetFile().replace(puppetImageExt, puppetPtsExt), puppetPtsPath);

        //make bitmap
        Bitmap puppetBitmap = null;
        // The local image copy is decoded as ARGB_8888.
        BitmapResult bitmapResult = BitmapLoader.loadFile(puppetImagePath, -1, true, Bitmap.Config.ARGB_8888);
        if(bitmapResult.status != BitmapLoader.OK){
            logger.logError(logTag, "LoadPuppetBmpFail",bitmapResult.status);
        } else{
            puppetBitmap = bitmapResult.bitmap;
        }

        //load points
        float[] points = null;
        // The engine is given a new puppet only when both the bitmap and the points load;
        // otherwise jniSetPuppetAsset is not called.
        if(puppetBitmap != null) {
            points = loadPointsFile(puppetPtsPath);

            if (points != null) {
                int res = JNILib.jniSetPuppetAsset(puppetBitmap, points);
                JNILib.checkResult(logger, logTag, "jniSetPuppetAsset", res);
            }
        }
    }


    @Override
    protected final String getLogTag(){return logTag;}
    @Override
    protected final int getLayoutResId(){return layoutResId;}
    /**
     * Effect id 8 identifies the puppet effect to the base class.
     */
    @Override
    protected final int getEffectType(){return effectType;}
}
