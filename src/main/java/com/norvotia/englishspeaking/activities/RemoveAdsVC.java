/*
 * Sells a single one-time product that turns off ads, and shows either its price or an
 * already-purchased state. onCreate shows a loading text and connects the billing client. When
 * setup succeeds, the owned purchases are checked: an owned purchase sets the hide-ads flag and
 * ends the flow, and otherwise the product details are fetched and shown. Tapping the product
 * starts the purchase flow with the stored ProductDetails, and its result comes back through
 * onPurchasesUpdated. Billing callbacks post their view changes to the main looper.
 */
package com.norvotia.englishspeaking.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.EnglishSpeakingUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.norvotia.englishspeaking.R;

import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

public class RemoveAdsVC extends AppCompatActivity
        implements View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Created in startBillingConnection and used by the purchase query, product query, purchase
     * flow and acknowledgements; its connection is ended in onDestroy.
     */
    private BillingClient billingClient;
    private TextView titleView;
    private TextView priceView;
    private LinearLayout purchasedLayout;
    private TextView loadingView;
    private RelativeLayout removeAdsLayout;
    /**
     * Set in showProductDetails; launchPurchaseFlow builds its parameters from it, so a purchase
     * can start only after the details have arrived.
     */
    private ProductDetails productDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_remove_ads);

        //add the listener for the back button
        findViewById(R.id.relBack).setOnClickListener(this);

        removeAdsLayout = (RelativeLayout) findViewById(R.id.relRemoveAds);
        titleView = (TextView) findViewById(R.id.txtProductTitle);
        priceView = (TextView) findViewById(R.id.txtProductPrice);
        purchasedLayout = (LinearLayout) findViewById(R.id.lnrPurchased);
        loadingView = (TextView) findViewById(R.id.txtLoading);

        //set onClick listeners
        removeAdsLayout.setOnClickListener(this);

        //Prepare
        removeAdsLayout.setVisibility(View.INVISIBLE);
        purchasedLayout.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        // The screen stays in this loading state until a billing callback changes it.
        startBillingConnection();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Errors while ending the connection are ignored.
            billingClient.endConnection();

        } catch (Exception e) {
        }

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Receives the result of purchases started by launchPurchaseFlow, because this activity is
        // the client's listener.
        int responseCode = billingResult.getResponseCode();
        // 0 = OK
        if (responseCode == 0 && list != null) {

            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }

    private void launchPurchaseFlow() {
        try {
            // The purchase flow carries exactly one product entry.
            ImmutableList productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void queryPurchases() {
        // "inapp" limits the query to one-time products.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> onPurchasesQueried(billingResult, list));
    }

    private void showProductDetails(List<ProductDetails> list) {
        removeAdsLayout.setVisibility(View.INVISIBLE);
        purchasedLayout.setVisibility(View.INVISIBLE);
        // Uses the first product whose id matches hideAdsKey, ignoring case. If none matches, the
        // loading text stays visible and the product layout stays hidden.
        for (ProductDetails details : list) {
            if (details.getProductId().equalsIgnoreCase(EnglishSpeakingUtils.hideAdsKey)) {
                //Found the details
                productDetails = details;
                // Posted to the main looper so the views change on the UI thread, whatever thread
                // the callback arrives on.
                new Handler(getMainLooper()).post(() -> showProduct(details));
                break;
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        try {
            // 1 = purchased
            if (purchase.getPurchaseState() == 1) {
                // Product ids are not compared here; every entry in the purchased state sets the
                // flag.
                EnglishSpeakingUtils.setHideAds(this, 1);
                new Handler(getMainLooper()).post(() -> showPurchased());
            }
            if (purchase.getPurchaseState() == 1) {
                // The purchase is acknowledged only once. The callback does nothing with the
                // result.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> onAcknowledgedResult(billingResult));
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Used after the owned-purchase query; it has the same view changes as showPurchased, which is
     * used after a new purchase.
     */
    private void showPurchasedState() {
        removeAdsLayout.setVisibility(View.INVISIBLE);
        purchasedLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void showPurchased() {
        removeAdsLayout.setVisibility(View.INVISIBLE);
        purchasedLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * The raw list is cast to Purchase elements for the loop.
     */
    private void onPurchasesQueried(BillingResult billingResult, List list) {
        boolean owned = false;
        // Looks for a purchased entry of the hide-ads product. The first match sets the flag,
        // shows the purchased state, acknowledges it if needed, and stops the search.
        if (list != null && list.size() > 0) {
            for (Purchase purchase : (List<Purchase>) list) {
                // Process the purchase.
                if (purchase.getPurchaseState() == 1 && purchase.getProducts().contains(EnglishSpeakingUtils.hideAdsKey)) {
                    EnglishSpeakingUtils.setHideAds(this, 1);
                    new Handler(getMainLooper()).post(() -> showPurchasedState());
                    owned = true;

                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult1) -> onAcknowledged(billingResult1));
                    }
                    break;
                }
            }
            // An owned product skips the price lookup entirely.
            if (owned) //stop here
                return;
        }
        // Reached when the list is null, empty, or has no matching purchase.
        queryProductDetails();
    }

    /**
     * Acknowledgement results are ignored by both callbacks.
     */
    private static void onAcknowledged(BillingResult billingResult) {
    }

    private static void onAcknowledgedResult(BillingResult billingResult) {
    }

    private void showProduct(ProductDetails productDetails) {
        removeAdsLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        titleView.setText(productDetails.getTitle());
        // A one-time product's price comes from its one-time purchase offer, already formatted for
        // display.
        priceView.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
    }

    private void queryProductDetails() {
        // Does nothing if the client is not connected, which leaves the loading text on screen.
        if (billingClient.isReady()) {
            ImmutableList productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(EnglishSpeakingUtils.hideAdsKey)
                            .setProductType("inapp")
                            .build()
            );

            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    int responseCode = billingResult.getResponseCode();
                    // A non-OK response or a null list leaves the screen in its loading state.
                    if (responseCode == 0 && list != null) {
                        showProductDetails(list);
                    }
                }
            });
        }
    }

    private void startBillingConnection() {
        // setListener(this) routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is OK; only then are the owned purchases queried.
                if (billingResult.getResponseCode() == 0) {
                    queryPurchases();

                } else {
                    // The toast is posted to the main looper so it shows on the UI thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RemoveAdsVC.this, "Please check your internet and try again.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(RemoveAdsVC.this, "Please check your internet and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
            case R.id.relRemoveAds:
                // Uses the productDetails stored by showProductDetails.
                launchPurchaseFlow();
                break;
        }
    }
}
