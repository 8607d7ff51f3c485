// Stand-in for the Google Play Billing Library's AcknowledgePurchaseResponseListener (Play billing is not rebuilt).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
