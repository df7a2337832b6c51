package com.brirato.face28;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The camera permission (with the microphone's, which the recordings need): whether both are held, asking for them, and reading the answer. */
public class PermissionHelper {

    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * True only when the camera and the microphone are both granted.
     */
    public static boolean hasCameraPermission(Activity activity) {
        for (String permission : CAMERA_PERMISSIONS)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        // Both are asked for at once; the answer comes back to the activity's
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
    }

    /** An empty answer (the request was cancelled) is not a grant. */
    public static boolean permissionGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0)
            return false;
        // A single denial fails the whole request.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
