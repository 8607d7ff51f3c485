// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener (Play billing is not rebuilt).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** The list is null when the flow did not end in a purchase. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
