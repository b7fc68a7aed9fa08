/*
 * Receives BillingManager's reports as connection, product and purchase queries, acknowledgements
 * and purchase updates succeed or fail.
 */
package ph.dorrorex.httpwww.dorrorex;

interface ViewCallbacks {
    void onSetupFailed();
    void onConnected();
    void onResult(boolean isSupported);
    void onNoPurchases();
    void onError(int responseCode, String errorMessage);
    void onDisconnected();
    void onResponseCode(int responseCode);
    void onReady();
}
