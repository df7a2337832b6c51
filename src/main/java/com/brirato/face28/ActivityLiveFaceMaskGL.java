/*
 * Live GL mask screen for effect type 7 that lets the user pick a face mask from the .jpg images
 * in the masks asset folder. onCreate restores the last chosen index, lists the assets and builds
 * a row of tappable thumbnails, and swipes on the preview step through the list with wrap-around.
 * Choosing a mask copies its image and matching .pts asset to fixed local files and sends both
 * paths to the base activity. This happens only after onFirstFrame sets maskReady, which each
 * onResume clears. The index is saved in onStop, and a credit dialog reads the mask's .ack asset.
 */
package com.brirato.face28;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirato.common.FileUtil;
import com.brirato.common.DisplayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivityLiveFaceMaskGL extends ActivityLiveBaseGL
{
    final private String logTag = "ActivityLiveFaceMaskGL";
    final private int effectType = 7;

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
        return(R.layout.activity_live_facemaskgl);
    }

    final private String maskFolder = "masks";
    /**
     * Asset paths of the mask images; the image, .pts and .ack names used later all come from the
     * entry at selectedMask.
     */
    private String[] maskFiles = null;
    /**
     * Index into maskFiles shared by swipes, thumbnail taps and the credit button; restored from
     * and saved to preferences under maskIdKey.
     */
    int selectedMask = 0;

    final private String maskIdKey = "maskid";
    /**
     * False from each onResume until onFirstFrame, so a selection made earlier only changes
     * selectedMask and is sent later by onFirstFrame.
     */
    private boolean maskReady = false;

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
                // Swipes do nothing while there is no mask list or it is empty.
                if(maskFiles == null)
                    return;
                if(maskFiles.length <= 0)
                    return;
                // Right steps back and wraps from first to last: with 5 masks, 0 becomes -1 and
                // then 4.
                selectedMask--;
                if(selectedMask < 0)
                    selectedMask = maskFiles.length - 1;
                applySelectedMask();
            }

            @Override
            public void onSwipeLeft()
            {
                if(maskFiles == null)
                    return;
                if(maskFiles.length <= 0)
                    return;
                // Left steps forward and wraps: with 5 masks, 4 becomes 5 and then 0.
                selectedMask++;
                if(selectedMask >= maskFiles.length)
                    selectedMask = 0;
                applySelectedMask();
            }
        });

        SharedPreferences prf = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
        // The saved index can be out of range if the asset list shrinks; applySelectedMask resets it
        // to 0 in that case.
        selectedMask = prf.getInt(maskIdKey, 0);

        // Only assets ending in .jpg are listed; the .pts and .ack files are found later by
        // swapping that extension.
        maskFiles = com.brirato.common.AssetUtils.listAssets(maskFolder, ".jpg", this);

        int numMasks = maskFiles.length;
        // An empty list is reported, and the loop below then adds no thumbnails.
        if(numMasks <= 0)
            reportError(logTag, "NumMasks:"+numMasks);
        // Sizes are given in dp and converted to pixels: 72 dp square thumbnails with 4 dp side
        // margins and an 8 dp bottom margin.
        int thumbPixels = (int) com.brirato.common.DisplayUtils.dpToPx(72, getResources());
        int marginL = (int) com.brirato.common.DisplayUtils.dpToPx(4, getResources());
        int marginR = (int) com.brirato.common.DisplayUtils.dpToPx(4, getResources());
        int marginU = (int) com.brirato.common.DisplayUtils.dpToPx(0, getResources());
        int marginD = (int) com.brirato.common.DisplayUtils.dpToPx(8, getResources());
        LinearLayout llThumbs = (LinearLayout) findViewById(R.id.layout_maskthumbs);

        for(int count = 0; count < numMasks; count ++)
        {
            ImageView ivThumb = new ImageView(this);
            // The view id is the mask index, which the click handler reads back with getId to
            // select that mask.
            ivThumb.setId(count);
            LinearLayout.LayoutParams linLay = new LinearLayout.LayoutParams(thumbPixels, thumbPixels);
            linLay.setMargins(marginL, marginU, marginR, marginD);
            ivThumb.setLayoutParams(linLay);
            Bitmap thumbBmp = com.brirato.common.image.BitmapLoader.loadAsset(this, maskFiles[count], thumbPixels, thumbPixels, Bitmap.Config.RGB_565);
            ivThumb.setImageBitmap(thumbBmp);
            ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
            ivThumb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectedMask = v.getId();
                    applySelectedMask();
                }
            });
            llThumbs.addView(ivThumb);
        }
    }

    /*
    Show the swipe help toast the first time the live mask activity is resumed.
    */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume waits for a new first frame before mask files are sent again.
        maskReady = false;

        // Uses the fixed preferences file f28prefs, unlike the mask index, which uses
        // getPrefsName().
        SharedPreferences prf = getSharedPreferences("f28prefs", MODE_PRIVATE);
        if(!prf.getBoolean("facemask_helpshown", false))
        {
            // The same long toast is queued twice, so the hint stays up for two long durations in
            // a row.
            for(int count = 0; count < 2; count ++)
            {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.help_maskswipe), Toast.LENGTH_LONG);
                int xOffsetdp = 0;
                int yOffsetdp = 58;
                // Placed top-center, 58 dp below the top, converted to pixels.
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, xOffsetdp, (int) DisplayUtils.dpToPx(yOffsetdp, getResources()));
                toast.show();
            }
            // Do not show this message again
            SharedPreferences.Editor editor = getSharedPreferences("f28prefs", MODE_PRIVATE).edit();
            editor.putBoolean("facemask_helpshown", true);
            editor.apply();
        }
    }

    @Override
    protected void onStop()
    {
        // Saved on every stop so the next onCreate restores the same mask.
        SharedPreferences.Editor editor = getSharedPreferences(getPrefsName(), MODE_PRIVATE).edit();
        editor.putInt(maskIdKey, selectedMask);
        editor.apply();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame()
    {
        super.onFirstFrame();
        // The flag is set before applySelectedMask, whose first check would otherwise return at
        // once; this is how the saved or swiped choice reaches the base activity.
        maskReady = true;
        applySelectedMask();
    }

    final void applySelectedMask()
    {
        if(!maskReady)
            return;

        // An index at or past the end, such as a saved 6 when only 5 masks now exist, falls back
        // to the first mask.
        if(selectedMask >= maskFiles.length)
            selectedMask = 0;

        logEvent(logTag, "SelectedMask", maskFiles[selectedMask]);

        File tempMaskFolder = FileUtil.getLocalDir(maskFolder, this);
        // Every selection overwrites the same mask0.jpg and mask0.pts in the local masks folder,
        // so each call sends the same two paths with new contents.
        File tempMaskImage = new File(tempMaskFolder, "mask0.jpg");
        File tempMaskPts = new File(tempMaskFolder, "mask0.pts");

        String selectedMaskFile = maskFiles[selectedMask];
        // Copy new mask data to the temporary folder.
        int result1 = com.brirato.common.AssetUtils.copyAsset(selectedMaskFile, tempMaskImage.getAbsolutePath(), this);
        // A failed copy is reported, but the paths are still sent.
        if(result1 != 0)
            reportError(logTag, "CopyMaskImage:"+result1);

        // The points asset shares the image's name with .jpg replaced by .pts, so masks/cat.jpg
        // gives masks/cat.pts.
        int result2 = com.brirato.common.AssetUtils.copyAsset(selectedMaskFile.replace(".jpg", ".pts"), tempMaskPts.getAbsolutePath(), this);
        if(result2 != 0)
            reportError(logTag, "CopyMaskPts:"+result2);

        ArrayList<String> assets = new ArrayList<>();
        assets.add(tempMaskImage.getAbsolutePath());
        assets.add(tempMaskPts.getAbsolutePath());
        // The list holds the image path first, then the points path.
        sendAssetPaths(assets);
    }

    public void buttonHideThumbs(View v)
    {
        LinearLayout llThumbs = (LinearLayout) findViewById(R.id.layout_maskthumbs);
        if(llThumbs == null)
            return;
        // Toggles the thumbnail row between VISIBLE and GONE; GONE also frees its layout space.
        boolean isVisible = (llThumbs.getVisibility() == View.VISIBLE);
        if(!isVisible)
            llThumbs.setVisibility(View.VISIBLE);
        else
            llThumbs.setVisibility(View.GONE);
    }

    public void buttonShowImageCredit(View v)
    {
        // The credit comes from the .ack asset named after the current mask.
        String licFile = maskFiles[selectedMask];
        licFile = licFile.replace(".jpg", ".ack");

        boolean readOk = false;
        String imageLic = null;
        String authorName = null;
        String imageTitle = null;
        String artworkLink = null;
        InputStream ackIn = null;
        BufferedReader reader = null;
        try
        {
            ackIn = this.getAssets().open(licFile);
            reader = new BufferedReader(new InputStreamReader(ackIn, "UTF-8"));
            // Lines are read as UTF-8 in a fixed order: license, author, title, link; readLine
            // gives null for any line past the end.
            imageLic = reader.readLine();
            authorName = reader.readLine();
            imageTitle = reader.readLine();
            artworkLink = reader.readLine();
            reader.close();
            readOk = true;
        }
        catch (Exception e)
        {
            reportError(logTag, "AckFileError:"+licFile);
        }

        if(readOk)
        {
            String displayMsg = "Title: " + imageTitle + "<br/>";
            displayMsg = displayMsg + "Author: " + authorName + "<br/>";
            displayMsg = displayMsg + "Link: <a href=\""+artworkLink+"\">"+artworkLink+"</a><br/>";
            // A license line containing "public domain" in any letter case is shown as CC0; any
            // other line is shown as CC BY 2.0 with a link.
            if(imageLic.toLowerCase().contains("public domain"))
                displayMsg = displayMsg + "License: Creative Commons CC0";
            else
                displayMsg = displayMsg + "License: <a href=\"http://creativecommons.org/licenses/by/2.0/\">CC BY 2.0</a>";
            // Convert the html text to a spanable string.
            Spanned dlgSpan = Html.fromHtml(displayMsg);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.dialog_photocredit_title);
            builder.setMessage(dlgSpan);
            builder.setNegativeButton(R.string.dialog_photocredit_close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            AlertDialog creditDlg = builder.create();
            // The dialog must be shown before its message view is looked up below, since
            // AlertDialog creates its views when first shown.
            creditDlg.show();

            // Makes the links in the photo credit dialog clickable.
            ((TextView) creditDlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
