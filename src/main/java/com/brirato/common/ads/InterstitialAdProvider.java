package com.brirato.common.ads;

import android.app.Activity;
import android.content.Context;

import com.brirato.common.AnalyticsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** The interstitial ads of one ad unit: loads one ahead, tells whether it is ready, shows it while the screen is in front. */
public class InterstitialAdProvider {

    private final String logTag = "InterstitialAdProvider";
    private final Context context;
    private final String adUnitId;
    /**
     * Package-visible so that UnlockAdManager can set it. While it is null, nothing is logged.
     */
    AnalyticsLogger logger;
    private InterstitialAd interstitialAd;
    private Runnable whenClosed;
    private boolean resumed = false;

    public InterstitialAdProvider(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /** Loads an ad unless one is ready. */
    public void preloadAd() {
        // The ad object and its listener are made once and reused for every later load.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (logger != null)
                        logger.logError(logTag, "InterstitialFail", errorCode);
                }

                @Override
                public void onAdOpened() {
                    if (logger != null)
                        logger.logInfo(logTag, "InterstitialShown", adUnitId);
                }

                @Override
                public void onAdClosed() {
                    // The callback is cleared before it runs, so it runs at most once, even if it
                    // shows another ad.
                    Runnable closed = whenClosed;
                    whenClosed = null;
                    if (closed != null)
                        closed.run();
                }
            });
        }
        // A loaded ad is kept. A new load is requested only when none is loaded.
        if (!interstitialAd.isLoaded())
            interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /** Shows the ready ad and runs closed once it is closed; false when no ad is ready or the screen is not in front. */
    boolean showAd(Runnable closed) {
        // Ads are shown only between onResume and onPause.
        if (!resumed || !isAdReady())
            return false;
        whenClosed = closed;
        interstitialAd.show();
        return true;
    }

    public void onResume(Activity activity) {
        resumed = true;
    }

    public void onPause(Activity activity) {
        resumed = false;
    }

    public void onDestroy(Activity activity) {
        if (interstitialAd != null)
            interstitialAd.setAdListener(null);
        // After this, preloadAd builds a new ad and listener, and any pending close callback is
        // dropped.
        interstitialAd = null;
        whenClosed = null;
    }
}
