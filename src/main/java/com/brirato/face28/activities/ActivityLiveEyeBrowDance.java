/*
 * Supplies ActivityLiveBaseGL with a fixed log tag, effect number 14 and layout resource through
 * three overridden hooks.
 */
package com.brirato.face28.activities;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.R;

public class ActivityLiveEyeBrowDance extends ActivityLiveBaseGL {
    private final String tag = "ActivityLiveEyeBrowDance";
    @Override
    protected final String getLogTag() {
        return tag;
    }

    private final int effectId = 14;
    @Override
    protected final int getEffectType() {
        // Marked final, so subclasses cannot swap the effect number.
        return effectId;
    }

    private final int layoutId = R.layout.activity_live_eyebrowdance;
    @Override
    protected final int getLayoutResId() {
        return layoutId;
    }
}
