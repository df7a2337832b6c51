/*
 * Drives the home screen through Robolectric: its three tabs and the cards on them, opening each
 * card's live screen, the camera and microphone permission flow, and ad-based unlocking of locked
 * cards. The helpers select a card's tab the way a user would, find the card by its title text,
 * and read the started intents and log lines that the screen leaves behind. The parallel arrays
 * describe every card by position. A static ad flag is reset after each test so one test's ad
 * setting cannot carry into the next.
 */
package com.brirato.face28.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brirato.common.LoveAppDialog;
import com.brirato.face28.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

    /**
     * NAMES, TABS, IDS and SCREENS are parallel: entry i of each describes the same card. For
     * example, card 7, "Face Flip", sits on tab 1, has id 9010 and opens ActivityLiveFaceFlip.
     */
    private static final String[] NAMES = {"Face Mask", "Face Puppet", "Chin Face", "Face Swap", "Face Blend",
            "Face Stickers", "Face Warp", "Face Flip", "Warp Collage", "Fat Booth", "Double Exposure", "Edge Art",
            "Dispersion", "Developer"};
    private static final int[] TABS = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2};
    /**
     * These ids are what onCardSelected takes, and the first one comes back as the permission
     * request code.
     */
    private static final int[] IDS = {9001, 9002, 9003, 9004, 9005, 9006, 9007, 9010, 9011, 9012, 9013, 9014, 9015, 9100};
    private static final Class<?>[] SCREENS = {ActivityLiveFaceMask.class, ActivityLiveFacePuppet.class,
            ActivityLiveChinFace.class, ActivityLiveFaceSwap.class, ActivityLiveFaceBlend.class,
            ActivityLiveFaceStickers.class, ActivityLiveFaceWarp.class, ActivityLiveFaceFlip.class,
            ActivityLiveFaceWarpCollage.class, ActivityLiveFatBooth.class, ActivityLiveDoubleExposure.class,
            ActivityLiveEdgeArt.class, ActivityLiveDispersion.class, ActivityLiveDeveloper.class};
    /**
     * The positions of the only two cards expected to start with a lock badge.
     */
    private static final int STICKERS = 5;
    private static final int DISPERSION = 12;

    @After
    public void noAds() {
        // adsAvailable is a static field, so it would otherwise stay true for every later test in
        // the same run.
        InterstitialAd.adsAvailable = false;
    }

    /**
     * The camera flag grants both CAMERA and RECORD_AUDIO before launch; setup() runs the activity
     * through create, start and resume.
     */
    private ActivityHome start(boolean camera) {
        if (camera)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card of the given place, on its tab, selected as a person would. */
    private static View card(ActivityHome home, int card) {
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(TABS[card]).select();
        // Lets the tab switch and page change settle before the pager's views are searched.
        idle();
        // The title's parent is treated as the card itself, which holds the lock badge and the
        // picture.
        return (View) find(home.findViewById(R.id.viewpager), NAMES[card]).getParent();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null when none matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean locked(View card) {
        return card.findViewById(R.id.card_lock).getVisibility() == View.VISIBLE;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only launches made
     * since the last call; it returns null when nothing was started.
     */
    private static String started(ActivityHome home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void showsTabsAndCardsWithLockBadges() {
        ActivityHome home = start(true);
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Faces", tabs.getTabAt(0).getText().toString());
        assertEquals("Effects", tabs.getTabAt(1).getText().toString());
        assertEquals("Developer", tabs.getTabAt(2).getText().toString());
        for (int i = 0; i < NAMES.length; i++) {
            View card = card(home, i);
            assertTrue(NAMES[i], card.isShown());
            assertNotNull(((ImageView) card.findViewById(R.id.card_picture)).getDrawable());
            // Exactly the stickers and dispersion cards must show the lock.
            assertEquals(NAMES[i], i == STICKERS || i == DISPERSION, locked(card));
        }
        assertTrue(logged("StartupHelper", "AppStart:activities.ActivityHome:35"));
    }

    @Test
    public void cardsOpenTheirLiveScreensAndAnUnknownIdOnlyLogs() {
        ActivityHome home = start(true);
        for (int i = 0; i < NAMES.length; i++) {
            View card = card(home, i);
            // Locked cards open as the unlock manager opens them once unlocked.
            if (locked(card))
                home.onCardSelected(IDS[i]);
            else
                card.performClick();
            assertEquals(SCREENS[i].getName(), started(home));
        }
        // 9008 is not in IDS, so no screen opens and only a log line is written.
        home.onCardSelected(9008);
        assertNull(started(home));
        assertTrue(logged("ActivityHome", "goToLiveActivity:BadID"));
    }

    @Test
    public void withoutTheCameraAndMicrophoneItAsksAndARefusalSaysWhy() {
        // The camera alone is not enough: the recordings need the microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA was granted just above, so the missing microphone permission is what
        // triggers the request.
        ActivityHome home = start(false);
        card(home, 0).performClick();
        // Robolectric records a runtime permission request as a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(9001, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        // A denial shows the explanation in a snackbar and starts nothing.
        home.onRequestPermissionsResult(9001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(home.getString(R.string.need_camera_permission), snackbar.getText().toString());
        assertNull(started(home));

        // A grant opens the card; a grant for another id than the one asked is logged and still opens it.
        home.onRequestPermissionsResult(9001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ActivityLiveFaceMask.class.getName(), started(home));
        // The pending request was 9001. A result for 9002 is logged with both ids, and the card
        // for 9002, Face Puppet, still opens.
        home.onRequestPermissionsResult(9002, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(logged("ActivityHome", "BadPermissionCB:9002:9001"));
        assertEquals(ActivityLiveFacePuppet.class.getName(), started(home));
    }

    @Test
    public void aLockedCardWithAnAdAsksShowsItUnlocksForGoodAndOpens() {
        InterstitialAd.adsAvailable = true;
        ActivityHome home = start(true);
        card(home, STICKERS).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.adlock_dialog_message), shadowOf(ask).getMessage().toString());
        // The negative answer leaves the card locked and opens nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(started(home));
        assertTrue(locked(card(home, STICKERS)));

        card(home, STICKERS).performClick();
        // Accepting shows the interstitial, which is logged with the unlock ad unit id, and then
        // opens the stickers screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("InterstitialAdProvider", "InterstitialShown:" + home.getString(R.string.google_ads_id_fullsrc_interstitial_unlock)));
        assertEquals(ActivityLiveFaceStickers.class.getName(), started(home));
        assertFalse(locked(card(home, STICKERS)));

        // A fresh activity still shows stickers unlocked, so the unlock was persisted. Dispersion
        // stays locked, so unlocking applies to one card at a time.
        ActivityHome again = start(true);
        assertFalse(locked(card(again, STICKERS)));
        assertTrue(locked(card(again, DISPERSION)));
    }

    @Test
    public void aLockedCardWithNoAdStaysLocked() {
        ActivityHome home = start(true);
        // With adsAvailable left false, a locked card shows no dialog, opens nothing and only
        // logs.
        card(home, DISPERSION).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(home));
        assertTrue(locked(card(home, DISPERSION)));
        assertTrue(logged("ActivityHome", "AdAvailableForUnlock:No"));
    }

    @Test
    public void loveAndHateShowTheirDialogs() {
        ActivityHome home = start(true);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_love));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_hate));

        // Love opens a LoveAppDialog fragment; its positive button starts a market link for the
        // app's own package.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_love));
        idle();
        DialogFragment love = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_loveapp");
        assertTrue(love instanceof LoveAppDialog);
        AlertDialog shown = (AlertDialog) love.getDialog();
        assertEquals(home.getString(R.string.loveapp_message), shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.brirato.face28", shadowOf(home).getNextStartedActivity().getDataString());

        // Hate shows a plain AlertDialog instead, and the test only checks that it is showing.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_hate));
        idle();
        shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.hateapp_message), shadowOf(shown).getMessage().toString());
        assertTrue(shown.isShowing());
    }
}
