// Stand-in for Google Mobile Ads' MobileAds (the ad service is not rebuilt): initialization only remembers it was asked for.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static volatile boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // Starts nothing; the real call starts the SDK.
        initialized = true;
    }
}
