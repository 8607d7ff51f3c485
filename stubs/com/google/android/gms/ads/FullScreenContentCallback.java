// Stand-in for Google Mobile Ads' FullScreenContentCallback (the ad service is not rebuilt): full-screen ad events, all empty by default.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public FullScreenContentCallback() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
