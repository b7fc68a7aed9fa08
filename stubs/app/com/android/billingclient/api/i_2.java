// Stand-in for Google Play Billing (not served by Maven Central): QueryProductDetailsResult,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

import java.util.List;

public final class i_2 {
    private final List<g_2> productDetailsList;

    i_2(List<g_2> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /** getProductDetailsList */
    public List<g_2> a() {
        return productDetailsList;
    }
}
