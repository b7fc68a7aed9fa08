/*
 * Robolectric tests for the licensing screens: the connect screen's menu opens licensing, which
 * lists the licence tiers with purchase marks derived from whatever purchases are set through
 * b_2.setPurchasesForTest. Helpers open the screen, wait until billing has answered, and read the
 * tier list by capturing the intent that "see all" would start. Each test reads the stored
 * preferred display index to see which tier the screen recorded as held. Purchases set on b_2
 * persist across tests until tearDown clears them.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Licensing screens (issue 9): licences listed and bought through the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class LicensingScreensTest {
    private static final String DEVICE_1 = "dorrorex_business_license_device_1";
    private static final String ITEMS = "intent_extra_licensing_item_list";
    private DisplayServer server;

    /**
     * Resets the purchase list to empty so the next test starts with nothing owned; the server is
     * stopped only when a test created one, since only the first test does.
     */
    @After
    public void tearDown() {
        b_2.setPurchasesForTest();
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the licensing screen from the connect screen's menu item and waits for the billing answers. */
    private static SAActivityLicensing openLicensing(SAActivityConnect connect) {
        // The menu click only queues an intent; AppRun.startNext then builds the licensing
        // activity from it, so these two calls must stay in this order.
        shadowOf(connect).clickMenuItem(R.id.action_licensing);
        SAActivityLicensing licensing = AppRun.startNext(connect, SAActivityLicensing.class);
        // The purchase button stays disabled until billing has answered, so its enabled state is
        // the signal that marks and texts are final; the wait gives up after 5000 ms.
        assertTrue("billing answers", AppRun.until(() -> licensing.findViewById(R.id.purchaseButton).isEnabled(), 5000));
        return licensing;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The items the screen hands to "see all", in list order. */
    @SuppressWarnings("unchecked")
    private static List<DisplayItem> items(SAActivityLicensing licensing) {
        // The click queues the volume-licensing intent without starting it; getNextStartedActivity
        // consumes that intent, so each call to items leaves no pending start behind.
        licensing.findViewById(R.id.seeAllLicenses).performClick();
        return (List<DisplayItem>) shadowOf(licensing).getNextStartedActivity().getSerializableExtra(ITEMS);
    }

    /** The purchase marks of those items: N not purchased, S next to buy, P purchased, I inconsistent. */
    private static String marks(SAActivityLicensing licensing) {
        StringBuilder s = new StringBuilder();
        for (DisplayItem item : items(licensing)) {
            // Takes the first letter of the status enum name, so thirteen tiers with only the
            // first one marked to buy read "SNNNNNNNNNNNN".
            s.append(item.getStatus().name().charAt(0));
        }
        return s.toString();
    }

    private static Purchase bought(String product, int state, boolean acknowledged) {
        // The token is built from the product id, so two purchases of different products never
        // share a token.
        return new Purchase(Collections.singletonList(product), state, "token-" + product, acknowledged, "account-1");
    }

    private static int preferredIndex() {
        return AppSettings.getInstance().getPreferredDisplayIndex();
    }

    @Test
    public void licensingFromMenuAndAfterMenuDisconnectListsProductsUnlicensed() throws Exception {
        server = new DisplayServer("Licence PC").start();
        SAActivityConnect connect = AppRun.launch();
        // Sets a non-default index so the check below proves that opening licensing overwrote it.
        AppSettings.getInstance().setPreferredDisplayIndex(3);

        SAActivityLicensing licensing = openLicensing(connect);
        String price = items(licensing).get(0).getAddress();
        String current = text(licensing, R.id.currentLicenseText);
        // The check needs the placeholder replaced and the real price present, not just one of the
        // two.
        assertTrue(current, !current.contains("<price>") && current.contains(price));
        assertEquals(price, text(licensing, R.id.licenseNoFreeTab));
        assertEquals(View.GONE, licensing.findViewById(R.id.progressBar).getVisibility());
        assertEquals("S" + "NNNNNNNNNNNN", marks(licensing));
        // With no purchases the screen records -1, replacing the 3 stored above.
        assertEquals(-1, preferredIndex());

        // The display screen reads the stored state: the identification packet names the basic licence.
        ExpandableListView list = connect.findViewById(R.id.list_servers);
        // Waits up to 15 s until discovery has added at least one group with at least one child,
        // so the child click below has a target.
        assertTrue("server listed", AppRun.until(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0
                && list.getExpandableListAdapter().getChildrenCount(0) > 0, 15000));
        list.expandGroup(0);
        // The child's packed position is converted to a flat list position because
        // performItemClick takes flat positions.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // Peek rather than get, so the intent stays queued for startNext and is also kept for the
        // result delivered further down.
        Intent display = shadowOf(connect).peekNextStartedActivity();
        assertEquals(SAActivityDisplay.class.getName(), display.getComponent().getClassName());
        AppRun.startNext(connect, SAActivityDisplay.class);
        assertTrue(server.received().toString(), AppRun.until(() -> server.received().stream().anyMatch(l -> l.contains("IDENTIFICATION client=0")), 15000));
        String ident = server.received().stream().filter(l -> l.contains("IDENTIFICATION client=0")).findFirst().get();
        // The spaces on both sides keep the match from succeeding on a longer number that merely
        // begins with the same ordinal.
        assertTrue(ident, ident.contains(" license=" + ProtocolConstants.LicenseType.PROTOCOL_SPCDSK_LICENSE_TYPE_NONCOMMERCIAL_BASIC.ordinal() + " "));

        // A menu disconnect on the display screen (result 769) opens licensing again.
        shadowOf(connect).receiveResult(display, 769, new Intent());
        SAActivityLicensing again = AppRun.startNext(connect, SAActivityLicensing.class);
        assertTrue(AppRun.until(() -> again.findViewById(R.id.purchaseButton).isEnabled(), 5000));
        // The reopened screen must show the same current-licence text as the first one.
        assertEquals(text(licensing, R.id.currentLicenseText), text(again, R.id.currentLicenseText));
    }

    @Test
    public void purchaseThroughTheStandInEndsNotPurchased() {
        SAActivityConnect connect = AppRun.launch();
        SAActivityLicensing licensing = openLicensing(connect);
        // Clears earlier toasts so the wait below only succeeds on a toast caused by this click.
        ShadowToast.reset();
        licensing.findViewById(R.id.purchaseButton).performClick();
        // The progress bar shows synchronously on the click, before billing answers.
        assertEquals(View.VISIBLE, licensing.findViewById(R.id.progressBar).getVisibility());
        assertTrue(AppRun.until(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertEquals(licensing.getString(R.string.purchaseErrorCode3Message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, licensing.findViewById(R.id.progressBar).getVisibility());
        assertTrue(licensing.findViewById(R.id.purchaseButton).isEnabled());
        // A failed purchase leaves the marks exactly as they were before the click.
        assertEquals("S" + "NNNNNNNNNNNN", marks(licensing));
    }

    @Test
    public void purchasesSetByTheTestFollowTheMarkRules() {
        SAActivityConnect connect = AppRun.launch();

        // device_1 owned: the first upgrade is next, device_1 is the licence held (index 0).
        b_2.setPurchasesForTest(bought(DEVICE_1, 1, true));
        SAActivityLicensing one = openLicensing(connect);
        // Owning device_1 marks tier 0 P and moves the S to tier 1; the stored index becomes 0,
        // the held tier.
        assertEquals("PS" + "NNNNNNNNNNN", marks(one));
        assertEquals(0, preferredIndex());
        List<DisplayItem> tiers = items(one);
        assertEquals(tiers.get(0).getLabel(), text(one, R.id.licenseVolume));
        assertEquals(tiers.get(0).getAddress(), text(one, R.id.licensePrice));
        // The current-licence line describes the next tier to buy (index 1): its price, the
        // separator string, then its serial.
        assertEquals(tiers.get(1).getAddress() + one.getString(R.string.licenseTextSeparator) + tiers.get(1).getSerial(),
                text(one, R.id.currentLicenseText));
        assertEquals(View.GONE, one.findViewById(R.id.licenseExpiry).getVisibility());

        // A gap before an owned tier: the tiers before it are inconsistent, the purchase-failed dialog shows.
        b_2.setPurchasesForTest(bought(DEVICE_1, 1, true),
                bought("dorrorex_business_license_device_upgrade_5_to_10", 1, true));
        SAActivityLicensing gap = openLicensing(connect);
        assertEquals("PIPS" + "NNNNNNNNN", marks(gap));
        assertEquals(-1, preferredIndex());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(gap.getString(R.string.purchaseFailedMessage), ((TextView) failed.findViewById(R.id.messageText)).getText().toString());

        // An unacknowledged purchase is acknowledged through the stand-in, then counts.
        ShadowToast.reset();
        // The purchase is passed unacknowledged; the success toast and the P mark below show it
        // was acknowledged and then counted.
        b_2.setPurchasesForTest(bought(DEVICE_1, 1, false));
        SAActivityLicensing ack = openLicensing(connect);
        assertEquals("Purchasing successful!", ShadowToast.getTextOfLatestToast());
        assertEquals("PS" + "NNNNNNNNNNN", marks(ack));

        // A purchase that matches no listed tier (pending, or a product not offered) grants nothing.
        b_2.setPurchasesForTest(bought(DEVICE_1, 2, true), bought("dorrorex_retired_product", 1, true));
        // Neither the state-2 purchase nor the unknown product counts, so the result matches
        // having no purchases at all.
        SAActivityLicensing none = openLicensing(connect);
        assertEquals(-1, preferredIndex());
        assertEquals("S" + "NNNNNNNNNNNN", marks(none));

        // Every tier owned: nothing left to buy, only "see all" shows, the top tier is the licence held.
        List<Purchase> all = new ArrayList<>();
        // Builds one acknowledged purchase per LicenseSku value, the thirteen tiers behind the
        // thirteen marks.
        for (BillingManager.LicenseSku sku : BillingManager.LicenseSku.values()) {
            all.add(bought(sku.toString(), 1, true));
        }
        b_2.setPurchasesForTest(all.toArray(new Purchase[0]));
        SAActivityLicensing top = openLicensing(connect);
        assertEquals("PPPPPPPPPPPPP", marks(top));
        // The held tier is the last one, index 12.
        assertEquals(12, preferredIndex());
        assertEquals(View.GONE, top.findViewById(R.id.currentLicenseLayout).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.seeAllLicensesFooter).getVisibility());
    }

    @Test
    public void termsLinkUsbNoticeBillingErrorAndSeeAllList() {
        SAActivityConnect connect = AppRun.launch();
        SAActivityLicensing licensing = openLicensing(connect);

        // A USB accessory detach while licensing shows its notice once.
        ShadowToast.reset();
        licensing.sendBroadcast(new Intent("android.hardware.usb.action.USB_ACCESSORY_DETACHED"));
        // Advances the main looper 2100 ms so any delayed toast has shown; a count of exactly one
        // shows the notice is not repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(licensing.getString(R.string.usbDetached), ShadowToast.getTextOfLatestToast());

        // With activity checking on, starting an intent that nothing resolves throws, so the terms
        // link fails and the screen falls back to its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        licensing.findViewById(R.id.licenseTerms).performClick();
        assertEquals(licensing.getString(R.string.openLinkFailedMessage), ShadowToast.getTextOfLatestToast());

        licensing.findViewById(R.id.seeAllLicenses).performClick();
        SAActivityVolumeLicensing all = AppRun.startNext(licensing, SAActivityVolumeLicensing.class);
        ListView rows = all.findViewById(R.id.licenseList);
        // Lets the list adapter populate before the rows are counted.
        AppRun.idle(100);
        assertEquals(13, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        // Row 0 is the S tier and row 1 an N tier, so each gets its own status icon.
        assertEquals(R.drawable.singleNextIcon, shadowOf(((ImageView) first.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_license_available, shadowOf(((ImageView) second.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        rows.performItemClick(second, 1, 1);
        Dialog description = ShadowDialog.getLatestDialog();
        assertTrue(description.isShowing());
        // The description dialog shows the serial of the clicked item, read from the same item
        // list the screen received.
        assertEquals(((DisplayItem) ((List<?>) all.getIntent().getSerializableExtra(ITEMS)).get(1)).getSerial(),
                ((TextView) description.findViewById(R.id.messageText)).getText().toString());
        description.findViewById(R.id.positiveButton).performClick();
        assertFalse(description.isShowing());

        // The billing service disconnects: the error dialog shows, and its OK closes the screen.
        b_2.disconnectServiceForTest();
        // Gives the disconnect callback time to reach the screen before the dialog is looked up.
        AppRun.idle(200);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(licensing.getString(R.string.licensingErrorMessage),
                ((TextView) error.findViewById(R.id.messageText)).getText().toString());
        error.findViewById(R.id.positiveButton).performClick();
        // Confirming the billing error dialog closes the licensing screen.
        assertTrue(licensing.isFinishing());
    }

    @Test
    public void licensedDevicesScreenByExplicitIntentListsItsDevices() {
        SAActivityConnect connect = AppRun.launch();
        // Launching the connect screen starts no other activity, so the devices screen is only
        // reached by the explicit intent below.
        assertNull(shadowOf(connect).getNextStartedActivity());
        Intent explicit = new Intent(connect, SAActivityLicensedDevices.class);
        // A non-null result shows the manifest resolves the explicit intent.
        assertNotNull(connect.getPackageManager().resolveActivity(explicit, 0));
        SAActivityLicensedDevices devices = Robolectric.buildActivity(SAActivityLicensedDevices.class, explicit).setup().get();
        ListView list = devices.findViewById(R.id.lvLicensedDevices);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Each row puts the device identifier in text1 and its date in text2.
        assertEquals("23525af34344", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2023-10-23", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
