// Stand-in for Google Mobile Ads' native express ad view (an ad service that cannot be had here):
// an empty frame that keeps its ad unit and last request and never has an ad, unless a test sets
// adsAvailable.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    /** Only a test sets this; the ad service itself has no ad to give. */
    public static boolean adsAvailable = false;

    public String adUnitId;
    public AdRequest lastRequest;
    public boolean adLoaded = false;
    public boolean paused = false;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The listener hears back before loadAd returns, whereas the real view reports later,
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        adLoaded = adsAvailable;
        if (adListener == null) {
            return;
        }
        if (adLoaded) {
            adListener.onAdLoaded();
        }
        else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        adListener = null;
        adLoaded = false;
    }
}
