// Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt): banner ad events, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
