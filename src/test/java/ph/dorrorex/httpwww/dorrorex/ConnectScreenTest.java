package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect screen (issue 4): launch, discovery, manual IP, PIN, menu and result routing. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private final List<DisplayServer> servers = new ArrayList<>();
    private final List<SAActivityConnect> screens = new ArrayList<>();
    private AppSettings settings;

    @Before
    public void setUp() {
        // The singleton keeps the context of the first test; bind it to this test's preferences.
        settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        AppSettings.debugEnabled = false;
    }

    @After
    public void tearDown() throws Exception {
        for (SAActivityConnect screen : screens) {
            java.lang.reflect.Method stop = SAActivityConnect.class.getDeclaredMethod("disconnectSession");
            stop.setAccessible(true);
            stop.invoke(screen);
        }
        for (DisplayServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void launchShowsHeaderListProgressAndAWelcomeThatCanBeTurnedOff() {
        SAActivityConnect screen = launch();
        assertEquals(str(R.string.header_network_on), text(screen, R.id.text_header));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_network_on).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.text_network_off).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_list_empty_text).getVisibility());
        assertEquals(0, list(screen).getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_usb).getVisibility());
        ProgressBar bar = screen.findViewById(R.id.progress_primary);
        int before = bar.getProgress();
        assertTrue("progress bar moves", AppRun.until(() -> bar.getProgress() != before, 3000));

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.dlg_title_welcome), text(welcome, R.id.titleText));
        ((CheckBox) welcome.findViewById(R.id.optionCheckbox)).setChecked(true);
        welcome.findViewById(R.id.positiveButton).performClick();
        assertFalse(welcome.isShowing());

        ShadowDialog.reset();
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), false).commit();
        SAActivityConnect off = launch();
        assertNull("welcome not shown again", ShadowDialog.getLatestDialog());
        assertEquals(str(R.string.header_network_off), text(off, R.id.text_header));
        assertEquals(View.VISIBLE, off.findViewById(R.id.text_network_off).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.text_network_on).getVisibility());
    }

    @Test
    public void twoServersAreListedOnceEachAndATapStartsTheDisplay() throws Exception {
        // Both stand-ins share the discovery port (SO_REUSEADDR: each gets the broadcast); one TCP port.
        server(new DisplayServer("Alpha"));
        server(new DisplayServer("Beta").port(-1));
        SAActivityConnect screen = launch();
        ExpandableListView list = list(screen);
        assertTrue(AppRun.until(() -> list.getExpandableListAdapter().getGroupCount() == 2, 5000));
        AppRun.idle(1000); // more rounds of answers: still listed once
        DeviceListAdapter adapter = (DeviceListAdapter) list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        List<String> names = new ArrayList<>();
        for (int g = 0; g < 2; g++) {
            names.add((String) adapter.getGroup(g));
            assertEquals(1, adapter.getChildrenCount(g));
            assertEquals(localAddress(), ((ServerInfo2) adapter.getChild(g, 0)).getHost());
        }
        Collections.sort(names);
        assertEquals("[Alpha, Beta]", names.toString());

        int beta = adapter.getGroupKeys().indexOf("Beta");
        PromptState state = tapChild(screen, beta);
        assertEquals("Beta", state.getListener().getName());
        assertEquals(localAddress(), state.getListener().getHostAddress2());
        assertEquals(ProtocolConstants.TlsVersion.None, state.getInfo().getClientType());
    }

    @Test
    public void manualAddressConnectsListsKeepsRecentAndRejectsOrCancels() throws Exception {
        String ip = localAddress();
        SAActivityConnect screen = launch();
        ShadowDialog.reset();

        // invalid (last part empty): toast
        enterAddress(screen, ip.substring(0, ip.lastIndexOf('.') + 1));
        assertEquals(str(R.string.msg_invalid_address) + ip.substring(0, ip.lastIndexOf('.') + 1),
                ShadowToast.getTextOfLatestToast());

        // no server yet: connecting dialog, Cancel gives the toast and closes it
        enterAddress(screen, ip);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        String title = str(R.string.dlg_title_connecting_manual) + ip;
        assertEquals(title, shadowOf(connecting).getTitle().toString());
        connecting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(100);
        assertFalse(connecting.isShowing());
        assertEquals(title + " " + str(R.string.msg_canceled), ShadowToast.getTextOfLatestToast());

        // a server answers at the address: listed, dialog closed, address kept as recent
        server(new DisplayServer("Manual"));
        enterAddress(screen, ip);
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(connecting, second);
        ExpandableListView list = list(screen);
        assertTrue(AppRun.until(() -> list.getExpandableListAdapter().getGroupCount() == 1, 5000));
        assertEquals("Manual", list.getExpandableListAdapter().getGroup(0));
        assertFalse(second.isShowing());
        assertEquals(Collections.singletonList(ip), settings.getRecentList());
        assertNull("only listed, not connected", shadowOf(screen).getNextStartedActivity());

        // network off: connects at once to the address
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), false).commit();
        SAActivityConnect off = launch();
        enterAddress(off, ip);
        PromptState state = startedDisplay(off);
        assertEquals(ip, state.getListener().getHostAddress2());
        assertEquals(ip, settings.getRecentList().get(0));
    }

    @Test
    public void securePinIsCheckedSavedUsedForTlsAndReused() throws Exception {
        DisplayServer vault = server(new DisplayServer("Vault").secure("1A2B3C4D"));
        SAActivityConnect screen = launch();
        ExpandableListView list = list(screen);
        assertTrue(AppRun.until(() -> list.getExpandableListAdapter().getGroupCount() == 1, 5000));
        ShadowDialog.reset();

        click(screen, 0);
        PasswordDialog pin = pinDialog();
        pin.findViewById(R.id.positiveButton).performClick();
        assertEquals(str(R.string.msg_pin_empty), ShadowToast.getTextOfLatestToast());
        assertTrue("an empty PIN keeps the dialog", pin.isShowing());
        ((EditText) pin.findViewById(StringIds.STRING_G)).setText("12G4");
        pin.findViewById(R.id.positiveButton).performClick();
        assertEquals(str(R.string.msg_pin_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", settings.getPrefixedValue("Vault"));

        ShadowDialog.reset();
        click(screen, 0);
        pin = pinDialog();
        ((EditText) pin.findViewById(StringIds.STRING_G)).setText("1a2b3c4d");
        pin.findViewById(R.id.positiveButton).performClick();
        assertEquals("1a2b3c4d", settings.getPrefixedValue("Vault"));
        Intent started = shadowOf(screen).peekNextStartedActivity();
        PromptState state = (PromptState) started.getSerializableExtra("com.example.myfirstapp.MESSAGE");
        assertEquals(ProtocolConstants.TlsVersion.TLS1_3, state.getInfo().getClientType());
        assertTrue(state.getInfo().getPaddedName().startsWith("1A2B3C4D"));
        // the display screen opens the TLS-PSK session with that PIN
        AppRun.startNext(screen, SAActivityDisplay.class);
        assertTrue(vault.received().toString(), AppRun.until(() -> vault.received().stream()
                .anyMatch(l -> l.contains("IDENTIFICATION")), 15000));

        // saved PIN: no dialog next time
        ShadowDialog.reset();
        PromptState again = tapChild(screen, 0);
        assertTrue(again.getInfo().getPaddedName().toUpperCase().startsWith("1A2B3C4D"));
        AppRun.idle(400);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuInfoUsbWifiDirectAndDebugTaps() {
        SAActivityConnect screen = launch();
        screen.findViewById(R.id.fab_menu).performClick(); // the popup opens without error
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertStarted(screen, SAActivitySettings.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_input_devices));
        assertStarted(screen, SAActivityInputDevices.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_licensing));
        assertStarted(screen, SAActivityLicensing.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_website));
        assertEquals(str(R.string.url_website), shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser installed
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_documentation));
        assertEquals(str(R.string.msg_no_browser), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(str(R.string.dlg_title_about), text(ShadowDialog.getLatestDialog(), R.id.titleText));
        assertEquals(AndroidUtil.getAboutMessage(screen), text(ShadowDialog.getLatestDialog(), R.id.messageText));
        screen.onImageViewInfoClicked(null);
        assertEquals(str(R.string.dlg_title_info), text(ShadowDialog.getLatestDialog(), R.id.titleText));
        screen.findViewById(R.id.fab_usb).performClick();
        Dialog usb = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.dlg_title_usb), text(usb, R.id.titleText));
        usb.findViewById(R.id.positiveButton).performClick();
        assertFalse(usb.isShowing());

        CheckBox wifiDirect = find(screen.getWindow().getDecorView(), CheckBox.class);
        wifiDirect.performClick();
        assertFalse(wifiDirect.isChecked());
        assertEquals(str(R.string.msg_wifi_direct_unavailable), ShadowToast.getTextOfLatestToast());

        View logo = screen.findViewById(R.id.image_logo);
        for (int i = 0; i < 6; i++) {
            logo.performClick();
        }
        assertFalse(AppSettings.debugEnabled);
        logo.performClick();
        assertTrue(AppSettings.debugEnabled);
        assertEquals(str(R.string.msg_debug_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayResultsRouteToPromptLicensingAndSettings() {
        SAActivityConnect screen = launch();
        ShadowDialog.reset();
        Intent prompt = new Intent().putExtra("com.example.myfirstapp.MESSAGE", "Codec")
                .putExtra("com.example.myfirstapp.MESSAGE2", "Change the encoding")
                .putExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_NAVIGATE_SETTINGS_ENCODING", true);
        screen.onActivityResult(100, Activity.RESULT_OK, prompt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Change the encoding", text(dialog, R.id.messageText));
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(assertStarted(screen, SAActivitySettings.class)
                .getBooleanExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING", false));

        screen.onActivityResult(100, 769, new Intent(prompt).putExtra("com.example.myfirstapp.MESSAGE2", "Licence"));
        assertEquals("Licence", text(ShadowDialog.getLatestDialog(), R.id.messageText));
        assertStarted(screen, SAActivityLicensing.class);
        screen.onActivityResult(100, 770, new Intent());
        assertFalse(assertStarted(screen, SAActivitySettings.class).hasExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING"));
        screen.onActivityResult(100, 771, new Intent());
        assertTrue(assertStarted(screen, SAActivitySettings.class)
                .getBooleanExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING", false));
    }

    // ---- helpers ----

    private SAActivityConnect launch() {
        SAActivityConnect screen = AppRun.launch();
        screens.add(screen);
        return screen;
    }

    private DisplayServer server(DisplayServer server) throws Exception {
        servers.add(server);
        return server.start();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ExpandableListView list(SAActivityConnect screen) {
        return screen.findViewById(R.id.list_servers);
    }

    /** The namespace's broadcast-capable IPv4 address (this machine), found at run time. */
    static String localAddress() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : nic.getInterfaceAddresses()) {
                if (a.getBroadcast() != null) {
                    return a.getAddress().getHostAddress();
                }
            }
        }
        throw new AssertionError("no broadcast interface: run inside scripts/in-netns.sh");
    }

    private static void enterAddress(SAActivityConnect screen, String address) {
        screen._AddServerManuallyDialogShow(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] parts = (address + " ").split("\\.");
        int[] ids = {R.id.ipField1, R.id.ipField2, R.id.ipField3, R.id.ipField4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(parts[i].trim());
        }
        dialog.findViewById(R.id.connectButton).performClick();
    }

    private static PromptState tapChild(SAActivityConnect screen, int group) {
        click(screen, group);
        return startedDisplay(screen);
    }

    private static void click(SAActivityConnect screen, int group) {
        ExpandableListView list = list(screen);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.performItemClick(null, flat, 0);
    }

    private static PromptState startedDisplay(SAActivityConnect screen) {
        Intent started = assertStarted(screen, SAActivityDisplay.class);
        return (PromptState) started.getSerializableExtra("com.example.myfirstapp.MESSAGE");
    }

    private static PasswordDialog pinDialog() {
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof PasswordDialog, 2000));
        return (PasswordDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent assertStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected a start of " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
