/*
 * A camera preview effect that lets the user pick one puppet image from the "puppets" assets,
 * either by swiping on the preview or by tapping a strip of thumbnails. The chosen position is
 * kept in puppetIndex, which is read from preferences in onCreate and written back in onStop.
 * applySelectedPuppet copies the chosen .jpg and its matching .pts asset to fixed file names in a
 * local folder and passes both paths to the base class through sendAssetPaths. It does nothing
 * until onFirstFrame has set ready. A credit dialog reads the matching .ack asset for the current
 * puppet.
 */
package com.brirato.face28;

import android.app.AlertDialog;
import android.content.Context;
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

import com.brirato.common.AssetUtils;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.DisplayUtils;
import com.brirato.common.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivityLiveFacePuppetGL extends ActivityLiveBaseGL {

    private final String logTag = "ActivityLiveFacePuppetGL";
    private final String ASSET_DIR = "puppets";
    /**
     * Asset paths of the .jpg puppets, filled in onCreate. The order of this array defines the
     * indices used by puppetIndex and by the thumbnail view ids.
     */
    private String[] puppetFiles = null;
    /**
     * Index into puppetFiles. Swipes and thumbnail taps change it, and it is persisted between
     * sessions under PREF_KEY_PUPPET_ID.
     */
    int puppetIndex = 0;
    private final String PREF_KEY_PUPPET_ID = "puppetid";
    /**
     * Stays false until the first frame arrives, so applySelectedPuppet does nothing before the
     * renderer can take asset paths.
     */
    private boolean ready = false;
    private final int effectType = 9;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_live_facepuppetgl;
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    /**
     * The effect type passed to the base class is 9 here.
     */
    @Override
    protected final int getEffectType() {
        return effectType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        centerCrop = true;

        SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        sv.setOnTouchListener(new FaceTouchListener(this){
            @Override
            public final void onSwipeLeft() {
                // Swiping left moves to the next puppet and wraps from the last back to the first.
                // For example, with 5 puppets, index 4 becomes 0.
                if (puppetFiles == null || puppetFiles.length <= 0) return;
                puppetIndex += 1;
                if (puppetIndex >= puppetFiles.length) puppetIndex = 0;
                applySelectedPuppet();
            }
            @Override
            public final void onSwipeRight() {
                if (puppetFiles == null || puppetFiles.length <= 0) return;
                // Swiping right moves to the previous puppet and wraps from the first to the last.
                // With 5 puppets, index 0 becomes 4.
                puppetIndex -= 1;
                if (puppetIndex < 0) puppetIndex = puppetFiles.length - 1;
                applySelectedPuppet();
            }
        });

        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // The saved index may be out of range if the asset list has shrunk; applySelectedPuppet resets
        // it to 0 in that case.
        puppetIndex = prefs.getInt(PREF_KEY_PUPPET_ID, 0);

        // Each .jpg is expected to have a .pts and a .ack asset beside it with the same base name,
        // because applySelectedPuppet and buttonShowImageCredit derive those paths by replacing
        // ".jpg". An empty list is reported, but onCreate continues and leaves the strip empty.
        puppetFiles = AssetUtils.listAssets(ASSET_DIR, ".jpg", this);
        int numPuppets = puppetFiles.length;
        if (numPuppets <= 0)
            reportError(logTag, "NumPuppets:" + numPuppets);
        // Thumbnails are 72dp squares with 4dp side margins and an 8dp bottom margin.
        int thumbSize = (int)
                DisplayUtils.dpToPx(72.0f, getResources());
        int mgnLR = (int) DisplayUtils.dpToPx(4.0f, getResources());
        int mgnTop = (int) DisplayUtils.dpToPx(0.0f, getResources());
        int mgnBottom = (int) DisplayUtils.dpToPx(8.0f, getResources());
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_puppetthumbs);
        for (int i = 0; i < numPuppets; i++) {
            ImageView imgview = new ImageView(this);
            // The view id is the puppet's index, so the click listener can recover the index with
            // getId.
            imgview.setId(i);
            LinearLayout.LayoutParams params0 = new
                    LinearLayout.LayoutParams
                    (thumbSize, thumbSize);
            params0.setMargins(mgnLR, mgnTop,
                    mgnLR, mgnBottom);
            imgview.setLayoutParams(params0);
            Bitmap thumb = BitmapLoader.loadAsset(this, puppetFiles[i],
                    thumbSize, thumbSize, Bitmap.Config.RGB_565);
            imgview.setImageBitmap(thumb);
            imgview.setScaleType(ImageView.ScaleType.FIT_XY);
            imgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    puppetIndex = view.getId();
                    applySelectedPuppet();
                }
            });
            layout.addView(imgview);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting ready means that selections made before the next onFirstFrame call are not
        // sent. onFirstFrame then applies the current puppet again.
        ready = false;
        SharedPreferences prefs = getSharedPreferences("f28prefs", Context.MODE_PRIVATE);
        // The swipe hint appears only while facepuppet_helpshown is false. Setting the flag right
        // afterwards limits the hint to a single resume.
        boolean hlpGesture = prefs.getBoolean("facepuppet_helpshown", false);
        if (hlpGesture == false) {
            for (int i = 0; i < 2; i++){
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.help_puppetswipe), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0,
                        (int)(DisplayUtils.dpToPx(58.0f , getResources())));
                toast.show();
            }
            SharedPreferences.Editor edit = getSharedPreferences("f28prefs",
                    Context.MODE_PRIVATE).edit();
            edit.putBoolean("facepuppet_helpshown", true);
            edit.apply();
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences.Editor edit = getSharedPreferences(getPrefsName(),
                Context.MODE_PRIVATE).edit();
        // Saved before super.onStop. onCreate restores it, and applySelectedPuppet corrects it if
        // it has fallen out of range.
        edit.putInt(PREF_KEY_PUPPET_ID, puppetIndex);
        edit.apply();
        super.onStop();
    }

    @Override
    protected final void onFirstFrame(){
        super.onFirstFrame();
        // ready must be set before the call, otherwise applySelectedPuppet would return at once.
        ready = true;
        applySelectedPuppet();
    }

    // Copies the selected puppet image and points to the output folder and passes their paths on
    final void applySelectedPuppet(){
        if (ready == false) return;
        // A saved index beyond the current list falls back to the first puppet. For example, a
        // stored 7 with 5 files becomes 0.
        if (puppetIndex >= puppetFiles.length) puppetIndex = 0;

        logEvent(logTag, "SelectedPuppet", puppetFiles[puppetIndex]);

        File dirOut = FileUtil.getLocalDir(ASSET_DIR, this);
        // Every selection overwrites the same two files, puppet0.jpg and puppet0.pts, so only one
        // puppet is ever on disk.
        File dstPuppet = new File(dirOut, "puppet0.jpg");
        File dstPuppetPts = new File(dirOut, "puppet0.pts");
        int errCode;
        String src = puppetFiles[puppetIndex];
        errCode = AssetUtils.copyAsset(src, dstPuppet.getAbsolutePath(), this);
        // A failed copy is reported, but the paths are still sent.
        if (errCode != 0) reportError(logTag, "CopyPuppetImage:" + errCode);
        // For example, "puppets/a.jpg" becomes "puppets/a.pts".
        src = src.replace(".jpg", ".pts");
        errCode = AssetUtils.copyAsset(src, dstPuppetPts.getAbsolutePath(), this);
        if (errCode != 0) reportError(logTag, "CopyPuppetPts:" + errCode);

        // The image path goes first and the points path second.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(dstPuppet.getAbsolutePath());
        paths.add(dstPuppetPts.getAbsolutePath());
        sendAssetPaths(paths);
    }

    public void buttonHideThumbs(View v) {
        LinearLayout puppetThumbsLayout = (LinearLayout)
                findViewById(R.id.layout_puppetthumbs);
        if (puppetThumbsLayout == null) return;
        // Any state other than VISIBLE, such as GONE or INVISIBLE, becomes VISIBLE. VISIBLE
        // becomes GONE.
        boolean hidden = puppetThumbsLayout.getVisibility() != View.VISIBLE;
        if (hidden)
            puppetThumbsLayout.setVisibility(View.VISIBLE);
        else
            puppetThumbsLayout.setVisibility(View.GONE);
    }

    public void buttonShowImageCredit(View v) {
        String url = null;
        String author = null;
        String title = null;
        String license = null;
        boolean done = false;

        {
            // The .ack asset is read as four lines in this order: license, author, title, link.
            String ackFile = puppetFiles[puppetIndex].replace(".jpg", ".ack");
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(ackFile), "UTF-8"));
                license = reader.readLine();
                author = reader.readLine();
                title = reader.readLine();
                url = reader.readLine();
                reader.close();
                done = true;
            }
            catch (Exception ex) {
                reportError(logTag, "AckFileError:" + ackFile);
            }
        }

        // If the file cannot be opened or read, the error is reported and no dialog is shown.
        if (!done) return;

        String msg = "Title: " + title + "<br/>";
        msg += "Author: " + author + "<br/>";
        msg += "Link: <a href=\"" + url + "\">" + url + "</a><br/>";
        // A license line that contains "public domain" in any letter case is shown as CC0. Any
        // other text is shown as a CC BY 2.0 link.
        if (license.toLowerCase().contains("public domain"))
            msg += "License: Creative Commons CC0";
        else
            msg += "License: <a href=\"" +
                    "http://creativecommons.org/licenses/by/2.0/" + "\">CC BY 2.0</a>";
        // Html.fromHtml turns the br and anchor tags into line breaks and link spans.
        Spanned message = Html.fromHtml(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.dialog_photocredit_title);
        builder.setMessage(message);
        // The listener is empty because pressing an AlertDialog button already dismisses the
        // dialog.
        builder.setNegativeButton(R.string.dialog_photocredit_close,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                    }
                }
        );

        AlertDialog alert = builder.create();
        // The message TextView is looked up only after show(), since the dialog's views exist from
        // that point. Its LinkMovementMethod makes the link spans respond to taps.
        alert.show();
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod
                (LinkMovementMethod.getInstance());
    }

}
