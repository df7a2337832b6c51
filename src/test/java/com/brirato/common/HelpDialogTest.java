/*
 * Checks that HelpDialog remembers a shown message under a preferences key and skips it the next
 * time when onlyOnce is set.
 */
package com.brirato.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {

    /**
     * Each call uses a new HelpDialog, so what persists between calls lives in the preferences.
     */
    private void showHelp(Activity activity, boolean onlyOnce) {
        HelpDialog help = new HelpDialog(activity);
        help.onlyOnce = onlyOnce;
        help.setShownKey("f28prefs", "test_helpshown");
        help.show("Swipe to change");
    }

    @Test
    public void showsOncePerKeyUnlessAskedEveryTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        showHelp(activity, true);
        assertEquals("Swipe to change", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Same key with onlyOnce: no second dialog.
        showHelp(activity, true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Without onlyOnce the stored key is ignored and the dialog shows again.
        showHelp(activity, false);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
