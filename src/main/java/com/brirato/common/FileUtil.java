package com.brirato.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's folders and file copies. */
public class FileUtil {

    /**
     * The copy methods return 0 on success and one of these otherwise.
     */
    public static final int ERR_NO_SOURCE = 1;
    public static final int ERR_NO_DESTINATION = 2;
    public static final int ERR_COPY = 3;

    /** A folder of that name in the app's private storage, made if missing; null if it can't be. */
    public static File getLocalDir(String name, Context context) {
        File dir = new File(context.getFilesDir(), name);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return dir;
    }

    /** A new, not yet existing .jpg file in the public pictures folder of the app. */
    public static File createImageFile(Context context, String appName) {
        // Null when the folder can't be made. The context is not used.
        return createPublicFile(Environment.DIRECTORY_PICTURES, appName, ".jpg");
    }

    /** A new, not yet existing .mp4 file in the public movies folder of the app. */
    public static File createVideoFile(Context context, String appName) {
        return createPublicFile(Environment.DIRECTORY_MOVIES, appName, ".mp4");
    }

    private static File createPublicFile(String type, String appName, String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), appName);
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        // The stamp has second precision. Locale.US keeps its digits ASCII whatever the device
        // locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, appName + "_" + stamp + ext);
        // Files made in the same second get _1, _2 and so on, for example name_<stamp>_1.jpg.
        for (int i = 1; file.exists(); i++)
            file = new File(dir, appName + "_" + stamp + "_" + i + ext);
        return file;
    }

    /** Copies src to dst: 0, or ERR_NO_SOURCE, ERR_NO_DESTINATION, ERR_COPY. */
    public static int copyFile(String src, String dst) {
        InputStream in;
        try {
            in = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            return ERR_NO_SOURCE;
        }
        return copyStream(in, dst);
    }

    /** Copies the stream to dst and closes it: 0, or ERR_NO_DESTINATION, ERR_COPY. */
    static int copyStream(InputStream in, String dst) {
        // Binding in to the resource closes the input even when the destination can't be opened.
        try (InputStream input = in) {
            OutputStream out;
            try {
                out = new FileOutputStream(dst);
            } catch (FileNotFoundException e) {
                return ERR_NO_DESTINATION;
            }
            try (OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int n;
                // A read of -1 ends the loop at end of stream, and so does a read of 0.
                while ((n = input.read(buffer)) > 0)
                    output.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            // Also covers a failed close of either stream.
            return ERR_COPY;
        }
    }
}
