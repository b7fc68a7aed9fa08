// Stand-in for Google Play Billing (not served by Maven Central): PendingPurchasesParams,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

public final class f_2 {
    private final boolean oneTimeProducts;

    private f_2(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    /** newBuilder */
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        /** enableOneTimeProducts */
        public Builder b() {
            this.oneTimeProducts = true;
            return this;
        }

        /** build */
        public f_2 a() {
            return new f_2(oneTimeProducts);
        }
    }
}
