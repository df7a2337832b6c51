/*
 * Robolectric tests of BitmapLoader's status codes: a PNG written at run time is loaded whole or
 * within a pixel budget, and a missing or undecodable file, a missing SVG and a missing asset each
 * fail.
 */
package com.brirato.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    /**
     * Each call overwrites the same img.png in the app's files folder.
     */
    private File writePng(int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void loadsWithinThePixelBudgetOrWhole() throws Exception {
        String path = writePng(400, 200).getPath();
        // A budget of -1 is expected to keep the full 400-pixel width, and the true flag a mutable
        // bitmap.
        BitmapResult whole = BitmapLoader.loadFile(path, -1, true, Bitmap.Config.ARGB_8888);
        assertEquals(1000, whole.status);
        assertEquals(400, whole.bitmap.getWidth());
        assertTrue(whole.bitmap.isMutable());
        // Into 100 * 100 = 10000 pixels the 400x200 image must come back 100 wide, a quarter of
        // its width.
        BitmapResult small = BitmapLoader.loadFile(path, 100 * 100, false, Bitmap.Config.RGB_565);
        assertEquals(1000, small.status);
        assertTrue(small.bitmap.getWidth() * small.bitmap.getHeight() <= 100 * 100);
        assertEquals(100, small.bitmap.getWidth());
    }

    @Test
    public void aMissingOrUnreadableFileHasAnErrorStatus() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        BitmapResult missing = BitmapLoader.loadFile(new File(dir, "none.png").getPath(), -1, false, Bitmap.Config.RGB_565);
        assertEquals(BitmapLoader.ERR_NO_FILE, missing.status);
        // A failed load keeps its status but holds no bitmap.
        assertNull(missing.bitmap);
        File text = new File(dir, "text.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        assertEquals(BitmapLoader.ERR_DECODE, BitmapLoader.loadFile(text.getPath(), -1, false, Bitmap.Config.RGB_565).status);
        assertEquals(BitmapLoader.ERR_SVG, BitmapLoader.load(RuntimeEnvironment.getApplication(), "none.svg", 64).status);
        // loadAsset reports a missing asset as null rather than a status.
        assertNull(BitmapLoader.loadAsset(RuntimeEnvironment.getApplication(), "none.jpg", 64, 64, Bitmap.Config.RGB_565));
    }
}
