/*
 * Checked exception with a given message, or "stateCallBack error:" followed by an int code.
 */
package com.brirato.common.camera;

public class Camera2Exception extends Exception {
    public Camera2Exception(String msg) {
        super(msg);
    }

    public Camera2Exception(int error) {
        super("stateCallBack error:" + error);
    }
}
