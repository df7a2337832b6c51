/*
 * Runs the live fat booth effect: one fatness value from 0.2 to 1.2 is set by a seek bar, kept in
 * shared preferences and sent to native code. onFirstFrame sends the fatness, then copies the
 * single .bin model asset under "fatbooth" to "model.bin" in a local "fatmodel" directory and
 * passes that file path to native code. applyFatness does nothing until nativeReady is set, so the
 * value is sent again on the first frame.
 */
package com.brirato.face28.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

import com.brirato.common.AssetUtils;
import com.brirato.common.FileUtil;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.File;

public class ActivityLiveFatBooth extends ActivityLiveBaseGL
{
    private final String logTag = "ActivityLiveFatBooth";
    @Override
    protected final String getLogTag()
    {
        return this.logTag;
    }

    private final int effectType = 9;
    @Override
    protected final int getEffectType()
    {
        return this.effectType;
    }

    private final int layoutRes = R.layout.activity_live_fatbooth;
    @Override
    protected final int getLayoutResId()
    {
        return this.layoutRes;
    }

    private final String modelAssetPrefix = "fatbooth";

    private final float minFatness = 0.2f;
    private final float maxFatness = 1.2f;
    private final float defaultFatness = 0.7f;
    /**
     * Current fatness; when set from the seek bar it stays within minFatness..maxFatness.
     */
    float fatness = defaultFatness;

    private final String fatnessPrefKey = "fatness";
    boolean fatnessChanged = false;

    private final int seekMax = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load settings
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        this.fatness = prefs.getFloat(this.fatnessPrefKey, this.defaultFatness);

        // reset change flags
        this.fatnessChanged = false;

        // reset fatness according to seekbar
        SeekBar seekbarFatness = (SeekBar) findViewById(R.id.seekbar_radius);
        seekbarFatness.setMax(this.seekMax);
        // Fatness to progress: (0.7 - 0.2) / (1.2 - 0.2) = 0.5, about progress 50, with the cast
        // truncating any fraction.
        float norm = (this.fatness - this.minFatness) / (this.maxFatness - this.minFatness);
        int prog = (int) (norm * (float) this.seekMax);
        seekbarFatness.setProgress(prog);
        seekbarFatness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                ActivityLiveFatBooth.this.fatnessChanged = true;
                // Progress 0 gives 0.2, 100 gives 1.2, and 50 gives 0.7.
                float norm = (float) progress / (float) ActivityLiveFatBooth.this.seekMax;
                ActivityLiveFatBooth.this.fatness =
                        ActivityLiveFatBooth.this.minFatness + norm * (ActivityLiveFatBooth.this.maxFatness - ActivityLiveFatBooth.this.minFatness);
                applyFatness();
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
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // The fatness is written before super.onStop; apply() commits it asynchronously.
        SharedPreferences.Editor editor =
                getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
        // save settings for this activity
        editor.putFloat(this.fatnessPrefKey, this.fatness);
        editor.apply();

        super.onStop();
    }

    @Override
    protected final void onFirstFrame()
    {
        super.onFirstFrame();
        // The fatness is sent before the model setup, so it still reaches native code when the
        // model step returns early.
        applyFatness();

        // copy model file out to 'fatmodel' directory
        String[] modelAssets = AssetUtils.listAssets(this.modelAssetPrefix, ".bin", this);
        int numModels = modelAssets.length;
        // Anything other than exactly one .bin asset is logged, and the method returns without
        // setting a model.
        if (numModels != 1)
        {
            String err = "NumModels:" + numModels;
            this.logger.logError(this.logTag, err);
            return;
        }
        File dirFatModel = FileUtil.getLocalDir("fatmodel", this);
        File fileFatModel = new File(dirFatModel, "model.bin");
        // A nonzero copy result is logged, and the path is still passed to native code below.
        int result = AssetUtils.copyAsset(modelAssets[0], fileFatModel.getAbsolutePath(), this);
        if (result != 0)
        {
            String err = "CopyModelImage:" + result;
            this.logger.logError(this.logTag, err);
        }

        // pass the model file to native code
        result = JNILib.jniFatBoothSetModel(fileFatModel.getAbsolutePath());
        JNILib.checkResult(this.logger, this.logTag, "jniFatBoothSetModel", result);
    }

    /**
     * Sends the current fatness to native code; it returns early before nativeReady, and
     * onFirstFrame sends the value then.
     */
    final void applyFatness()
    {
        if (!this.nativeReady)
            return;
        int result = JNILib.jniFatBoothFatness(this.fatness);
        JNILib.checkResult(this.logger, this.logTag, "jniFatBoothFatness", result);
    }
}
