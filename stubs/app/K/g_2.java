// Stand-in for Google Play Billing (not served by Maven Central): PurchasesUpdatedListener,
// under the obfuscated name the app uses.
package K;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface g_2 {
    /** onPurchasesUpdated: the result of a purchase flow; the list is null when nothing was bought. */
    void a(e_2 billingResult, List<Purchase> purchases);
}
