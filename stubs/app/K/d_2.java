// Stand-in for Google Play Billing (not served by Maven Central): BillingClientStateListener,
// under the obfuscated name the app uses.
package K;

import com.android.billingclient.api.e_2;

public interface d_2 {
    /** onBillingServiceDisconnected */
    void a();

    /** onBillingSetupFinished */
    void b(e_2 billingResult);
}
