/*
 * Robolectric tests of the connect screen end to end. DisplayServer instances on this machine's
 * broadcast-capable interface answer discovery and sessions, while AppRun runs the main looper in
 * real time so the screen's background discovery and connection work reaches the UI. Each test
 * launches screens through the launcher entry, drives dialogs, list taps and menu items, and
 * checks the dialogs, toasts, preferences and started intents that follow. Every screen and server
 * made is recorded so tearDown can end discovery and stop the servers. The shared AppSettings
 * singleton and the static debug flag carry over between tests in one process, so setUp
 * re-initialises them.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Connect screen (issue 4): launch, discovery, manual IP, PIN, menu and result routing. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    /**
     * A server name with a non-ASCII character; it must reach the list and the started intent
     * unchanged.
     */
    private static final String BETA = "Beta \u4e00";
    private static final String MESSAGE = "com.example.myfirstapp.MESSAGE";
    /**
     * Boolean extra checked on settings intents started from display results.
     */
    private static final String ENCODING = "ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING";
    private final List<DisplayServer> servers = new ArrayList<>();
    private final List<SAActivityConnect> screens = new ArrayList<>();
    private AppSettings settings;

    @Before
    public void setUp() {
        // the singleton keeps the first test's context
        settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        // Static flag that the logo taps in menuInfoUsbWifiDirectAndDebugTaps turn on; it is
        // cleared so every test starts with it off.
        AppSettings.debugEnabled = false;
    }

    @After
    public void tearDown() throws Exception {
        stop(screens, servers);
    }

    /** Ends the screens' discovery loops (as onDestroy would) and stops the stand-ins. */
    static void stop(List<SAActivityConnect> screens, List<DisplayServer> servers) throws Exception {
        // disconnectSession is private and the activities are never destroyed here, so it is
        // called reflectively to end each screen's discovery loop.
        java.lang.reflect.Method disconnect = SAActivityConnect.class.getDeclaredMethod("disconnectSession");
        disconnect.setAccessible(true);
        for (SAActivityConnect screen : screens) {
            disconnect.invoke(screen);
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_list_empty_text).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_usb).getVisibility());
        ProgressBar bar = screen.findViewById(R.id.progress_primary);
        int before = bar.getProgress();
        // A bar that changes within 3 s shows that discovery is running; the value taken before is
        // the baseline.
        assertTrue("progress bar moves", AppRun.until(() -> bar.getProgress() != before, 3000));

        // The welcome dialog appears on the first launch; checking its option and confirming keeps
        // it from showing on the next launch, as asserted below.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.dlg_title_welcome), text(welcome, R.id.titleText));
        ((CheckBox) welcome.findViewById(R.id.optionCheckbox)).setChecked(true);
        welcome.findViewById(R.id.positiveButton).performClick();

        // Cleared so getLatestDialog is null unless the next launch opens a dialog.
        ShadowDialog.reset();
        // With autoConnectKey false the next screen opens with the network-off header and text.
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), false).commit();
        SAActivityConnect off = launch();
        assertNull("welcome not shown again", ShadowDialog.getLatestDialog());
        assertEquals(str(R.string.header_network_off), text(off, R.id.text_header));
        assertEquals(View.VISIBLE, off.findViewById(R.id.text_network_off).getVisibility());
    }

    @Test
    public void twoServersAreListedOnceEachAndATapStartsTheDisplay() throws Exception {
        // A name may hold a character whose low byte is 0 (U+4E00). Both stand-ins get the broadcast
        // on the shared discovery port (SO_REUSEADDR); only one takes the TCP port.
        server(new DisplayServer("Alpha"));
        server(new DisplayServer(BETA).port(-1));
        SAActivityConnect screen = launch();
        // Waits until both names are listed; the extra second then lets more answer rounds arrive,
        // to show that repeated answers add no duplicate.
        awaitGroups(screen, 2);
        AppRun.idle(1000); // more rounds of answers: still listed once
        DeviceListAdapter adapter = (DeviceListAdapter) list(screen).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        List<String> names = new ArrayList<>();
        for (int g = 0; g < 2; g++) {
            names.add((String) adapter.getGroup(g));
            assertEquals(1, adapter.getChildrenCount(g));
            // Both servers run on this machine, so each group's only child has the local address.
            assertEquals(localAddress(), ((ServerEntry) adapter.getChild(g, 0)).getHost());
        }
        // Sorted because list order depends on which answer arrives first.
        Collections.sort(names);
        assertEquals(Arrays.asList("Alpha", BETA), names);

        // The position is looked up by name rather than assumed from arrival order.
        int beta = adapter.getGroupKeys().indexOf(BETA);
        PromptState state = tapChild(screen, beta);
        assertEquals(BETA, state.getServer().getName());
        assertEquals(localAddress(), state.getServer().getHostAddress());
        // A server without a PIN gives TlsVersion.None.
        assertEquals(ProtocolConstants.TlsVersion.None, state.getInfo().getTlsVersion());
    }

    @Test
    public void manualAddressConnectsListsKeepsRecentAndRejectsOrCancels() throws Exception {
        String ip = localAddress();
        SAActivityConnect screen = launch();
        // Cleared so the dialog checks below see only dialogs opened from here on.
        ShadowDialog.reset();

        // Called with a null view, as a click handler would be; with no recent address the
        // no-recent label shows.
        screen._AddServerManuallyDialogShow(null); // no recent address yet
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, first.findViewById(R.id.noRecentLabel).getVisibility());
        first.findViewById(R.id.cancelButton).performClick();

        // invalid (last part empty): toast
        enterAddress(screen, ip.substring(0, ip.lastIndexOf('.') + 1));
        // The toast appends the address as typed, e.g. "10.0.0." for a local address 10.0.0.5.
        assertEquals(str(R.string.msg_invalid_address) + ip.substring(0, ip.lastIndexOf('.') + 1),
                ShadowToast.getTextOfLatestToast());

        // no server yet: connecting dialog, Cancel gives the toast and closes it
        enterAddress(screen, ip);
        // No server runs yet, so the request stays pending behind a connecting dialog titled with
        // the address.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        String title = str(R.string.dlg_title_connecting_manual) + ip;
        assertEquals(title, shadowOf(connecting).getTitle().toString());
        // Cancel closes the dialog, and the toast repeats the title followed by the cancelled
        // message.
        connecting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(100);
        assertFalse(connecting.isShowing());
        assertEquals(title + " " + str(R.string.msg_canceled), ShadowToast.getTextOfLatestToast());

        // reset: a server found now is listed as usual, not taken as the answer to the cancelled request
        DisplayServer manual = server(new DisplayServer("Manual"));
        // The server started after the cancel is listed by ordinary discovery.
        awaitGroups(screen, 1);
        assertEquals("Manual", list(screen).getExpandableListAdapter().getGroup(0));
        // The cancelled request did not save the address as recent.
        assertTrue(settings.getRecentList().isEmpty());

        // the server answers at the address: listed, dialog closed, address kept as recent, not connected
        screen.refreshServerList();
        enterAddress(screen, ip);
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog closes once the server answers at the address, within 5 s.
        assertTrue(AppRun.until(() -> !second.isShowing(), 5000));
        awaitGroups(screen, 1);
        assertEquals(Collections.singletonList(ip), settings.getRecentList());
        // A manual address that answers is listed and stored as recent, but the display is not
        // started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // network off: connects at once to the address
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), false).commit();
        // A new screen with the network off; the address dialog now offers the saved address in
        // its spinner.
        SAActivityConnect off = launch();
        off._AddServerManuallyDialogShow(null);
        Dialog recent = ShadowDialog.getLatestDialog();
        Spinner spinner = recent.findViewById(R.id.recentSpinner);
        assertEquals(ip, spinner.getAdapter().getItem(0));
        // The selection listener is called directly, as when the user picks the first entry, and
        // it fills the dialog with that address.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertEquals(ip, ((IpAddressDialog) recent).getIpAddress());
        recent.findViewById(R.id.connectButton).performClick();
        // peek leaves the intent for displaySession, which starts the display screen from it.
        PromptState state = (PromptState) shadowOf(off).peekNextStartedActivity()
                .getSerializableExtra(MESSAGE);
        assertEquals(ip, state.getServer().getHostAddress());
        assertEquals(ip, settings.getRecentList().get(0));
        // the display screen connects to the address (the entry has no name)
        assertTrue(displaySession(off, manual));
    }

    @Test
    public void securePinIsCheckedSavedUsedForTlsReusedAndDroppedWhenRejected() throws Exception {
        // A server that requires a PIN, so connecting to it goes through TLS.
        DisplayServer vault = server(new DisplayServer("Vault").secure("1A2B3C4D"));
        SAActivityConnect screen = launch();
        awaitGroups(screen, 1);
        ShadowDialog.reset();

        // With no saved PIN, tapping the server opens the PIN dialog instead of starting the
        // display.
        click(screen, 0);
        PasswordDialog pin = pinDialog();
        pin.findViewById(R.id.positiveButton).performClick();
        assertEquals(str(R.string.msg_pin_empty), ShadowToast.getTextOfLatestToast());
        assertTrue("an empty PIN keeps the dialog", pin.isShowing());
        ((EditText) pin.findViewById(StringIds.password_text)).setText("12G4");
        // An invalid PIN closes the dialog with a toast; nothing is started and the stored PIN
        // stays empty.
        pin.findViewById(R.id.positiveButton).performClick();
        assertEquals(str(R.string.msg_pin_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", settings.getServerPin("Vault"));

        // a saved PIN the server rejects is dropped, so the PIN is asked again
        settings.setServerPin("Vault", "00000000");
        click(screen, 0);
        AppRun.startNext(screen, SAActivityDisplay.class);
        // The server first logs the failed handshake, then the app clears the stored PIN; real
        // sockets and TLS need the longer 15 s wait.
        assertTrue(AppRun.until(() -> vault.received().stream().anyMatch(l -> l.contains("TLS_FAILED")), 15000));
        assertTrue("wrong PIN dropped", AppRun.until(() -> settings.getServerPin("Vault").isEmpty(), 15000));
        ShadowDialog.reset();
        click(screen, 0);
        pin = pinDialog();
        ((EditText) pin.findViewById(StringIds.password_text)).setText("1a2b3c4d");
        ((CheckBox) pin.findViewById(StringIds.password_show)).performClick(); // show the PIN
        assertNull(((EditText) pin.findViewById(StringIds.password_text)).getTransformationMethod());
        pin.findViewById(R.id.positiveButton).performClick();
        // The PIN is saved as typed in lower case, while the padded PIN in the intent starts in
        // upper case.
        assertEquals("1a2b3c4d", settings.getServerPin("Vault"));
        PromptState state = (PromptState) shadowOf(screen).getNextStartedActivity().getSerializableExtra(MESSAGE);
        assertEquals(ProtocolConstants.TlsVersion.TLS1_3, state.getInfo().getTlsVersion());
        assertTrue(state.getInfo().getPaddedPin().startsWith("1A2B3C4D"));

        // saved PIN: no dialog next time; the display screen opens the TLS-PSK session with it
        ShadowDialog.reset();
        click(screen, 0);
        PromptState again = (PromptState) shadowOf(screen).peekNextStartedActivity().getSerializableExtra(MESSAGE);
        // toUpperCase makes the check hold whichever case the padded PIN uses.
        assertTrue(again.getInfo().getPaddedPin().toUpperCase().startsWith("1A2B3C4D"));
        // The server's log is the failure message, so a missing session shows what the server did
        // receive.
        assertTrue(vault.received().toString(), displaySession(screen, vault));
    }

    @Test
    public void menuInfoUsbWifiDirectAndDebugTaps() {
        SAActivityConnect screen = launch();
        // the FAB opens the popup; its first item goes through the activity's handler
        screen.findViewById(R.id.fab_menu).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView popup = listIn(windows.get(windows.size() - 1));
        // The popup holds six entries, and clicking position 0 opens settings.
        assertEquals(6, popup.getAdapter().getCount());
        popup.performItemClick(null, 0, 0);
        assertStarted(screen, SAActivitySettings.class);
        int[] items = {R.id.action_input_devices, R.id.action_licensing};
        Class<?>[] opens = {SAActivityInputDevices.class, SAActivityLicensing.class};
        for (int i = 0; i < 2; i++) {
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertStarted(screen, opens[i]);
        }
        // The website item starts an intent whose data is the website URL.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_website));
        assertEquals(str(R.string.url_website), shadowOf(screen).getNextStartedActivity().getDataString());
        // checkActivities(true) makes a start fail when no activity resolves the intent, so the
        // documentation item falls back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser installed
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_documentation));
        assertEquals(str(R.string.msg_no_browser), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(str(R.string.dlg_title_about), text(ShadowDialog.getLatestDialog(), R.id.titleText));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.messageText).startsWith("Android app v1.0\n"));
        screen.onImageViewInfoClicked(null);
        assertEquals(str(R.string.dlg_title_info), text(ShadowDialog.getLatestDialog(), R.id.titleText));
        screen.findViewById(R.id.fab_usb).performClick();
        assertEquals(str(R.string.dlg_title_usb), text(ShadowDialog.getLatestDialog(), R.id.titleText));

        // The fifth child of connect_status holds the Wi-Fi Direct check box as its first child,
        // so a layout change breaks this lookup.
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.connect_status)).getChildAt(4);
        CheckBox wifiDirect = (CheckBox) row.getChildAt(0);
        wifiDirect.performClick();
        // The click is undone and a toast explains it.
        assertFalse(wifiDirect.isChecked());
        assertEquals(str(R.string.msg_wifi_direct_unavailable), ShadowToast.getTextOfLatestToast());

        View logo = screen.findViewById(R.id.image_logo);
        // Six taps leave debug off; the seventh turns it on and shows a toast.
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
        // A result carrying a message and the navigate-encoding flag shows the message; its
        // positive button opens settings with the encoding extra set to true.
        Intent prompt = new Intent().putExtra(MESSAGE, "Codec")
                .putExtra("com.example.myfirstapp.MESSAGE2", "Change the encoding")
                .putExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_NAVIGATE_SETTINGS_ENCODING", true);
        screen.onActivityResult(100, Activity.RESULT_OK, prompt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Change the encoding", text(dialog, R.id.messageText));
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(assertStarted(screen, SAActivitySettings.class)
                .getBooleanExtra(ENCODING, false));

        // With result code 769 the message dialog shows and licensing is started at once, without
        // pressing a button.
        screen.onActivityResult(100, 769, new Intent(prompt).putExtra("com.example.myfirstapp.MESSAGE2", "Licence"));
        assertEquals("Licence", text(ShadowDialog.getLatestDialog(), R.id.messageText));
        assertStarted(screen, SAActivityLicensing.class);
        // Code 770 opens settings without the encoding extra; code 771 opens them with it set to
        // true.
        screen.onActivityResult(100, 770, new Intent());
        assertFalse(assertStarted(screen, SAActivitySettings.class).hasExtra(ENCODING));
        screen.onActivityResult(100, 771, new Intent());
        assertTrue(assertStarted(screen, SAActivitySettings.class)
                .getBooleanExtra(ENCODING, false));
    }

    @Test
    public void resumeEmptiesTheListAndFollowsTheNetworkSettingChangedElsewhere() throws Exception {
        server(new DisplayServer("Desk"));
        SAActivityConnect screen = launch();
        awaitGroups(screen, 1);
        Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
        // Instrumentation pauses and resumes the same instance, as happens while another screen is
        // in front.
        lifecycle.callActivityOnPause(screen);
        AppRun.idle(500); // paused, as while the settings screen is open
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), false).commit();
        lifecycle.callActivityOnResume(screen);
        assertEquals(str(R.string.header_network_off), text(screen, R.id.text_header));
        ProgressBar bar = screen.findViewById(R.id.progress_primary);
        // One last progress message from the round in flight may still arrive, so the bar is read
        // after it; a further second must not move it.
        AppRun.idle(300); // the last round's progress message
        int stopped = bar.getProgress();
        AppRun.idle(1000);
        assertEquals("discovery stopped", stopped, bar.getProgress());
        // On resume with the network off the list is emptied and the empty-list text shows.
        assertEquals(0, list(screen).getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_list_empty_text).getVisibility());

        lifecycle.callActivityOnPause(screen);
        settings.getPreferences().edit().putBoolean(str(R.string.autoConnectKey), true).commit();
        // With the network back on, resuming restarts discovery and the server is listed again.
        lifecycle.callActivityOnResume(screen);
        assertEquals(str(R.string.header_network_on), text(screen, R.id.text_header));
        awaitGroups(screen, 1);
    }

    private SAActivityConnect launch() {
        SAActivityConnect screen = AppRun.launch();
        screens.add(screen);
        return screen;
    }

    private DisplayServer server(DisplayServer server) throws Exception {
        servers.add(server);
        // start returns the server, so callers can keep it for later checks.
        return server.start();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Object screenOrDialog, int id) {
        // Accepts an activity or a dialog, so one helper reads text from both.
        View view = screenOrDialog instanceof Activity ? ((Activity) screenOrDialog).findViewById(id)
                : ((Dialog) screenOrDialog).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static ExpandableListView list(SAActivityConnect screen) {
        return screen.findViewById(R.id.list_servers);
    }

    private static void awaitGroups(SAActivityConnect screen, int count) {
        // Fails the test if the count is not reached within 5 s.
        assertTrue(AppRun.until(() -> list(screen).getExpandableListAdapter().getGroupCount() == count, 5000));
    }

    /** The namespace's broadcast-capable IPv4 address (this machine), found at run time. */
    static String localAddress() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : nic.getInterfaceAddresses()) {
                // getBroadcast is null for IPv6 addresses, so the first address with a broadcast
                // is IPv4.
                if (a.getBroadcast() != null) {
                    return a.getAddress().getHostAddress();
                }
            }
        }
        // Reached when no interface has a broadcast address, for example when only loopback is
        // available.
        throw new AssertionError("no broadcast interface: run inside scripts/in-netns.sh");
    }

    private static void enterAddress(SAActivityConnect screen, String address) {
        screen._AddServerManuallyDialogShow(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The added space keeps an empty last part: "10.0.0.".split("\\.") drops the trailing
        // empty string and gives three parts, while "10.0.0. " gives four, the last trimmed to
        // empty.
        String[] parts = (address + " ").split("\\.");
        int[] ids = {R.id.ipField1, R.id.ipField2, R.id.ipField3, R.id.ipField4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(parts[i].trim());
        }
        dialog.findViewById(R.id.connectButton).performClick();
    }

    private static PromptState tapChild(SAActivityConnect screen, int group) {
        click(screen, group);
        return (PromptState) assertStarted(screen, SAActivityDisplay.class).getSerializableExtra(MESSAGE);
    }

    private static void click(SAActivityConnect screen, int group) {
        ExpandableListView list = list(screen);
        // The packed position of the group's first child becomes a flat position, which counts
        // group headers and expanded children, and that is what performItemClick takes.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.performItemClick(null, flat, 0);
    }

    /** Starts the display screen asked for and waits for its session at the server. */
    private static boolean displaySession(SAActivityConnect from, DisplayServer server) {
        AppRun.startNext(from, SAActivityDisplay.class);
        // The server logs IDENTIFICATION once the display screen's session reaches it; 15 s allows
        // for the connection and any TLS handshake.
        return AppRun.until(() -> server.received().stream().anyMatch(l -> l.contains("IDENTIFICATION")), 15000);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search; a view that is not a ViewGroup ends the loop at once and yields
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static PasswordDialog pinDialog() {
        // The PIN dialog can appear after background work, so the looper is run for up to 2 s
        // until it shows.
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof PasswordDialog, 2000));
        return (PasswordDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity consumes the intent, so the next call sees the start that
        // follows.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected a start of " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
