/*
 * Full-screen promotional screen showing one of six ad images chosen by the intent's "ad_id"
 * extra, with click handlers that open a Play Store listing or close the screen. If the store
 * launch fails, the error is logged and the screen finishes.
 */
package com.brirato.facechanger.ui.selfieartad;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brirato.face28.R;

import com.brirato.face28.activities.BaseActivity;

public class ActivitySelfieArtAd extends BaseActivity {

    public void gotoPlayStore(View view) {
        String url = "https://play.google.com/store/apps/details?id=com.brirato.selfieart&referrer=utm_source%3Dface28";
        try {
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            playIntent.setData(Uri.parse(url));
            // setPackage limits the intent to the store app; if it is missing, startActivity
            // throws ActivityNotFoundException, which is caught below.
            playIntent.setPackage("com.android.vending");
            startActivity(playIntent);
        } catch (Exception e) {
            // Any launch failure is logged and the ad screen closes instead of staying open.
            logger.logException(e);
            finish();
        }
    }

    @Override
    public final String getLogTag() {
        return "ActivitySelfieArtAd";
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_selfie_art_ad);
        getSupportActionBar().hide();
        // API 30 and later hide the status bar through the insets controller; older versions use
        // the full-screen window flag, deprecated from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.statusBars());
            }
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = getIntent();
        // A missing extra gives 0; e.g. ad_id 3 shows selfie_art_ad_3, while 0, negatives or
        // values above 5 fall back to selfie_art_ad_0.
        int adId = intent.getIntExtra("ad_id", 0);
        int resId = 0;
        if (adId != 0) {
            if (adId == 1) {
                resId = R.drawable.selfie_art_ad_1;
            } else if (adId == 2) {
                resId = R.drawable.selfie_art_ad_2;
            } else if (adId == 3) {
                resId = R.drawable.selfie_art_ad_3;
            } else if (adId == 4) {
                resId = R.drawable.selfie_art_ad_4;
            } else if (adId == 5) {
                resId = R.drawable.selfie_art_ad_5;
            } else {
                resId = R.drawable.selfie_art_ad_0;
            }
        } else {
            resId = R.drawable.selfie_art_ad_0;
        }
        // The layout must contain image_view_ad, otherwise imageView is null and setImageResource
        // throws.
        ImageView imageView = (ImageView) findViewById(R.id.image_view_ad);
        imageView.setImageResource(resId);
    }

    /**
     * Takes a View so it can serve as a click handler; it only finishes the activity.
     */
    public void closeActivity(View view) {
        finish();
    }
}
