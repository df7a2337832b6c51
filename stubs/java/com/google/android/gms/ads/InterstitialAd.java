// Stand-in for Google Mobile Ads' interstitial ad (an ad service that cannot be had here): it keeps
// its ad unit and last request and never has an ad, unless a test sets adsAvailable; a shown ad has
// nothing to show, so it opens and closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** Only a test sets this; the ad service itself has no ad to give. */
    public static boolean adsAvailable = false;

    public String adUnitId;
    public AdRequest lastRequest;
    private boolean loaded = false;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The listener hears back before loadAd returns, whereas the real ad reports later,
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        loaded = adsAvailable;
        if (adListener == null) {
            return;
        }
        if (loaded) {
            adListener.onAdLoaded();
        }
        else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once: it is used up when it closes. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
