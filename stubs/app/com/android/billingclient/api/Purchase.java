// Stand-in for Google Play Billing (not served by Maven Central): Purchase, with the getters the
// app calls under their obfuscated names. The stand-in holds none unless a test hands it one
// through b_2.setPurchasesForTest.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private volatile boolean acknowledged;

    /** purchaseState: 1 PURCHASED, 2 PENDING. */
    public Purchase(List<String> products, int purchaseState, String purchaseToken, boolean acknowledged,
                    String obfuscatedAccountId) {
        this.products = new ArrayList<String>(products);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
    }

    /** getAccountIdentifiers */
    public AccountIdentifiers a() {
        return accountIdentifiers;
    }

    /** getProducts */
    public List<String> c() {
        return products;
    }

    /** getPurchaseState */
    public int d() {
        return purchaseState;
    }

    /** getPurchaseToken */
    public String e() {
        return purchaseToken;
    }

    /** isAcknowledged */
    public boolean g() {
        return acknowledged;
    }

    void setAcknowledged() {
        // Play Billing's Purchase is immutable; this stub flips the flag when acknowledgePurchase
        // matches its token.
        acknowledged = true;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        /** getObfuscatedAccountId */
        public String a() {
            return obfuscatedAccountId;
        }
    }
}
