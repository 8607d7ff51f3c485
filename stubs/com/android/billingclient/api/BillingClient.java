// Stand-in for the Google Play Billing Library's BillingClient (Play billing is not rebuilt): it answers UNPAID
// unless a test records a purchase; every answer is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /** Product types, as in the real library. */
    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Response codes, as in the real library. */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final int ITEM_NOT_OWNED = 8;

    /** Owned purchases recorded by tests: product id to "acknowledged". */
    private static final Map<String, Boolean> STORE = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub; the real builder needs it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * A no-op in this stub, so no purchase is ever PENDING; in the real library this call
         * turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            return new BillingClient(listener);
        }
    }

    /** Only tests call this: records an owned, unacknowledged purchase of the product. */
    public static void recordPurchaseForTest(String productId) {
        synchronized (STORE) {
            STORE.put(productId, Boolean.FALSE);
        }
    }

    /** Only tests call this: forgets every recorded purchase. */
    public static void resetForTest() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    /** Only tests call this: whether the recorded purchase of the product was acknowledged. */
    public static boolean isAcknowledgedForTest(String productId) {
        synchronized (STORE) {
            return Boolean.TRUE.equals(STORE.get(productId));
        }
    }

    /**
     * Here the client is ready at once, the answer is always OK, and onBillingServiceDisconnected
     * is never called. The real client binds to the Play Store service asynchronously and can fail
     * or lose the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Tokens here are "token-" plus the product id, and any type other than INAPP lists nothing;
     * real tokens come from Google Play, and subscriptions are listed too.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            synchronized (STORE) {
                for (Map.Entry<String, Boolean> entry : STORE.entrySet()) {
                    purchases.add(new Purchase(entry.getKey(), tokenFor(entry.getKey()),
                            Purchase.PurchaseState.PURCHASED, entry.getValue()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /** Answers one product per requested id, titled "Remove Ads" at "$1.99". */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType(),
                    "Remove Ads", "Remove Ads", "$1.99"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** The user always backs out: answers USER_CANCELED to the purchases listener and returns it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult canceled = result(BillingResponseCode.USER_CANCELED, "The stand-in never completes a purchase.");
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(canceled, null);
            }
        });
        return canceled;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        boolean found = false;
        synchronized (STORE) {
            for (Map.Entry<String, Boolean> entry : STORE.entrySet()) {
                if (tokenFor(entry.getKey()).equals(params.getPurchaseToken())) {
                    entry.setValue(Boolean.TRUE);
                    found = true;
                }
            }
        }
        final BillingResult answer = found
                ? result(BillingResponseCode.OK, "")
                : result(ITEM_NOT_OWNED, "No purchase with this token.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    private static String tokenFor(String productId) {
        return "token-" + productId;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
