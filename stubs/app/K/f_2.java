// Stand-in for Google Play Billing (not served by Maven Central): PurchasesResponseListener.
package K;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    /** onQueryPurchasesResponse */
    void a(com.android.billingclient.api.e_2 billingResult, List<Purchase> purchases);
}
