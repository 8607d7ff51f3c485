// Stand-in for the Google Play Billing Library's BillingClientStateListener (Play billing is not rebuilt).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
