package com.brirato.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.brirato.common.AnalyticsLogger;

/**
 * Cards that stay locked until the person watches an ad. Cards are numbered 0 to cardCount - 1; the
 * unlocked ones are saved in the preferences named prefsName.
 */
public class UnlockAdManager {

    public interface Listener {
        void onCardSelected(int cardId);
    }

    public enum AdType { INTERSTITIAL }

    private final String logTag = "UnlockAdManager";
    public Listener listener;
    public String dialogMessage;
    public String prefsName;
    public final int cardCount;
    public InterstitialAdProvider adProvider;
    private final Activity activity;
    /**
     * adLocked holds which cards start locked. locked holds which are locked now.
     */
    private final boolean[] adLocked;
    private final boolean[] locked;
    private AnalyticsLogger logger;
    private AlertDialog dialog;

    /** adLocked: one flag per card, true when the card starts locked. */
    public UnlockAdManager(Activity activity, boolean[] adLocked) {
        this.activity = activity;
        this.adLocked = adLocked;
        cardCount = adLocked.length;
        // A copy, so unlocking never changes the caller's array or the starting flags.
        locked = adLocked.clone();
    }

    public void setupAd(AdType type, String adUnitId, Context context) {
        switch (type) {
            case INTERSTITIAL:
                adProvider = new InterstitialAdProvider(context, adUnitId);
                // Takes the logger set so far. A later setAnalytics passes its logger on too.
                adProvider.logger = logger;
                break;
        }
    }

    public void setAnalytics(AnalyticsLogger logger) {
        this.logger = logger;
        if (adProvider != null)
            adProvider.logger = logger;
    }

    /** Reads which cards were unlocked. */
    public void loadState() {
        // prefsName must be set before this is called.
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        for (int card = 0; card < cardCount; card++)
            locked[card] = adLocked[card] && !prefs.getBoolean(unlockedKey(card), false);
    }

    public boolean isLocked(int card) {
        // Ids outside 0 to cardCount - 1 count as unlocked.
        return card >= 0 && card < cardCount && locked[card];
    }

    /** Asks to watch an ad for the card; once the ad closes the card is unlocked and saved, and selectedId goes to the listener. */
    public void askUnlock(final int card, final int selectedId) {
        // Only one unlock dialog is open at a time; an open one is closed first.
        release();
        dialog = new AlertDialog.Builder(activity)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, (d, which) -> watchAd(card, selectedId))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void watchAd(final int card, final int selectedId) {
        // The card unlocks when the ad closes, not when it is shown. The listener must be set by
        // then.
        boolean shown = adProvider != null && adProvider.showAd(() -> {
            unlock(card);
            listener.onCardSelected(selectedId);
        });
        // When no ad is ready or the screen is not in front, the card stays locked and the
        // listener hears nothing. The logger must be set.
        if (!shown)
            logger.logError(logTag, "UnlockAdNotShown", card);
    }

    private void unlock(int card) {
        locked[card] = false;
        activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(unlockedKey(card), true).apply();
        logger.logInfo(logTag, "CardUnlocked", String.valueOf(card));
    }

    private static String unlockedKey(int card) {
        // One key per card. For example, card 3 is saved as adunlocked_3.
        return "adunlocked_" + card;
    }

    /** Closes the unlock dialog, which must not outlive the screen in front. */
    public void release() {
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }
}
