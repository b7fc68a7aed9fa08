// Stand-in for Google Play Billing (not served by Maven Central): BillingFlowParams,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    private final List<b_2> productDetailsParamsList;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    private d_2(List<b_2> productDetailsParamsList, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<b_2> productDetailsParamsList = new ArrayList<b_2>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        /** setObfuscatedAccountId */
        public Builder b(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /** setObfuscatedProfileId */
        public Builder c(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /** setProductDetailsParamsList */
        public Builder d(List<b_2> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<b_2>(productDetailsParamsList);
            return this;
        }

        /** build */
        public d_2 a() {
            // Builds with an empty product list, where Play Billing's build() throws
            // IllegalArgumentException.
            return new d_2(productDetailsParamsList, obfuscatedAccountId, obfuscatedProfileId);
        }
    }

    /** BillingFlowParams.ProductDetailsParams */
    public static final class b_2 {
        private final g_2 productDetails;

        private b_2(g_2 productDetails) {
            this.productDetails = productDetails;
        }

        /** newBuilder */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private g_2 productDetails;

            /** setProductDetails */
            public Builder b(g_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** build */
            public b_2 a() {
                // Accepts null product details, which Play Billing's build() rejects.
                return new b_2(productDetails);
            }
        }
    }
}
