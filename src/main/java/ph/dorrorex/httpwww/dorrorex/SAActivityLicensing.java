/*
 * Runs the license purchase screen on top of BillingManager, which is created and connected in
 * onCreate with this activity as its ViewCallbacks. Every callback is posted to the UI thread with
 * runOnUiThread before it touches views or dialogs. Setup failures and errors show a
 * non-cancelable dialog whose OK finishes the screen; a true result asks for SKU details; onReady
 * refreshes the views, ends loading and stores the next item's SKU ordinal in AppSettings. The
 * purchase button buys the current item, and the "see all" links pass the item list to
 * SAActivityVolumeLicensing. The USB-detach receiver is released in onDestroy, and billing is
 * disconnected in onDetachedFromWindow.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class SAActivityLicensing extends AppCompatActivity implements ViewCallbacks {
    /**
     * Process-wide settings singleton; updateLicenseState writes the preferred display index here.
     */
    private final AppSettings appPreferences = AppSettings.getInstance();
    private BroadcastReceiver usbDetachReceiver;
    /**
     * Weak handle to this activity, checked before a dialog is shown or the screen is finished.
     */
    private WeakReference activityRef;
    private ProgressBar progressBar;
    private Button purchaseButton;
    private TextView licenseTermsView;
    private TextView seeAllLicensesView;
    private TextView seeAllLicensesFooterView;
    private BillingManager billingManager;

    /**
     * Stores -1 when there is no next item, or when the manager reports an inconsistency (that
     * case also shows the purchase-failed dialog). Otherwise it stores the ordinal of the
     * LicenseSku constant whose name equals the item id, e.g. the third constant gives 2. The id
     * must match a constant name exactly, or valueOf throws IllegalArgumentException.
     */
    private void updateLicenseState() {
        int licenseIndex = -1;
        if (billingManager.getNextItem() != null) {
            if (billingManager.hasInconsistent()) {
                appPreferences.setPreferredDisplayIndex(-1);
                showPurchaseFailedDialog();
                return;
            }
            licenseIndex = BillingManager.LicenseSku.valueOf(billingManager.getNextItem().getId()).ordinal();
        }
        appPreferences.setPreferredDisplayIndex(licenseIndex);
    }

    /**
     * Chooses among three layouts by the current item: none, the default license, or another
     * license. Each looked-up view may be absent from the layout, hence the null checks.
     */
    private void updateLicenseViews() {
        View currentLicenseLayout = findViewById(R.id.currentLicenseLayout);
        View noLicenseLayout = findViewById(R.id.noLicenseLayout);
        View footerMoreLicenses = findViewById(R.id.seeAllLicensesFooter);
        TextView currentLicenseView = (TextView)findViewById(R.id.currentLicenseText);
        View licenseExpiry = findViewById(R.id.licenseExpiry);
        TextView licenseVolume = (TextView)findViewById(R.id.licenseVolume);
        TextView licensePrice = (TextView)findViewById(R.id.licensePrice);
        TextView licenseNoFreeTab = (TextView)findViewById(R.id.licenseNoFreeTab);
        DisplayItem currentItem = billingManager.getCurrentItem();

        if (currentItem == null) {
            if (currentLicenseLayout != null) {
                currentLicenseLayout.setVisibility(View.GONE);
            }
            if (noLicenseLayout != null) {
                noLicenseLayout.setVisibility(View.GONE);
            }
            if (footerMoreLicenses != null) {
                footerMoreLicenses.setVisibility(View.VISIBLE);
            }
        } else if (currentItem.getId().equals(BillingManager.DEFAULT_LICENSE.toString())) {
            if (currentLicenseView != null) {
                // The "<price>" placeholder in the view's existing text is replaced in place, so a
                // later call finds no placeholder and leaves the text from the first call.
                currentLicenseView.setText(currentLicenseView.getText().toString().replace("<price>", currentItem.getAddress()));
            }
            if (licenseNoFreeTab != null) {
                licenseNoFreeTab.setText(currentItem.getAddress());
            }
        } else {
            if (currentLicenseView != null) {
                // Example: address "X" and serial "12\n34" produce "X", then the separator string,
                // then "1234", because newlines are stripped from the serial.
                currentLicenseView.setText(String.format("%s%s%s", currentItem.getAddress(), getString(R.string.licenseTextSeparator), (currentItem.getSerial().replace("\n", ""))));
            }
            if (licenseExpiry != null) {
                licenseExpiry.setVisibility(View.GONE);
            }
            if (licenseNoFreeTab != null) {
                licenseNoFreeTab.setText(currentItem.getAddress());
            }
        }

        if (billingManager.getNextItem() != null) {
            if (licenseVolume != null) {
                licenseVolume.setText(billingManager.getNextItem().getShortLabel(this));
            }
            if (licensePrice != null) {
                licensePrice.setText(billingManager.getNextItem().getAddress());
            }
        }
    }

    /**
     * While loading, the spinner shows and the four clickable views are disabled, so another
     * purchase or navigation cannot start until a result arrives.
     */
    private void setLoadingState(boolean isLoading) {
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (licenseTermsView != null) {
            licenseTermsView.setEnabled(!isLoading);
        }
        if (purchaseButton != null) {
            purchaseButton.setEnabled(!isLoading);
        }
        if (seeAllLicensesView != null) {
            seeAllLicensesView.setEnabled(!isLoading);
        }
        if (seeAllLicensesFooterView != null) {
            seeAllLicensesFooterView.setEnabled(!isLoading);
        }
    }

    private void showLicenseDialog() {
        OptionDialog licenseDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex, getString(R.string.licensingErrorTitle), getString(R.string.licensingErrorMessage), getString(android.R.string.ok), null);
        licenseDialog.setCancelable(false);
        licenseDialog.setPositiveListener(view -> dismissAndFinish(licenseDialog, view));
        // Shows nothing if the activity is gone, finishing or destroyed, so the dialog is never
        // attached to a window that is going away.
        if (activityRef.get() == null || ((SAActivityLicensing)activityRef.get()).isFinishing()) {
            return;
        }
        if (((SAActivityLicensing)activityRef.get()).isDestroyed()) {
            return;
        }
        licenseDialog.show();
    }

    private void showPurchaseFailedDialog() {
        // Unlike the license dialog, this one has no lifecycle guard, and OK only dismisses it.
        OptionDialog purchaseFailedDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex, getString(R.string.purchaseFailedTitle), getString(R.string.purchaseFailedMessage), getString(android.R.string.ok), null);
        purchaseFailedDialog.setCancelable(false);
        purchaseFailedDialog.setPositiveListener(view -> dismissDialog(purchaseFailedDialog, view));
        purchaseFailedDialog.show();
    }

    private void dismissAndFinish(OptionDialog licenseDialog, View view) {
        // If the activity is already gone or finishing, the click does nothing and the dialog
        // stays open.
        if (activityRef.get() == null || ((SAActivityLicensing)activityRef.get()).isFinishing()) {
            return;
        }
        licenseDialog.dismiss();
        ((SAActivityLicensing)activityRef.get()).finish();
    }

    private static void dismissDialog(OptionDialog purchaseFailedDialog, View view) {
        purchaseFailedDialog.dismiss();
    }

    private void handleLicenseResult(boolean result) {
        if (result) {
            billingManager.querySkuDetails();
            return;
        }
        // handleLicenseResult already runs on the UI thread, so runOnUiThread runs the dialog code
        // immediately instead of queuing it.
        runOnUiThread(this::showLicenseDialog);
    }

    private void onPurchaseSucceeded() {
        // Duration 1 is Toast.LENGTH_LONG. Purchases are queried again so the screen can pick up
        // the new state.
        AndroidUtil.showAppToast(this, "Purchasing successful!", 1);
        billingManager.queryPurchases();
    }

    /**
     * Codes 1, 2, 3 and 5 each have their own message, and every other code gets the default one.
     * Loading ends so the buttons work again.
     */
    private void showPurchaseError(int responseCode) {
        String errorMessage;
        if (responseCode == 1) {
            errorMessage = getString(R.string.purchaseErrorCode1Message);
        } else if (responseCode == 3) {
            errorMessage = getString(R.string.purchaseErrorCode3Message);
        } else if (responseCode == 2) {
            errorMessage = getString(R.string.purchaseErrorCode2Message);
        } else if (responseCode == 5) {
            errorMessage = getString(R.string.purchaseErrorCode5Message);
        } else {
            errorMessage = getString(R.string.purchaseErrorDefaultMessage);
        }
        AndroidUtil.showAppToast(this, errorMessage, 1);
        setLoadingState(false);
    }

    private void showPendingPurchaseMessage() {
        AndroidUtil.showAppToast(this, "Current purchase is now in pending state. Please wait!", 1);
    }

    private void refreshBillingState() {
        billingManager.queryPurchases();
    }

    /**
     * The views are refreshed before updateLicenseState, so a purchase-failed dialog it raises
     * appears over already-updated content.
     */
    private void onLicenseDataUpdated() {
        updateLicenseViews();
        setLoadingState(false);
        updateLicenseState();
    }

    @Override
    public void onSetupFailed() {
        runOnUiThread(this::showLicenseDialog);
    }

    @Override
    public void onConnected() {
        runOnUiThread(this::showPendingPurchaseMessage);
    }

    @Override
    public void onResult(boolean b) {
        // The boolean is captured by the lambda and handled on the UI thread.
        runOnUiThread(() -> handleLicenseResult(b));
    }

    @Override
    public void onNoPurchases() {
        runOnUiThread(this::onPurchaseSucceeded);
    }

    @Override
    public void onError(int responseCode, String debugMessage) {
        // Every error code takes the same path as a setup failure: the blocking dialog that closes
        // the screen.
        runOnUiThread(this::showLicenseDialog);
    }

    @Override
    public void onDisconnected() {
        // A disconnect triggers a new purchase query.
        runOnUiThread(this::refreshBillingState);
    }

    @Override
    public void onResponseCode(int responseCode) {
        runOnUiThread(() -> showPurchaseError(responseCode));
    }

    @Override
    public void onReady() {
        runOnUiThread(this::onLicenseDataUpdated);
    }

    @Override
    public void onBackPressed() {
        // -1 is Activity.RESULT_OK; it is set before super so it is delivered when the activity
        // finishes.
        setResult(-1);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or each would return null.
        setContentView(R.layout.activityLicensing);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getLayoutInflater().inflate(R.layout.activityLicensing, null);
        activityRef = new WeakReference(this);
        progressBar = findViewById(R.id.progressBar);
        licenseTermsView = findViewById(R.id.licenseTerms);
        if (licenseTermsView != null) {
            licenseTermsView.setOnClickListener(this::onLicenseTerms);
        }
        purchaseButton = findViewById(R.id.purchaseButton);
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(this::onPurchaseLicense);
        }
        seeAllLicensesView = findViewById(R.id.seeAllLicenses);
        if (seeAllLicensesView != null) {
            seeAllLicensesView.setOnClickListener(this::onSeeAllOtherLicenses);
        }
        seeAllLicensesFooterView = findViewById(R.id.seeAllLicensesFooter);
        if (seeAllLicensesFooterView != null) {
            seeAllLicensesFooterView.setOnClickListener(this::onSeeAllOtherLicenses);
        }
        // Loading stays on until onReady or a purchase error clears it.
        setLoadingState(true);
        // The helper registers the receiver itself (a second registration showed each notice
        // twice); it is unregistered in onDestroy.
        usbDetachReceiver = AndroidUtil.registerUsbDetachNotice(this);
        // Attaches the application context only when the settings have not been loaded yet, so the
        // singleton does not hold this activity.
        if (appPreferences.getPreferences() == null) {
            appPreferences.attachContext(getApplicationContext());
        }
        billingManager = new BillingManager(this, this);
        // connect starts the billing flow whose results come back through the callback methods
        // above.
        billingManager.connect();
    }

    @Override
    protected void onDestroy() {
        if (usbDetachReceiver != null) {
            // The receiver is null when the helper registered nothing, and then there is nothing
            // to unregister.
            unregisterReceiver(usbDetachReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Billing is disconnected when the window detaches, before the activity's own teardown in
        // super.
        billingManager.disconnect();
        super.onDetachedFromWindow();
    }

    public void onLicenseTerms(View view) {
        try {
            // Any failure to open the terms link, such as no app that can handle the URL, becomes
            // a toast instead of a crash.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.licenseTermsUrl))));
        } catch (Exception e) {
            AndroidUtil.showAppToast(this, getString(R.string.openLinkFailedMessage), 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is android.R.id.home, so up reports RESULT_OK just as back does.
        if (item.getItemId() == 16908332) {
            setResult(-1);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPurchaseLicense(View view) {
        // Does nothing while there is no current item; otherwise loading stays on until an error
        // or a data update ends it.
        if (billingManager.getCurrentItem() != null) {
            setLoadingState(true);
            billingManager.purchase(billingManager.getCurrentItem().getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSeeAllOtherLicenses(View view) {
        Intent licensingIntent = new Intent(this, SAActivityVolumeLicensing.class);
        // The cast requires the list returned by getItems to be Serializable at runtime, or it
        // throws ClassCastException here.
        licensingIntent.putExtra("intent_extra_licensing_item_list", (Serializable) billingManager.getItems());
        this.startActivity(licensingIntent);
    }
}
