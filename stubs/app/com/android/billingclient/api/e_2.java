// Stand-in for Google Play Billing (not served by Maven Central): BillingResult,
// under the obfuscated name the app uses.
package com.android.billingclient.api;

public final class e_2 {
    private final int responseCode;
    private final String debugMessage;

    e_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** getDebugMessage */
    public String a() {
        return debugMessage;
    }

    /** getResponseCode (0 = OK) */
    public int c() {
        return responseCode;
    }
}
