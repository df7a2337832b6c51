package com.brirato.face28;

import android.app.Activity;
import android.view.ViewGroup;

import com.brirato.common.AnalyticsLogger;
import com.brirato.vyslib.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Shows one native express ad of the unit adUnitId in a screen's placeholder while adEnabled.
 * The screen sets the fields after prepare and configure; the ad view is made on the first resume.
 */
public class NativeAdHelper {

    private final String logTag = "NativeAdHelper";
    private final Activity activity;
    public AnalyticsLogger logger;
    public boolean adEnabled = false;
    public ViewGroup placeHolder;
    public String adUnitId;
    private AdRequest adRequest;
    private NativeExpressAdView adView;

    public NativeAdHelper(Activity activity) {
        this.activity = activity;
    }

    /** Builds the ad request; test builds register the test devices and the emulator. */
    public void prepare() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AdSettings.useTestAds(activity.getApplicationContext())) {
            for (String deviceId : activity.getResources().getStringArray(R.array.test_device_ids)) {
                builder.addTestDevice(deviceId);
            }
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        adRequest = builder.build();
    }

    /** Starts the ads SDK. */
    public void configure() {
        MobileAds.initialize(activity.getApplicationContext());
    }

    public void resume() {
        // Once made, the view is only resumed, so there is one ad view per helper until destroy.
        if (adView != null) {
            adView.resume();
            return;
        }
        // Nothing is made until the ad is enabled and every setting is in place; a later resume
        // tries again.
        if (!adEnabled || placeHolder == null || adUnitId == null || adRequest == null) {
            return;
        }
        adView = new NativeExpressAdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (logger != null) {
                    logger.logError(logTag, "NativeAdFail", errorCode);
                }
            }
        });
        placeHolder.addView(adView);
        adView.loadAd(adRequest);
    }

    public void destroy() {
        if (adView != null) {
            // Taken out of the placeholder before it is destroyed; the next resume then makes a
            // fresh view.
            placeHolder.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
