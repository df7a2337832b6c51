/*
 * Robolectric tests for the ad screen, which is started with an int "ad_id" extra. They check
 * which image each id shows, that the close and store buttons finish or open the store, and how
 * two exception classes build their messages.
 */
package com.brirato.facechanger.ui.selfieartad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.brirato.common.MyNonFatalException;
import com.brirato.common.camera.Camera2Exception;
import com.brirato.face28.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelfieArtAdTest {

    private ActivitySelfieArtAd start(int adId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySelfieArtAd.class).putExtra("ad_id", adId);
        // setup() runs the activity through create, start and resume before the image is read.
        return Robolectric.buildActivity(ActivitySelfieArtAd.class, intent).setup().get();
    }

    private int shownImage(ActivitySelfieArtAd activity) {
        ImageView image = activity.findViewById(R.id.image_view_ad);
        // The drawable's source resource id identifies which ad image is shown.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheImageOfEachAdAndImageZeroOutsideOneToFive() {
        // Ids 1 to 5 show ad images 1 to 5, and ids 0 and 6 both show image 0.
        int[] images = {R.drawable.selfie_art_ad_1, R.drawable.selfie_art_ad_2, R.drawable.selfie_art_ad_3,
                R.drawable.selfie_art_ad_4, R.drawable.selfie_art_ad_5};
        for (int id = 1; id <= 5; id++)
            assertEquals(images[id - 1], shownImage(start(id)));
        assertEquals(R.drawable.selfie_art_ad_0, shownImage(start(0)));
        assertEquals(R.drawable.selfie_art_ad_0, shownImage(start(6)));
    }

    @Test
    public void closeFinishes() {
        ActivitySelfieArtAd activity = start(1);
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeWithoutTheStoreAppLogsAndFinishes() {
        // With activity checks on, starting an intent nothing resolves throws
        // ActivityNotFoundException. The screen logs it under the tag "Exception" and still
        // finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivitySelfieArtAd activity = start(1);
        activity.findViewById(R.id.button_store).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Exception").get(0).msg.contains("ActivityNotFoundException"));
    }

    @Test
    public void storeOpensTheStoreApp() {
        ActivitySelfieArtAd activity = start(1);
        // The view intent is pinned to the store package. Registering a ResolveInfo for it lets
        // the start succeed, and the test compares only its data string.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brirato.selfieart&referrer=utm_source%3Dface28"));
        view.setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, store);
        activity.findViewById(R.id.button_store).performClick();
        assertEquals(view.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exceptionMessagesJoinTheirParts() {
        // Parts are joined with ':'. The int constructor puts its code last, so (7, "Cls",
        // "method") gives "Cls:method:7".
        assertEquals("Cls:msg", new MyNonFatalException("Cls", "msg").getMessage());
        assertEquals("Cls:method:msg", new MyNonFatalException("Cls", "method", "msg").getMessage());
        assertEquals("Cls:method:7", new MyNonFatalException(7, "Cls", "method").getMessage());
        assertEquals("stateCallBack error:3", new Camera2Exception(3).getMessage());
    }
}
