// Stand-in for Google Play Billing (not served by Maven Central): AcknowledgePurchaseResponseListener.
package K;

public interface b_2 {
    /** onAcknowledgePurchaseResponse */
    void a(com.android.billingclient.api.e_2 billingResult);
}
