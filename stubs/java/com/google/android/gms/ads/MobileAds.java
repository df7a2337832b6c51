// Stand-in for Google Mobile Ads' SDK entry (an ad service that cannot be had here): it only
// remembers that it was initialized.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    public static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }
}
