// Stand-in for Google Play Billing (not served by Maven Central): QueryPurchasesParams,
// under the obfuscated name the app uses.
package K;

public final class h_2 {
    private final String productType;

    private h_2(String productType) {
        this.productType = productType;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }

    /** getProductType */
    public String b() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        /** setProductType */
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        /** build */
        public h_2 a() {
            // Builds even with a null type, where Play Billing's build() throws
            // IllegalArgumentException.
            return new h_2(productType);
        }
    }
}
