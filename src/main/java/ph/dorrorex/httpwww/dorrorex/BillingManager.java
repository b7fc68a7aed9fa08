/*
 * Holds product details and purchases for a fixed ladder of license products and turns them into
 * DisplayItem rows with purchase states, reporting each step through ViewCallbacks. connect builds
 * the client and passes this object in as its K.g_2, whose a() handles incoming purchase lists.
 * querySkuDetails fills skuDetails through onSkuDetails, and queryPurchases fills purchases
 * through onPurchasesQueried, which then calls buildItemList. items stays null until both lists
 * are set, and getItems, getCurrentItem, getNextItem and hasInconsistent read that list.
 * disconnect sets a flag that stops later setup-failure reports from the connection listener.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps Google Play Billing for the business license products. The helper keeps track of product
 * details and purchase state, and notifies the supplied ViewCallbacks so UI components can react
 * to connection and purchase events.
 */
public class BillingManager implements K.g_2 {

    /**
     * Declaration order is the ladder order: buildItemList walks values() in this order, and
     * querySkuDetails requests each constant's toString as a product id.
     */
    public enum LicenseSku {
        dorrorex_business_license_device_1,
        dorrorex_business_license_device_upgrade_1_to_5,
        dorrorex_business_license_device_upgrade_5_to_10,
        dorrorex_business_license_device_upgrade_10_to_15,
        dorrorex_business_license_device_upgrade_15_to_20,
        dorrorex_business_license_device_upgrade_20_to_25,
        dorrorex_business_license_device_upgrade_25_to_30,
        dorrorex_business_license_device_upgrade_30_to_35,
        dorrorex_business_license_device_upgrade_35_to_40,
        dorrorex_business_license_device_upgrade_40_to_45,
        dorrorex_business_license_device_upgrade_45_to_50,
        dorrorex_business_license_device_upgrade_50_to_75,
        dorrorex_business_license_device_upgrade_75_to_100
    }

    private final Activity activity;
    private final ViewCallbacks callback;

    /**
     * Replaced on every connect; the queries, purchase, disconnect and the call in handlePurchase
     * all go through it, so connect must run before any of them.
     */
    private com.android.billingclient.api.b_2 billingClient;

    /**
     * Null until an onSkuDetails call with c() == 0; purchase and buildItemList both read it.
     */
    private List<com.android.billingclient.api.g_2> skuDetails;
    /**
     * Assigned only in onPurchasesQueried when no entry has g() false; getAccountId and
     * buildItemList read it.
     */
    private List<Purchase> purchases;
    /**
     * One entry per LicenseSku constant found in skuDetails, kept in LicenseSku order.
     */
    private List<DisplayItem> items;

    /**
     * Set only by disconnect and never cleared, so once it is set even a later connect on this
     * instance no longer reports onSetupFailed from a().
     */
    private AtomicBoolean disconnecting = new AtomicBoolean(false);

    /**
     * The first LicenseSku constant.
     */
    public static final LicenseSku DEFAULT_LICENSE = LicenseSku.dorrorex_business_license_device_1;

