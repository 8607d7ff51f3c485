// Stand-in for the Google Play Billing Library's QueryProductDetailsParams (Play billing is not rebuilt): the products to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsParams {

    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    List<Product> getProductList() {
        return productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<Product> productList;

        private Builder() {
        }

        /**
         * Mixed product types are accepted here; the real builder rejects a list whose products
         * are not all of one type.
         */
        public Builder setProductList(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            if (productList == null || productList.isEmpty()) {
                throw new IllegalArgumentException("setProductList(...) needs at least one product.");
            }
            return new QueryProductDetailsParams(
                    Collections.unmodifiableList(new ArrayList<>(productList)));
        }
    }

    public static class Product {

        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        String getProductId() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {

            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                if (productId == null) {
                    throw new IllegalArgumentException("setProductId(...) is required.");
                }
                if (productType == null) {
                    throw new IllegalArgumentException("setProductType(...) is required.");
                }
                return new Product(productId, productType);
            }
        }
    }
}
