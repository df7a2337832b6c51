package com.brirato.common.image;

import android.graphics.Bitmap;

/** A loaded bitmap and the loader's status: 1000 is success. */
public class BitmapResult {
    /**
     * OK or one of BitmapLoader's ERR_ values. bitmap is null whenever status is not OK.
     */
    public int status;
    public Bitmap bitmap;

    BitmapResult(int status, Bitmap bitmap) {
        this.status = status;
        this.bitmap = bitmap;
    }
}