    /**
     * Stores references only; nothing is connected until connect is called.
     */
    public BillingManager(Activity activity, ViewCallbacks callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * When d() is 1, it calls billingClient.a with params built from e() and sends the result to
     * onAcknowledged. When d() is 2, it calls callback.onConnected. Any other value does nothing.
     */
    private void handlePurchase(Purchase purchase) {

        // Purchase state 1: purchased
        if (purchase.d() == 1) {

            BillingManager self = this;
            billingClient.a(K.a_2.b().b(purchase.e()).a(), billingResult -> {

                self.onAcknowledged(billingResult);
            });

        // Purchase state 2: pending
        } else if (purchase.d() == 2) {

            callback.onConnected();
        }
    }

    /**
     * Uses Settings.Secure.ANDROID_ID, and falls back to AndroidUtil.getDeviceId when that value
     * is null or empty or reading it throws.
     */
    private String getDeviceId() {
        String result;
        try {
            ContentResolver cr = activity.getContentResolver();
            String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
            if (android_id == null || android_id.isEmpty()) {

                result = AndroidUtil.getDeviceId(activity);

            } else {

                result = android_id;
            }

        } catch (Exception ex) {

            result = AndroidUtil.getDeviceId(activity);
        }
        return result;
    }

    /**
     * Returns the first non-empty a().a() among purchases. With no such purchase it returns a new
     * random UUID, so repeated calls give different ids.
     */
    private String getAccountId() {
        String result = UUID.randomUUID().toString();
        for (Purchase purchase : purchases) {
            if (purchase.a() != null && purchase.a().a() != null) {
                if (!purchase.a().a().isEmpty()) {
                    result = purchase.a().a();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns early unless both skuDetails and purchases are set. It then derives states in three
     * passes: Purchased from purchases, Inconsistent spreading backwards, and one
     * SingleNextToPurchase. Example [Purchased, NotPurchased, Purchased, NotPurchased]: index 1
     * becomes Inconsistent and index 3 becomes SingleNextToPurchase.
     */
    private void buildItemList() {
        if (skuDetails == null || purchases == null) {
            return;
        }

        items = new ArrayList<DisplayItem>();
        for (int i = 0; i < LicenseSku.values().length; ++i) {
            LicenseSku currentSku = LicenseSku.values()[i];
            for (com.android.billingclient.api.g_2 sku : skuDetails) {
                if (sku.d().equals(currentSku.toString())) {

                    String id = sku.d();
                    String title = sku.g();
                    String price = sku.b().a();
                    String description = sku.a();

                    // Known product: add a new entry
                    DisplayItem newItem = new DisplayItem(id, title, price, description);

                    // Mark it purchased if a matching purchase exists
                    for (Purchase purchase : purchases) {

                        // Only purchases with products that are acknowledged and in purchased state count
                        if (!purchase.c().isEmpty() && purchase.g() && purchase.d() == 1) {

                            // Only the first entry of c() is compared, so a purchase listing
                            // several products counts only for its first one.
                            String skuStr = purchase.c().get(0);
                            if (skuStr.equals(sku.d())) {

                                newItem.setStatus(DisplayItem.PurchaseState.Purchased);
                                break;
                            }
                        }
                    }

                    // Add it
                    items.add(newItem);
                    // Stops at the first matching detail, so duplicate ids in skuDetails still
                    // give one item per LicenseSku constant.
                    break;
                }
            }
        }

        // Mark not purchased items that precede a purchased or inconsistent one as Inconsistent
        for (int i = items.size() - 1; i >= 0; i--) {
            if (i - 1 < 0) {
                break;
            }

            DisplayItem itemPurchased = items.get(i);
            DisplayItem itemNotPurchased = items.get(i - 1);

            // Walking from the end lets the mark chain backwards. With [NotPurchased,
            // NotPurchased, Purchased], index 1 becomes Inconsistent, and index 0 then sees that
            // and also becomes Inconsistent.
            if (itemNotPurchased.getStatus() == DisplayItem.PurchaseState.NotPurchased) {
                if (itemPurchased.getStatus() == DisplayItem.PurchaseState.Purchased || itemPurchased.getStatus() == DisplayItem.PurchaseState.Inconsistent) {

                    itemNotPurchased.setStatus(DisplayItem.PurchaseState.Inconsistent);
                }
            }
        }

        // Without purchases the first item is next
        int start = 0;
        if (!purchases.isEmpty()) {

            // Find the latest purchased item, the one after it is next
            DisplayItem previousDisplay = null;
            // Keeps the last Purchased index, so gaps before it do not move start.
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).getStatus() == DisplayItem.PurchaseState.Purchased) {
                    previousDisplay = items.get(i);
                }
            }

            // Purchases exist but none made an item Purchased: as without purchases, the first item
            // is next (indexOf(null) is -1, so start below stays 0).

            start = items.indexOf(previousDisplay) + 1;
            // With 3 items and the third Purchased, start is 3 and the method returns without
            // marking any item SingleNextToPurchase.
            if (start >= items.size()) {
                return;
            }
        }

        // Mark the next item to purchase
        items.get(start).setStatus(DisplayItem.PurchaseState.SingleNextToPurchase);

    }

    /**
     * c() == 0 leads to onNoPurchases; any other code goes with a() to onError.
     */
    private void onAcknowledged(com.android.billingclient.api.e_2 result) {
        if (result.c() == 0) {
            callback.onNoPurchases();
        } else {
            callback.onError(result.c(), result.a());
        }
    }

    /**
     * skuDetails is replaced only when c() is 0; otherwise the previous list stays and onSetupFailed is
     * called.
     */
    private void onSkuDetails(com.android.billingclient.api.e_2 result, com.android.billingclient.api.i_2 skuDetailsList) {

        if (result.c() != 0) {
            callback.onSetupFailed();
        } else {
            this.skuDetails = skuDetailsList.a();
            // Success does not rebuild items; buildItemList runs only from onPurchasesQueried.
            callback.onDisconnected();
        }
    }

    /**
     * If any purchase has g() false, only the first such purchase goes to handlePurchase, and
     * purchases, items and onReady are all skipped on that pass. Otherwise the list is stored,
     * items is rebuilt and onReady follows.
     */
    private void onPurchasesQueried(com.android.billingclient.api.e_2 result, List<Purchase> purchaseList) {

        if (result.c() != 0) {
            callback.onSetupFailed();
        } else {

            Purchase findPurchase = null;
            for (Purchase p : purchaseList) {
                if (!p.g()) {
                    findPurchase = p;
                    break;
                }
            }

            if (findPurchase != null) {

                handlePurchase(findPurchase);

            } else {

                this.purchases = purchaseList;
                buildItemList();
                callback.onReady();
            }
        }
    }

    /**
     * A non-zero c() or a null list is passed to onResponseCode as the raw code. Otherwise each
     * purchase goes to handlePurchase; purchases and items are not updated here.
     */
    @Override
    public void a(com.android.billingclient.api.e_2 result, List purchaseList) {

        if (result.c() != 0 || purchaseList == null) {

            callback.onResponseCode(result.c());
        } else {

            for (Purchase p : (List<Purchase>) purchaseList) {
                handlePurchase(p);
            }
        }
    }

    /**
     * Returns the item just before the current one. With no current item it returns the last item,
     * and with the current item at index 0 it returns null. A current item at index 2 gives index
     * 1.
     */
    public DisplayItem getNextItem() {

        if (this.items.isEmpty()) {
            return null;
        }

        DisplayItem result = getCurrentItem();
        if (result == null) {
            result = this.items.get(this.items.size() - 1);
        } else {
            int i = this.items.indexOf(result);
            if (i == 0) {
                return null;
            }
            result = this.items.get(i - 1);
        }

        return result;
    }

    public List<DisplayItem> getItems() {
        return items;
    }

    /**
     * Inconsistent items always sit before the SingleNextToPurchase one, so when any exist this
     * returns the earliest Inconsistent item.
     */
    public DisplayItem getCurrentItem() {

        for (int i = 0; i < items.size(); ++i) {

            DisplayItem item = items.get(i);
            if (item.getStatus() == DisplayItem.PurchaseState.SingleNextToPurchase || item.getStatus() == DisplayItem.PurchaseState.Inconsistent) {
                return item;
            }
        }

        return null;
    }

    /**
     * Each call builds a new client and replaces the field. Results arrive through the listener:
     * b() reports onResult(c() == 0), and a() reports onSetupFailed unless disconnecting is set.
     */
    public void connect() {

        // c(this) hands this object, as its K.g_2, to the builder.
        this.billingClient = com.android.billingclient.api.b_2.d(activity)
                .c(this)
                .b(com.android.billingclient.api.f_2.c().b().a())
                .a();

        this.billingClient.g(new K.d_2() {

            @Override
            public void b(com.android.billingclient.api.e_2 billingResult) {

                callback.onResult(billingResult.c() == 0);
            }
            @Override
            public void a() {

                if (!disconnecting.get()) {
                    callback.onSetupFailed();
                }
            }
        });
    }

    /**
     * True when buildItemList has marked some unpurchased item that sits before a purchased or
     * inconsistent one.
     */
    public boolean hasInconsistent() {

        boolean result = false;
        for (int i = 0; i < items.size(); ++i) {

            DisplayItem item = items.get(i);
            if (item.getStatus() == DisplayItem.PurchaseState.Inconsistent) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Both ids are computed before the lookup. An sku matching no d() in skuDetails returns
     * silently without starting a flow.
     */
    public void purchase(String sku) {

        String accountId = getAccountId();
        String deviceId = getDeviceId();

        com.android.billingclient.api.g_2 skuDetail = null;
        for (com.android.billingclient.api.g_2 item : skuDetails) {

            if (item.d().equals(sku)) {

                skuDetail = item;
                break;
            }
        }

        if (skuDetail == null) {
            return;
        }

        com.android.billingclient.api.d_2.b_2 productDetailsParams = com.android.billingclient.api.d_2.b_2.a().b(skuDetail).a();
        com.android.billingclient.api.d_2 billingFlowParams = com.android.billingclient.api.d_2.a()
            .d(ImmutableList.of(productDetailsParams))
            .b(accountId)
            .c(deviceId)
            .a();

        billingClient.c(activity, billingFlowParams);
    }

    /**
     * Asks for every LicenseSku name with type "inapp" in a single query; onSkuDetails gets the
     * result.
     */
    public void querySkuDetails() {

        List<com.android.billingclient.api.h_2.b_2> skuList = new ArrayList<com.android.billingclient.api.h_2.b_2>();
        for (LicenseSku sku : LicenseSku.values()) {

            com.android.billingclient.api.h_2.b_2 product = com.android.billingclient.api.h_2.b_2.a()
                    .b(sku.toString())
                    .c("inapp")
                    .a();

            skuList.add(product);
        }

        com.android.billingclient.api.h_2 queryProductDetailsParams =
                com.android.billingclient.api.h_2.a()
                        .b(skuList)
                        .a();

        BillingManager self = this;
        billingClient.e(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            self.onSkuDetails(billingResult, productDetailsList);
        });
    }

    /**
     * onPurchasesQueried gets the result; it is the only place purchases is set and items is
     * rebuilt.
     */
    public void queryPurchases() {

        K.h_2 queryParams =
                K.h_2.a()
                        .b("inapp")
                        .a();

        BillingManager self = this;
        billingClient.f(queryParams, (billingResult, purchases) -> {

            self.onPurchasesQueried(billingResult, purchases);
        });
    }

    /**
     * The flag is set before calling b(), so any listener a() that runs afterwards skips onSetupFailed.
     */
    public void disconnect() {

        disconnecting.set(true);
        billingClient.b();
    }
}
