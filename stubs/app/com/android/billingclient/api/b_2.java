// Stand-in for Google Play Billing (not served by Maven Central): BillingClient, under the
// obfuscated names the app uses. It talks to no store and answers "not purchased": no purchases
// are held, and every purchase flow ends unbought (BILLING_UNAVAILABLE). Only a test's own call
// to setPurchasesForTest changes what queryPurchasesAsync returns, and only disconnectServiceForTest
// disconnects the service; nothing in the app calls either.
// Every callback is posted to the main Looper, as the real library calls back on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b_2 {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;

    /** What queryPurchasesAsync returns; empty unless a test sets it. */
    private static final List<Purchase> heldPurchases = new CopyOnWriteArrayList<Purchase>();

    /** The state listener of the last client started; only disconnectServiceForTest calls it. */
    private static volatile K.d_2 lastStateListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final K.g_2 purchasesUpdatedListener;

    private b_2(K.g_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: replaces the purchases the stand-in holds (none by default; no arguments clears
     * them). For tests only.
     */
    public static void setPurchasesForTest(Purchase... purchases) {
        heldPurchases.clear();
        heldPurchases.addAll(Arrays.asList(purchases));
    }

    /**
     * Test hook: the billing service disconnects (onBillingServiceDisconnected reaches the last
     * client's state listener). For tests only.
     */
    public static void disconnectServiceForTest() {
        final K.d_2 listener = lastStateListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::a);
        }
    }

    /** newBuilder */
    public static Builder d(Context context) {
        return new Builder();
    }

    /** acknowledgePurchase */
    public void a(K.a_2 params, K.b_2 listener) {
        // Marks only held purchases with an equal token, yet always reports OK, where Play Billing
        // asks the store.
        for (Purchase purchase : heldPurchases) {
            if (purchase.e() != null && purchase.e().equals(params.a())) {
                purchase.setAcknowledged();
            }
        }
        final e_2 result = new e_2(OK, "");
        mainHandler.post(() -> listener.a(result));
    }

    /** endConnection: nothing to close. */
    public void b() {
    }

    /** launchBillingFlow: no store here, so the flow ends unbought. */
    public e_2 c(Activity activity, d_2 params) {
        final e_2 result = new e_2(BILLING_UNAVAILABLE, "Billing is not available (stand-in)");
        mainHandler.post(() -> purchasesUpdatedListener.a(result, null));
        return result;
    }

    /** queryProductDetailsAsync: one product per requested id, described from the id. */
    public void e(h_2 params, K.e_2 listener) {
        final List<g_2> details = new ArrayList<g_2>();
        // Invents a product for every id, priced US$1.99 to US$100.99 (floorMod gives 0 to 99,
        // plus 1); Play Billing returns only products the store knows.
        for (h_2.b_2 product : params.getProductList()) {
            String id = product.getProductId();
            details.add(new g_2(id,
                    id.replace('_', ' '),
                    "Product " + id,
                    String.format(Locale.US, "US$%d.99", 1 + Math.floorMod(id.hashCode(), 100))));
        }
        final e_2 result = new e_2(OK, "");
        mainHandler.post(() -> listener.a(result, new i_2(details)));
    }

    /** queryPurchasesAsync: the purchases the stand-in holds. */
    public void f(K.h_2 params, K.f_2 listener) {
        // Ignores the product type in params, where Play Billing returns only purchases of that
        // type.
        final List<Purchase> purchases = new ArrayList<Purchase>(heldPurchases);
        final e_2 result = new e_2(OK, "");
        mainHandler.post(() -> listener.a(result, purchases));
    }

    /** startConnection */
    public void g(K.d_2 listener) {
        lastStateListener = listener;
        final e_2 result = new e_2(OK, "");
        mainHandler.post(() -> listener.b(result));
    }

    public static final class Builder {
        private K.g_2 listener;

        /** build */
        public b_2 a() {
            // Builds with no listener or pending-purchase setting, where Play Billing's build()
            // throws IllegalArgumentException.
            return new b_2(listener);
        }

        /** enablePendingPurchases */
        public Builder b(f_2 pendingPurchasesParams) {
            return this;
        }

        /** setListener */
        public Builder c(K.g_2 listener) {
            this.listener = listener;
            return this;
        }
    }
}
