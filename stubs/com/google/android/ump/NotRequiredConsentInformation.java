// Part of the stand-in for Google's User Messaging Platform (the consent service is not rebuilt):
// every update finds that consent is not required, after which ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** Remembers the outcome in the app's preferences, as the real service keeps it between launches. */
final class NotRequiredConsentInformation implements ConsentInformation {

    private static final String PREFS = "ump_stand_in";
    private static final String KEY_UPDATED = "consent_info_updated";

    private final SharedPreferences prefs;

    NotRequiredConsentInformation(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
            OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
        prefs.edit().putBoolean(KEY_UPDATED, true).apply();
        // Success is reported at once, before this method returns, and failure never is; the real
        // service answers asynchronously after contacting its server.
        onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
    }

    @Override
    public boolean canRequestAds() {
        return prefs.getBoolean(KEY_UPDATED, false);
    }
}
