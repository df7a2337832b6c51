/*
 * Robolectric tests of AssetUtils and FileUtil against the app's test assets: listing assets by
 * extension, copying assets and files with an error code naming the failing side, and picking
 * fresh picture and video file names.
 */
package com.brirato.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheAssetPathsOfOneExtensionInOrder() {
        // Only names ending in the extension come back, with the folder prefixed, in this order;
        // no match and a missing folder both give an empty array, not null.
        assertArrayEquals(new String[]{"facetracking/fa20160614.model", "facetracking/fd20160621.model"},
                AssetUtils.listAssets("facetracking", ".model", context));
        assertEquals(0, AssetUtils.listAssets("facetracking", ".jpg", context).length);
        assertEquals(0, AssetUtils.listAssets("nosuchfolder", ".model", context).length);
    }

    @Test
    public void copiesAssetsAndFilesOrTellsWhichSideFailed() throws Exception {
        File local = FileUtil.getLocalDir("model", context);
        File copy = new File(local, "fa.model");
        // 0 means copied; the copy must hold the asset's exact text.
        assertEquals(0, AssetUtils.copyAsset("facetracking/fa20160614.model", copy.getPath(), context));
        assertEquals("face28 stand-in landmark model\n", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(FileUtil.ERR_NO_SOURCE, AssetUtils.copyAsset("facetracking/none.model", copy.getPath(), context));
        // A destination inside a missing folder counts as a destination failure.
        assertEquals(FileUtil.ERR_NO_DESTINATION, AssetUtils.copyAsset("facetracking/fa20160614.model",
                new File(local, "missing/fa.model").getPath(), context));

        File second = new File(local, "second.model");
        assertEquals(0, FileUtil.copyFile(copy.getPath(), second.getPath()));
        assertEquals(copy.length(), second.length());
        assertEquals(FileUtil.ERR_NO_SOURCE, FileUtil.copyFile(new File(local, "none").getPath(), second.getPath()));
        // A directory as the destination also counts as a destination failure.
        assertEquals(FileUtil.ERR_NO_DESTINATION, FileUtil.copyFile(copy.getPath(), local.getPath()));
    }

    @Test
    public void newPictureAndVideoFilesAreFreshNamesInThePublicFolders() throws Exception {
        File image = FileUtil.createImageFile(context, "Face28");
        assertEquals("Face28", image.getParentFile().getName());
        assertEquals("Pictures", image.getParentFile().getParentFile().getName());
        // The file is created here so that the next call has a taken name to avoid.
        image.createNewFile();
        File next = FileUtil.createImageFile(context, "Face28");
        assertEquals(false, next.exists());
        assertEquals(false, next.equals(image));
        File video = FileUtil.createVideoFile(context, "Face28");
        // Videos go under Movies with an .mp4 name.
        assertEquals("Movies", video.getParentFile().getParentFile().getName());
        assertEquals(true, video.getName().endsWith(".mp4"));
    }
}
