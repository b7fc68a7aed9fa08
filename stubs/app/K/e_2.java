// Stand-in for Google Play Billing (not served by Maven Central): ProductDetailsResponseListener.
package K;

import com.android.billingclient.api.i_2;

public interface e_2 {
    /** onProductDetailsResponse */
    void a(com.android.billingclient.api.e_2 billingResult, i_2 productDetailsResult);
}
