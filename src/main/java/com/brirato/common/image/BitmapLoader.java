package com.brirato.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Loads bitmaps from files, from image assets and from SVG assets. */
public class BitmapLoader {

    /**
     * Statuses start at 1000, so they can't be confused with FileUtil's 0 to 3.
     */
    public static final int OK = 1000;
    public static final int ERR_NO_FILE = 1001;
    public static final int ERR_DECODE = 1002;
    public static final int ERR_SVG = 1003;

    /**
     * Decodes the file within maxPixels pixels (-1: no limit), halving its size as often as needed.
     * mutable: the engine's images are decoded mutable, the ones only shown are not.
     */
    public static BitmapResult loadFile(String path, int maxPixels, boolean mutable, Bitmap.Config config) {
        if (path == null || !new File(path).isFile())
            return new BitmapResult(ERR_NO_FILE, null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A width or height of 0 or less means the file is not a readable image.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return new BitmapResult(ERR_DECODE, null);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the sampled image fits. For example, 4000x3000 with
        // maxPixels 2,000,000 gives 4, which is 1000x750. The long product can't overflow int.
        if (maxPixels > 0)
            while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) > maxPixels)
                options.inSampleSize *= 2;
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? new BitmapResult(ERR_DECODE, null) : new BitmapResult(OK, bitmap);
    }

    /** Decodes the image asset to fit within width x height, keeping its shape; null on error. */
    public static Bitmap loadAsset(Context context, String asset, int width, int height, Bitmap.Config config) {
        try (InputStream in = context.getAssets().open(asset)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null)
                return null;
            // The smaller ratio makes the whole image fit. For example, a 400x200 asset into 72x72
            // scales by 0.18 to 72x36.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            // Each side is kept at least 1 pixel, because createScaledBitmap rejects a size of 0.
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (IOException e) {
            return null;
        }
    }

    /** Renders the SVG asset into a size x size bitmap, its shape kept and centred. */
    public static BitmapResult load(Context context, String svgAsset, int size) {
        try {
            SVG svg = SVG.getFromAsset(context.getAssets(), svgAsset);
            // Sizes of 100% make the document fill the canvas it renders into.
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            return new BitmapResult(OK, bitmap);
        } catch (Exception e) {
            return new BitmapResult(ERR_SVG, null);
        }
    }
}
