// Stand-in for Google Play Billing (not served by Maven Central): AcknowledgePurchaseParams,
// under the obfuscated name the app uses.
package K;

public final class a_2 {
    private final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    /** getPurchaseToken */
    public String a() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public a_2 a() {
            // Builds even with a null token, where Play Billing's build() throws
            // IllegalArgumentException.
            return new a_2(purchaseToken);
        }
    }
}
