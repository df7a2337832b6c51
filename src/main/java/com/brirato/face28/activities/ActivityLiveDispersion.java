/*
 * Runs a native face "dispersion" effect through JNILib and lets the user set its mask, speed,
 * mode and direction. onCreate lists the mask image assets, restores the mask index, flight speed,
 * direction and mode from shared preferences, and wires the spinners and seek bar; onStop writes
 * these values back. On the first frame, on restoring defaults, and when the picker reports the
 * expected request code, loadMaskAndPoints copies the chosen mask image and its points file from
 * assets to fixed local files, decodes them and hands them to native code. Spinner and seek bar
 * changes stop and restart the effect so native code gets the new values before it starts again.
 */
package com.brirato.face28.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirato.common.AssetUtils;
import com.brirato.common.FileUtil;
import com.brirato.common.ImagePickerDialog;
import com.brirato.common.ImagePickerListener;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ActivityLiveDispersion extends ActivityLiveBaseGL
		implements AdapterView.OnItemSelectedListener, ImagePickerListener {
	private final String logTag = "ActivityLiveDispersion";
	private final int layoutId = R.layout.activity_live_dispersion;
	/**
	 * Mode ids are one-based, so a mode's position in modeValues is its id minus 1. The spinner
	 * positions and the saved preference index both rely on this. getValues returns a copy, so
	 * callers cannot change the table.
	 */
	public static final class DispersionModes {
		public static final int modeOne = 1, modeTwo = 2, modeThree = 3;
		private static final int[] modeValues = new int[] {modeOne, modeTwo, modeThree};
		public static int[] getValues() { return modeValues.clone(); }
	}
	/**
	 * Direction ids follow the same rule: five one-based ids, each at array position id minus 1.
	 */
	public static final class DispersionDirections {
		public static final int directionOne = 1, directionTwo = 2, directionThree = 3, directionFour = 4, directionFive = 5;
		private static final int[] directionValues = new int[] {directionOne, directionTwo, directionThree, directionFour, directionFive};
		public static int[] getValues() { return directionValues.clone(); }
	}
	/**
	 * Holds the current choices. mode and direction are one-based ids, maskId is an index into
	 * maskAssets, and flightSpeed lies in 0..1 when the seek bar sets it.
	 */
	public final class DispersionSettings {
		int maskId, mode, direction;
		float flightSpeed;
	}
	DispersionSettings settings = new DispersionSettings();
	private final int defaultDirection = DispersionDirections.directionOne;
	private final int defaultMode = DispersionModes.modeOne;
	private final float defaultFlightSpeed = 0.85f;
	/**
	 * This is an index into maskAssets, not a mode-style id. If only one mask exists,
	 * currentMaskPath turns index 1 into 0.
	 */
	private final int defaultMaskId = 1;

	private final String assetDirName = "dispersion";
	private final String maskAssetDir = "masks";
	private final String imageExt = ".jpg";
	private final String pointsExt = ".pts";
	private final String ackExt = ".ack";
	/**
	 * Every mask is copied to these same two local names, so each load overwrites the previous
	 * copy.
	 */
	private final String defaultMaskImage = "dismask0" + imageExt;
	private final String defaultMaskPoints = "dismask0" + pointsExt;
	private String maskImagePath;
	private String maskPointsPath;
	private String[] maskAssets = null;

	private final String prefMaskIdKey = "dispmaskid";
	private final String prefFlightSpeedKey = "dispFlightSpeed";
	private final String prefDirectionKey = "dispDirection";
	private final String prefModeKey = "dispMode";


	private boolean running = false;
	/**
	 * onImagePicked applies a pick only when the callback echoes this code.
	 */
	private final int pickRequestCode = 4000;
	private ImagePickerDialog imagePicker = null;

	@Override
	protected final void onFirstFrame() {
		super.onFirstFrame();
		loadMaskAndPoints();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maskAssets = AssetUtils.listAssets(maskAssetDir, imageExt, this);
		// An empty or null asset list is only logged here.
		if(maskAssets==null || maskAssets.length <= 0) logger.logError(logTag, "NoMaskAssets");
		SharedPreferences sp = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		settings.maskId = sp.getInt(prefMaskIdKey, defaultMaskId);
		settings.flightSpeed = sp.getFloat(prefFlightSpeedKey, defaultFlightSpeed);
		// Direction and mode are stored as zero-based positions and mapped back through getValues.
		// For example, a stored 2 gives directionThree.
		int idx = sp.getInt(prefDirectionKey, defaultDirection - 1);
		settings.direction = DispersionDirections.getValues()[idx];
		idx = sp.getInt(prefModeKey, defaultMode - 1);
		settings.mode = DispersionModes.getValues()[idx];
		// This must come after the preferences are read, because the widgets are initialised from
		// settings.
		setupSpinnersAndSeekBar();
	}

	@Override
	protected final String getLogTag() { return logTag; }
	@Override
	protected final int getLayoutResId() { return layoutId; }
	@Override
	protected final int getEffectType() { return 12; }


	@Override
	protected void onPause() {
		stopDispersion();
		// The picker is dismissed and cleared, so buttonMasksOnClick builds a fresh one after the
		// activity resumes.
		if(imagePicker!=null) {
			imagePicker.dismissAllowingStateLoss();
			ImagePickerDialog.reset();
			imagePicker = null;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		SharedPreferences sp = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putInt(prefMaskIdKey, settings.maskId);
		ed.putFloat(prefFlightSpeedKey, settings.flightSpeed);
		// Direction and mode are saved as id minus 1, which matches the zero-based defaults that
		// onCreate reads.
		ed.putInt(prefDirectionKey, settings.direction - 1);
		ed.putInt(prefModeKey, settings.mode - 1);
		ed.apply();
		super.onStop();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	private String currentMaskPath() {
		// An out-of-range maskId, for example one saved when more masks existed, falls back to 0.
		// The fallback is written into settings, so onStop persists it.
		if(settings.maskId>=maskAssets.length) settings.maskId = 0;
		return maskAssets[settings.maskId];
	}

	private void copyAssetToLocal(String assetrelpath, String outputpath) {
		int res = AssetUtils.copyAsset(assetrelpath, outputpath, this);
		if(res != 0) logger.logError(logTag, "CopyAssetToLocal:" + res);
	}

	/**
	 * Reads exactly 136 floats, one per line, and ignores any extra lines. It returns null if the
	 * file cannot be opened, has too few lines, or holds a line that is not a number. A missing
	 * line makes readLine return null, and parseFloat then throws.
	 */
	private static float[] readPointsFile(String pointspath) {
		float[] points = new float[136];
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pointspath));
			String line;
			for (int i=0; i<136; i++) {
				line = br.readLine();
				points[i] = Float.parseFloat(line);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (br != null) {
				try { br.close(); } catch (Exception e2) { }
			}
		}
		return points;
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonCloseSettingsOnClick(View v) {
		stopDispersion();
		setSettingsPanelVisibility(View.GONE);
		setButtonPanelVisibility(View.VISIBLE);
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonSettingsOnClick(View v) {
		// Opening settings is ignored until the base class reports detected faces.
		if(!facesDetected) return;
		stopDispersion();
		setSettingsPanelVisibility(View.VISIBLE);
		setButtonPanelVisibility(View.GONE);
	}

	private void setSettingsPanelVisibility(int visibility) {
		LinearLayout sp = (LinearLayout)findViewById(R.id.layout_settings_panel);
		if(sp != null) sp.setVisibility(visibility);
	}

	private void setButtonPanelVisibility(int visibility) {
		LinearLayout bp = (LinearLayout)findViewById(R.id.layout_button_panel);
		if(bp != null) bp.setVisibility(visibility);
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonStartStopOnClick(View v) {
		if(!facesDetected) return;
		// The same button both starts and stops the effect. Its label reads "start" while stopped
		// and "reset" while running.
		if(running) stopDispersion();
		else startDispersion();
	}

	/**
	 * Settings changes go through here. This always leaves the effect running, even if it was
	 * stopped before.
	 */
	final void restartDispersion() {
		stopDispersion();
		startDispersion();
	}

	private void stopDispersion() {
		// The native stop is issued every time, whether or not the effect was running.
		int res = JNILib.jniStopDispersion();
		JNILib.checkResult(logger, logTag, "jniStopDispersion", res);
		TextView startStopText = (TextView)findViewById(R.id.textViewStartStop);
		if(startStopText != null) startStopText.setText(R.string.start);
		RelativeLayout settingsButton = (RelativeLayout)findViewById(R.id.buttonSettings);
		if(settingsButton != null) settingsButton.setVisibility(View.VISIBLE);
		running = false;
	}

	private void startDispersion() {
		int res;
		// Speed, mode and direction must be pushed before jniStartDispersion. Each result goes to
		// checkResult, and the sequence continues regardless.
		res = JNILib.jniSetDispersionFlightSpeed(settings.flightSpeed);
		JNILib.checkResult(logger, logTag, "jniSetDispersionFlightSpeed", res);
		res = JNILib.jniSetDispersionMode(settings.mode - 1); // UI enums are one based, JNI interface zero based
		JNILib.checkResult(logger, logTag, "jniSetDispersionMode", res);
		res = JNILib.jniSetDispersionDirection(settings.direction - 1);
		JNILib.checkResult(logger, logTag, "jniSetDispersionDirection", res);
		res = JNILib.jniStartDispersion();
		JNILib.checkResult(logger, logTag, "jniStartDispersion", res);
		TextView startStopText = (TextView)findViewById(R.id.textViewStartStop);
		if(startStopText != null) startStopText.setText(R.string.reset);
		RelativeLayout settingsButton = (RelativeLayout)findViewById(R.id.buttonSettings);
		// The settings button is hidden while running, so the settings panel can only be reopened
		// after a stop.
		if(settingsButton != null) settingsButton.setVisibility(View.GONE);
		running = true;
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonDefaultSettingsOnClick(View v) {
		settings.direction = defaultDirection;
		settings.mode = defaultMode;
		settings.flightSpeed = defaultFlightSpeed;
		settings.maskId = defaultMaskId;
		// The mask is reloaded and the widgets are reset to the defaults, but the effect itself is
		// not restarted here.
		loadMaskAndPoints();
		setupSpinnersAndSeekBar();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Spinner spinner = (Spinner) parent;
		if(spinner.getId() == R.id.spinner_dispersion_mode) {
			// The spinner position maps to a one-based id. For example, position 1 gives modeTwo.
			settings.mode = DispersionModes.getValues()[position];
		} else if(spinner.getId() == R.id.spinner_dispersion_direction) {
			settings.direction = DispersionDirections.getValues()[position];
		}
		restartDispersion();
	}

	@Override
	public final void onImagePicked(int cardid, int requestCode) {
		if(requestCode == pickRequestCode) {
			// cardid is used directly as the mask index. currentMaskPath replaces an out-of-range
			// value with 0.
			settings.maskId = cardid;
			loadMaskAndPoints();
			restartDispersion();
		}
		// The picker is dismissed for any request code. The instance is kept, so the next tap
		// reuses it.
		if(imagePicker!=null) imagePicker.dismissAllowingStateLoss();
	}

	private void loadMaskAndPoints() {
		File localdir = FileUtil.getLocalDir(assetDirName, this);
		maskImagePath = new File(localdir, defaultMaskImage).getAbsolutePath();
		maskPointsPath = new File(localdir, defaultMaskPoints).getAbsolutePath();
		// The points asset path comes from swapping the image extension. For example,
		// "masks/a.jpg" becomes "masks/a.pts". A failed copy is only logged, and loading continues
		// with whatever file sits at the local path.
		copyAssetToLocal(currentMaskPath(), maskImagePath);
		copyAssetToLocal(currentMaskPath().replace(imageExt, pointsExt), maskPointsPath);
		Bitmap mask;
		BitmapResult maskbmpres = BitmapLoader.loadFile(maskImagePath, -1, true, Bitmap.Config.ARGB_8888);
		if(maskbmpres.status != BitmapLoader.OK) {
			logger.logError(logTag, "LoadMaskBmpFail", maskbmpres.status);
			mask = null;
		} else {
			mask = maskbmpres.bitmap;
		}
		// Native code receives the mask only when the bitmap decodes and all 136 points parse.
		// Otherwise no native call is made.
		if(mask != null) {
			float[] points = readPointsFile(maskPointsPath);
			if (points != null) {
				int res = JNILib.jniSetFaceDispersionMaskAsset(mask, points);
				JNILib.checkResult(logger, logTag, "jniSetFaceDispersionMaskAsset", res);
			}
		}
	}

	private void setupSpinnersAndSeekBar() {
		SeekBar flightSpeedBar = (SeekBar)findViewById(R.id.seekbar_flightspeed);
		flightSpeedBar.setMax(100);
		// Maps speed 0..1 onto progress 0..100, truncating. The default 0.85 gives 85.
		flightSpeedBar.setProgress((int)((settings.flightSpeed - 0.0f) / (1.0f - 0.0f) * 100.0f));
		flightSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress maps back to speed, so 42 gives 0.42. The value is only stored here;
				// the restart waits for onStopTrackingTouch so dragging does not restart the
				// effect on every step.
				float sp = progress / 100.0f;
				sp = 0.0f + sp * (1.0f - 0.0f);
				settings.flightSpeed = sp;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// disregard
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				restartDispersion();
			}
		});
		Spinner spMode = (Spinner)findViewById(R.id.spinner_dispersion_mode);
		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_disperse_modes, android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spMode.setAdapter(modeAdapter);
		// The spinner position is the id minus 1. Passing false for animate sets it without
		// animation.
		spMode.setSelection(settings.mode - 1, false);
		spMode.setOnItemSelectedListener(this);
		Spinner spDir = (Spinner)findViewById(R.id.spinner_dispersion_direction);
		ArrayAdapter<CharSequence> dirAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_disperse_direction, android.R.layout.simple_spinner_item);
		dirAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spDir.setAdapter(dirAdapter);
		spDir.setSelection(settings.direction - 1, false);
		spDir.setOnItemSelectedListener(this);
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonMasksOnClick(View v) {
		// The dialog is created lazily on first use and reused afterwards. The isAdded check keeps
		// repeated taps from adding the same fragment twice.
		if(imagePicker==null) imagePicker = ImagePickerDialog.newInstance(this, maskAssets, getString(R.string.dialog_title_imagepicker));
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if(!imagePicker.isAdded()) {
			ft.add(imagePicker, "fragment_sampleimpick");
			ft.commitAllowingStateLoss();
		}
	}
}
