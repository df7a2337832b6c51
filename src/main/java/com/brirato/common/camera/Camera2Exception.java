package com.brirato.common.camera;

import com.google.android.gms.internal.ads.df1;

public class Camera2Exception extends Exception {
    public Camera2Exception(String msg) {
        super(msg);
    }

    /**
     * Wraps a numeric error code delivered to a camera state callback.
     */
    public Camera2Exception(int error) {
        super(df1.g("stateCallBack error:", error));
    }
}
