/*
 * Supplies the chin-face layout, log tag and effect type 2 to the shared ActivityLiveBaseGL live
 * screen, which reads them through the overridden getters.
 */
package com.brirato.face28.activities;

import android.os.Bundle;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.R;

/**
 * Chin-face live effect: effect type 2, with center crop switched on.
 */
public class ActivityLiveChinFace extends ActivityLiveBaseGL
{
	private final String logTag;
	private final int effectType;
	private final int layoutId;

	public ActivityLiveChinFace()
	{
		logTag = "ActivityLiveChinFace";
		effectType = 2;
		layoutId = R.layout.activity_live_chinface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate returns, so anything the base class's onCreate does sees
		// the field's earlier value.
		centerCrop = true;
	}

	// UI Related -----------------------------------------------------------------------
	@Override
	protected final String getLogTag()
	{
		return logTag;
	}

	@Override
	protected final int getLayoutResId() { return layoutId; }

	@Override
	protected final int getEffectType()
	{
		return effectType;
	}
}
