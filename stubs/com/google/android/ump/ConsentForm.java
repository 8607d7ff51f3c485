// Stand-in for Google's User Messaging Platform ConsentForm (the consent service is not rebuilt): no form is ever shown.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** The error is null when the form was dismissed (or not needed) without trouble. */
        void onConsentFormDismissed(FormError error);
    }
}
