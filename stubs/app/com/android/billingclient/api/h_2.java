// Stand-in for Google Play Billing (not served by Maven Central): QueryProductDetailsParams,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class h_2 {
    private final List<b_2> productList;

    private h_2(List<b_2> productList) {
        this.productList = productList;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }

    List<b_2> getProductList() {
        return productList;
    }

    public static final class Builder {
        private List<b_2> productList = new ArrayList<b_2>();

        /** setProductList */
        public Builder b(List<b_2> productList) {
            this.productList = new ArrayList<b_2>(productList);
            return this;
        }

        /** build */
        public h_2 a() {
            // Builds even from an empty list here, whereas Play Billing throws
            // IllegalArgumentException for an empty list or mixed product types.
            return new h_2(productList);
        }
    }

    /** QueryProductDetailsParams.Product */
    public static final class b_2 {
        private final String productId;
        private final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /** newBuilder */
        public static Builder a() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        public static final class Builder {
            private String productId;
            private String productType;

            /** setProductId */
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** setProductType */
            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            /** build */
            public b_2 a() {
                // Accepts a missing id or type, which Play Billing rejects.
                return new b_2(productId, productType);
            }
        }
    }
}
