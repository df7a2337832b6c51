package com.brirato.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists and copies the app's assets. */
public class AssetUtils {

    /** The asset paths (dir/name) under dir that end with ext, sorted by name; none on error. */
    public static String[] listAssets(String dir, String ext, Context context) {
        List<String> paths = new ArrayList<>();
        try {
            String[] names = context.getAssets().list(dir);
            if (names != null) {
                // Sorting first keeps the result in name order, whatever order the asset manager
                // lists in.
                Arrays.sort(names);
                for (String name : names)
                    if (name.endsWith(ext))
                        paths.add(dir + "/" + name);
            }
        } catch (IOException e) {
            // No such folder: no assets.
        }
        // Returns an empty array, never null, when nothing matches or the folder can't be read.
        return paths.toArray(new String[0]);
    }

    /** Copies the asset to dstPath: 0, or FileUtil's ERR_NO_SOURCE, ERR_NO_DESTINATION, ERR_COPY. */
    public static int copyAsset(String asset, String dstPath, Context context) {
        InputStream in;
        try {
            in = context.getAssets().open(asset);
        } catch (IOException e) {
            return FileUtil.ERR_NO_SOURCE;
        }
        // copyStream closes the asset stream on every path from here.
        return FileUtil.copyStream(in, dstPath);
    }
}
