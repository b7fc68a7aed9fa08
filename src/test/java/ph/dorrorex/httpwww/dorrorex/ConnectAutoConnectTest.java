/*
 * Tests the connect screen's auto-connect on the first start of the process, driven by the
 * connection mode, address and network preferences. Each test writes the preferences, sets the
 * private static firstResume back to true through reflection, launches the screen and inspects the
 * display intent it starts. DisplayServer instances answer on this machine so discovery can find
 * them. Screens and servers are recorded as they are made, so tearDown can end the discovery loops
 * and stop the servers through ConnectScreenTest.stop.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Auto-connect on the first start of the process (issue 4, job 4); firstResume is reset per start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAutoConnectTest {
    private final List<DisplayServer> servers = new ArrayList<>();
    private final List<SAActivityConnect> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // AppSettings is a singleton; init points it at the test application before any preference
        // is read.
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        ConnectScreenTest.stop(screens, servers);
    }

    @Test
    public void byIpTheServerAnsweringThereIsConnectedOnlyOnFirstStart() throws Exception {
        String ip = ConnectScreenTest.localAddress();
        server(new DisplayServer("Desk"));
        // In these tests mode "1" connects to the address under secondaryAddressKey, and mode "2"
        // connects to the server whose name is stored under lastIpKey.
        prefs().putString(str(R.string.connectionModeKey), "1")
                .putString(str(R.string.secondaryAddressKey), ip).commit();
        SAActivityConnect screen = firstStart();
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.dlg_title_connecting_to, ip), shadowOf(connecting).getTitle().toString());
        // The server's answer arrives on another thread, so the looper is run for up to 5 s; peek
        // leaves the intent for started to read.
        assertTrue(AppRun.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        PromptState state = started(screen);
        assertEquals("Desk", state.getServer().getName());
        assertEquals(ip, state.getServer().getHostAddress());
        assertTrue(state.isAutoConnect());
        // The connecting dialog closes once the display screen has been asked for, and the address
        // becomes the first recent entry.
        assertFalse(connecting.isShowing());
        assertEquals(ip, AppSettings.getInstance().getRecentList().get(0));

        // The launch above consumed firstResume, so the same settings must start nothing within
        // 1.5 s.
        SAActivityConnect again = launch(); // not the first start of the process
        AppRun.idle(1500);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void byHostNameTheServerOfThatNameIsConnected() throws Exception {
        server(new DisplayServer("Alpha"));
        // Two servers answer discovery, so the name in the preference decides which one is
        // connected.
        server(new DisplayServer("Beta").port(-1));
        prefs().putString(str(R.string.connectionModeKey), "2")
                .putString(str(R.string.lastIpKey), "Beta").commit();
        SAActivityConnect screen = firstStart();
        assertEquals(str(R.string.dlg_title_connecting_to, "Beta"),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(AppRun.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        assertEquals("Beta", started(screen).getServer().getName());
    }

    @Test
    public void withTheNetworkOffIpConnectsAtOnceAndHostNameOnlyWarns() throws Exception {
        String ip = ConnectScreenTest.localAddress();
        // With autoConnectKey false the screen runs with the network off and no discovery: mode
        // "1" starts the display at once with the saved address.
        prefs().putBoolean(str(R.string.autoConnectKey), false)
                .putString(str(R.string.connectionModeKey), "1")
                .putString(str(R.string.secondaryAddressKey), ip).commit();
        PromptState state = started(firstStart());
        assertEquals(ip, state.getServer().getHostAddress());
        assertTrue(state.isAutoConnect());

        prefs().putString(str(R.string.connectionModeKey), "2")
                .putString(str(R.string.lastIpKey), "Beta").commit();
        // Mode "2" cannot resolve a name without the network, so it only shows a toast, starts
        // nothing and opens no connecting dialog.
        SAActivityConnect screen = firstStart();
        assertEquals(str(R.string.msg_hostname_needs_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private SAActivityConnect firstStart() throws Exception {
        // firstResume is a private static field; setBoolean with a null target writes the static.
        // Otherwise every launch after the first in this process would see it false.
        java.lang.reflect.Field first = SAActivityConnect.class.getDeclaredField("firstResume");
        first.setAccessible(true);
        first.setBoolean(null, true);
        return launch();
    }

    private SAActivityConnect launch() {
        SAActivityConnect screen = AppRun.launch();
        screens.add(screen);
        return screen;
    }

    private void server(DisplayServer server) throws Exception {
        servers.add(server);
        server.start();
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static PromptState started(SAActivityConnect screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SAActivityDisplay.class.getName(), next.getComponent().getClassName());
        // The chosen server and its options travel as a serialized PromptState in this extra.
        return (PromptState) next.getSerializableExtra("com.example.myfirstapp.MESSAGE");
    }
}
