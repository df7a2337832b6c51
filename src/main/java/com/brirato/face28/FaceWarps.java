package com.brirato.face28;

import com.brirato.common.AssetUtils;

/**
 * The catalogue of warp effects: the app's warps/*.jpg assets, in name order. Each image is both
 * a warp's thumbnail and the asset the engine warps with.
 */
public final class FaceWarps {

    private static String[] warps;

    private FaceWarps() {}

    /**
     * The assets are listed on the first call only and the result is kept; synchronized so that
     * two first calls list them once.
     */
    private static synchronized String[] warps() {
        if (warps == null)
            warps = AssetUtils.listAssets("warps", ".jpg", Face28App.getInstance());
        return warps;
    }

    public static int getWarpCount() {
        return warps().length;
    }

    public static String[] getThumbAssets() {
        // A copy, so a caller cannot reorder the kept list that getWarpAsset indexes.
        return warps().clone();
    }

    public static String getWarpAsset(int index) {
        return warps()[index];
    }
}
