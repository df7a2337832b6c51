/*
 * Supplies ActivityLiveBaseGL with a fixed log tag, effect number 15 and face projection layout
 * via three overridden hooks.
 */
package com.brirato.face28.activities;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.R;

public class ActivityLiveFaceProjection extends ActivityLiveBaseGL {
    private final String tag = "ActivityLiveFaceProjection";
    @Override
    protected final String getLogTag() {
        return tag;
    }

    private final int effectId = 15;
    @Override
    protected final int getEffectType() {
        return effectId;
    }

    private final int layoutId = R.layout.activity_live_faceprojection;
    /**
     * Final getters, so subclasses cannot substitute another layout, tag or effect number.
     */
    @Override
    protected final int getLayoutResId() {
        return layoutId;
    }
}
