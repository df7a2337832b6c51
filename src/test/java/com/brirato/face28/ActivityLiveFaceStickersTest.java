/*
 * Tests the sticker screen's category and sticker picker and how its choices are saved. The
 * thumbnail strip shows either the category list or one category's stickers. The back button
 * cycles it between list, hidden and category, and its icon shows the current state. Choices are
 * checked in the f28prefs preferences written on pause, and bad stored ids through log lines under
 * the screen's tag.
 */
package com.brirato.face28;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLiveFaceStickersTest {

    /**
     * The screen's log tag; lines under it are counted by exact message.
     */
    private static final String TAG = "ActivityLiveFaceStickers";
    private ActivityController<ActivityLiveFaceStickers> controller;
    private ActivityLiveFaceStickers a;

    @Before
    public void cameras() {
        ShadowCamera.clearCameraInfo();
        CameraHost.addCameras();
    }

    private void open() {
        controller = CameraHost.start(ActivityLiveFaceStickers.class);
        a = controller.get();
    }

    @After
    public void close() {
        // Teardown is unconditional, so a test that destroys its screen partway must open another
        // before it ends.
        controller.pause().stop().destroy();
    }

    private SharedPreferences prefs() {
        // Read from the application rather than the activity, so it works before any screen is
        // open, as the bad-id test needs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("f28prefs", 0);
    }

    private LinearLayout strip() {
        return a.findViewById(R.id.layout_stickerthumbs);
    }

    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int backIcon() {
        return shadowOf(((ImageView) a.findViewById(R.id.btnBack)).getDrawable()).getCreatedFromResId();
    }

    private long logged(String msg) {
        return ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void categoryMenuOpensACategoryOfStickersRenderedFromSvg() {
        open();
        // The screen opens on five categories with the left-arrow icon; opening the first category
        // shows its three stickers and the menu icon.
        assertEquals(5, strip().getChildCount());
        assertEquals(R.drawable.ic_leftarrow, backIcon());
        click(strip().getChildAt(0));
        assertEquals(3, strip().getChildCount());
        assertEquals(R.drawable.ic_menu, backIcon());
        // glasses2.svg: two circles of #0097A7 on a transparent 100x100 view box
        Bitmap b = ((BitmapDrawable) ((ImageView) strip().getChildAt(2)).getDrawable()).getBitmap();
        // Thumbnails render at 72x72; (20, 36) falls on a circle and (36, 5) in the transparent
        // margin.
        assertEquals(72, b.getWidth());
        assertEquals(72, b.getHeight());
        assertEquals(Color.parseColor("#0097A7"), b.getPixel(20, 36));
        assertEquals(0, Color.alpha(b.getPixel(36, 5)));
    }

    @Test
    public void backCyclesBetweenCategoryListHiddenAndCategory() {
        open();
        // From the list, back hides the strip and shows the right arrow; back again shows the
        // strip and the left arrow.
        click(a.findViewById(R.id.btnBack));
        assertEquals(View.GONE, a.findViewById(R.id.hscroll_stickerthumbs).getVisibility());
        assertEquals(R.drawable.ic_rightarrow, backIcon());
        click(a.findViewById(R.id.btnBack));
        assertEquals(View.VISIBLE, a.findViewById(R.id.hscroll_stickerthumbs).getVisibility());
        assertEquals(R.drawable.ic_leftarrow, backIcon());
        click(strip().getChildAt(3));
        assertEquals(R.drawable.ic_menu, backIcon());
        // From an open category, back returns to the five-category list.
        click(a.findViewById(R.id.btnBack));
        assertEquals(5, strip().getChildCount());
        assertEquals(R.drawable.ic_leftarrow, backIcon());
    }

    @Test
    public void aPickSetsItsCategorysStickerAndTheChoicesAreSaved() {
        open();
        click(strip().getChildAt(1));
        click(strip().getChildAt(2));
        // A valid pick logs nothing under the tag.
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
        controller.pause().stop();
        // On pause, the open category, its pick, and the category count are saved; a category
        // without a pick holds -1. Here child 2 saved sticker 1.
        assertEquals(1, prefs().getInt("key_stickertype", -9));
        assertEquals(1, prefs().getInt("key_stickerssel1", -9));
        assertEquals(-1, prefs().getInt("key_stickerssel0", -9));
        assertEquals(5, prefs().getInt("key_stickers_n", 0));
        controller.destroy();

        open();
        // Reopening restores category 1's sticker list.
        assertEquals(R.drawable.ic_menu, backIcon());
        assertEquals(3, strip().getChildCount());
        // Child 0 clears the category's pick to -1.
        click(strip().getChildAt(0));
        controller.pause().stop();
        assertEquals(-1, prefs().getInt("key_stickerssel1", -9));
        controller.destroy();

        // saved for another set of categories: all cleared
        prefs().edit().putInt("key_stickers_n", 4).putInt("key_stickerssel2", 1).putInt("key_stickertype", 2).commit();
        open();
        // The saved count of 4 differs from the 5 categories, so the saved type and picks are
        // dropped and the category list opens.
        assertEquals(5, strip().getChildCount());
        controller.pause().stop();
        assertEquals(-1, prefs().getInt("key_stickerssel2", -9));
    }

    @Test
    public void aBadIdClearsItsStickerAndStickersAreResentAfterResume() {
        // Category 2 is stored with pick 7, which the screen rejects as a bad id.
        prefs().edit().putInt("key_stickers_n", 5).putInt("key_stickerssel2", 7).commit();
        open();
        CameraHost.handFrame(a, 200, 30);
        // The bad id is logged on the first frame, and the next frame does not repeat it.
        assertEquals(1, logged("BadStickerID:2,7"));
        CameraHost.handFrame(a, 200, 30);
        assertEquals(1, logged("BadStickerID:2,7"));
        // Pausing and resuming sends the stickers again, which logs the bad id a second time.
        controller.pause().resume();
        CameraHost.handFrame(a, 200, 30);
        assertEquals(2, logged("BadStickerID:2,7"));
    }
}
