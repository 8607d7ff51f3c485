/*
 * Checks the remove-ads screen against the test billing client: an unpaid user sees the product
 * row and a cancelled purchase leaves everything as it was, while an owned purchase shows the
 * purchased panel, stores the hide-ads flag and is acknowledged. setUp resets the billing client's
 * recorded state so purchases do not carry over between tests. Whether a banner appears is checked
 * on a separate screen built afterwards, since that screen reads the stored flag when it decides
 * on the banner.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsVCTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
        BillingClient.resetForTest();
    }

    private RemoveAdsVC open() {
        RemoveAdsVC activity = Robolectric.buildActivity(RemoveAdsVC.class).setup().get();
        // Billing replies are posted to the main looper, so it is idled before any visibility or
        // text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void unpaidShowsTheProductAndTheCancelledFlowChangesNothing() {
        RemoveAdsVC activity = open();
        View buyRow = activity.findViewById(R.id.relRemoveAds);
        assertEquals(View.VISIBLE, buyRow.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtLoading).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lnrPurchased).getVisibility());
        assertEquals("Remove Ads", ((TextView) activity.findViewById(R.id.txtProductTitle)).getText().toString());
        assertEquals("$1.99", ((TextView) activity.findViewById(R.id.txtProductPrice)).getText().toString());

        buyRow.performClick();
        // Idling again delivers the purchase flow's outcome; the unchanged panels and a flag of 0
        // show that no purchase was recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, buyRow.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lnrPurchased).getVisibility());
        assertEquals(0, EnglishSpeakingUtils.getHideAds(activity));

        activity.findViewById(R.id.relBack).performClick();
        assertTrue(activity.isFinishing());
        // With the flag still 0, a newly built screen puts one banner in its ad container.
        assertEquals(1, bannerCount());
    }

    /** The banner views a screen with a banner puts in its ad container. */
    private static int bannerCount() {
        // TopicsVC is used because its layout has an ad container; a new instance reads the
        // current flag.
        TopicsVC screen = Robolectric.buildActivity(TopicsVC.class).setup().get();
        return ((ViewGroup) screen.findViewById(R.id.adViewContainer)).getChildCount();
    }

    @Test
    public void anOwnedPurchaseShowsThePurchasedPanelStoresTheFlagAndIsAcknowledged() {
        // Recording the purchase before the screen opens makes the screen's first purchase query
        // find it already owned.
        BillingClient.recordPurchaseForTest(EnglishSpeakingUtils.hideAdsKey);
        RemoveAdsVC activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnrPurchased).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relRemoveAds).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtLoading).getVisibility());
        assertEquals(1, EnglishSpeakingUtils.getHideAds(activity));
        assertTrue(BillingClient.isAcknowledgedForTest(EnglishSpeakingUtils.hideAdsKey));
        // With the flag at 1 the other screen adds no banner.
        assertEquals(0, bannerCount());
    }
}
