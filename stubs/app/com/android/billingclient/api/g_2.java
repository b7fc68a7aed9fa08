// Stand-in for Google Play Billing (not served by Maven Central): ProductDetails,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

public final class g_2 {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offerDetails;

    g_2(String productId, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    /** getDescription */
    public String a() {
        return description;
    }

    /** getOneTimePurchaseOfferDetails */
    public OneTimePurchaseOfferDetails b() {
        // Never null in this stub; Play Billing returns null for a product that is not a one-time
        // product.
        return offerDetails;
    }

    /** getProductId */
    public String d() {
        return productId;
    }

    /** getTitle */
    public String g() {
        return title;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** getFormattedPrice */
        public String a() {
            return formattedPrice;
        }
    }
}
