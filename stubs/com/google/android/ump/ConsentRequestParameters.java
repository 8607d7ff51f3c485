// Stand-in for Google's User Messaging Platform ConsentRequestParameters (the consent service is not rebuilt): an empty request.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
