/*
 * Live filter screen that only provides the base class its log tag, layout and effect type; every
 * lifecycle override here simply forwards to ActivityLiveBaseGL.
 */
package com.brirato.face28.activities;

import android.os.Bundle;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.R;

/**
 * Live filter screen with no extra state. All behaviour comes from ActivityLiveBaseGL and the
 * layout.
 */
public class ActivityLiveFilters extends ActivityLiveBaseGL
{
	private final String logTag = "ActivityLiveFilters";
	/**
	 * Returned by getEffectType. Each live screen passes its own value, such as 16 for face warp
	 * and 17 for scene blend.
	 */
	private final int effectType = 18;
	private final int layoutId = R.layout.activity_live_filters;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected final String getLogTag()
	{
		return logTag;
	}

	@Override
	protected final int getLayoutResId()
	{
		return layoutId;
	}

	@Override
	protected final int getEffectType()
	{
		return effectType;
	}

	@Override
	public final void onFirstFrame()
	{
		super.onFirstFrame();
	}
}
