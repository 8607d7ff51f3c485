// Stand-in for Google Mobile Ads' AdRequest (the ad service is not rebuilt): an empty request.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
