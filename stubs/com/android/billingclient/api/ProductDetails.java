// Stand-in for the Google Play Billing Library's ProductDetails (Play billing is not rebuilt): a product's name and price.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final String name;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String name, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.name = name;
        // Always present in this stub, whatever the product type; the real
        // getOneTimePurchaseOfferDetails gives null for products without a one-time offer, such as
        // subscriptions.
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
