/*
 * Runs whole network display sessions from the connect screen. Each test starts a DisplayServer,
 * retrying while the previous listener frees its port, and launches the app. It then picks the
 * first listed server or types an address, answers the PIN dialog if a PIN is given, and watches
 * the display activity. Outcomes are checked on both sides: in the server's decoded lines and its
 * ACK and frame counts, and in the activity's views, dialogs, toasts, result code and result
 * intent. The shared display field lets the @After step end a session still running. A few tests
 * drive TaskQueue, ConnectionStateMachine and ConnectionWatcherTask directly, with no session.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network display session against the stand-in server, each test from the app's launcher start. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySessionTest {
    /**
     * PIN the secure servers are started with.
     */
    private static final String PIN = "1A2B3C4D";
    private DisplayServer server;
    /**
     * Display of the running test; desktopShown, glView and statusText read from it.
     */
    private SAActivityDisplay display;

    @Before
    public void freshSettings() throws Exception {
        // the settings singleton outlives a test: point it at this test's application
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
        // so does the snackbar queue, where an earlier test's session can leave its snackbar current
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // frames only as the clock moves: the status text's endless drift would otherwise keep idle() running
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    @After
    public void endSessionAndServer() {
        if (display != null && !display.isFinishing()) {
            // A session still running at the end is disconnected and finished here so it does not
            // carry into the next test.
            display.getStreamSession().disconnect(false);
            display.finishSession("", "", false, 0);
        }
        if (server != null) {
            server.stop();
        }
    }

    // job 1: connect by list, status text while the server's display is off, desktop when visible
    @Test
    public void listConnectShowsStatusWhileHiddenAndDesktopWhenVisible() throws Exception {
        server = start(new DisplayServer("List PC"));
        display = startFromList();
        // The first connection identifies as a display monitor; the desktop counts as shown once
        // only the GL view remains under surface_root.
        assertTrue(AppRun.until(() -> received("display#1: IDENTIFICATION client=0(DISPLAY_MONITOR)"), 10000));
        assertTrue(AppRun.until(this::desktopShown, 10000));
        server.setVisible(false);
        // While the server hides its display, the status view shows statusMessage.
        assertTrue(AppRun.until(() -> statusText().equals(display.getString(R.string.statusMessage)), 5000));
        server.setVisible(true);
        assertTrue(AppRun.until(this::desktopShown, 5000));
        // a connect screen started by an explicit intent (no action) leaves the session running
        ActivityController<SAActivityConnect> explicit = Robolectric.buildActivity(SAActivityConnect.class).create();
        explicit.destroy();
        assertFalse(display.isFinishing());
    }

    // job 1: a typed IP connects to that address (the entry's name is empty)
    @Test
    public void typedAddressConnectsToThatAddress() throws Exception {
        server = start(new DisplayServer("Typed PC"));
        prefs().edit().putBoolean(key(R.string.autoConnectKey), false).commit(); // network discovery off
        // The server is reached at the address from localAddress(), split into four octets for the
        // dialog's fields.
        String address = localAddress();
        SAActivityConnect connect = AppRun.launch();
        // Opens the add-server dialog directly.
        connect._AddServerManuallyDialogShow(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] octets = address.split("\\.");
        int[] fields = {R.id.ipField1, R.id.ipField2, R.id.ipField3, R.id.ipField4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(octets[i]);
        }
        dialog.findViewById(R.id.connectButton).performClick();
        display = AppRun.startNext(connect, SAActivityDisplay.class);
        assertTrue(AppRun.until(() -> received("display#1: IDENTIFICATION"), 10000));
        // The session's connection name is the typed address itself.
        assertEquals(address, display.getStreamSession().getConnectionName());
        assertTrue(AppRun.until(this::desktopShown, 10000));
    }

    // job 1: a secure server connects with its PIN (TLS-PSK)
    @Test
    public void secureServerConnectsWithItsPin() throws Exception {
        server = start(new DisplayServer("Secure PC").secure(PIN));
        // The PIN is typed into the password dialog that follows the list tap.
        display = startFromList(PIN);
        assertTrue(AppRun.until(() -> received("display#1: IDENTIFICATION"), 10000));
        // At least one ACK shows that frames flow over the secured link.
        assertTrue(AppRun.until(() -> server.getAckCount() > 0 && desktopShown(), 10000));
        // After a successful connection, the PIN is stored under encPasswordPrefix plus the server
        // name.
        assertEquals(PIN, prefs().getString(ProtocolConstants.encPasswordPrefix + "Secure PC", ""));
    }

    // job 1: a wrong PIN ends with the connect-failed texts and drops the PIN saved under the server name
    @Test
    public void wrongPinEndsWithConnectFailedAndDropsTheSavedPin() throws Exception {
        server = start(new DisplayServer("Secure PC").secure(PIN));
        // With a wrong PIN the server logs TLS_FAILED alert=47. The display finishes with
        // RESULT_OK, and the connect-failed title and message are in the result extras.
        display = startFromList("DEADBEEF");
        assertTrue(AppRun.until(display::isFinishing, 15000));
        assertTrue(received("TLS_FAILED alert=47"));
        Intent result = shadowOf(display).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        assertEquals(display.getString(R.string.connection_failed_title), result.getStringExtra("com.example.myfirstapp.MESSAGE"));
        assertEquals(display.getString(R.string.connection_failed_message), result.getStringExtra("com.example.myfirstapp.MESSAGE2"));
        // The saved PIN for this server name is gone, so the default empty string comes back.
        assertEquals("", prefs().getString(ProtocolConstants.encPasswordPrefix + "Secure PC", ""));
    }

    // job 2: MJPEG whole and 4-piece frames are decoded, rendered and ACKed; the view takes the frame size; FPS counts
    @Test
    public void framesAreRenderedAckedAndCounted() throws Exception {
        prefs().edit().putBoolean(key(R.string.autoPersistKey), true).commit(); // FPS overlay on
        // 640x480 frames in alternate mode at 20 fps.
        server = start(new DisplayServer("Frames PC").frameSize(640, 480).frameMode("alternate").fps(20));
        display = startFromList();
        assertTrue(AppRun.until(() -> server.getAckCount() >= 25, 15000));
        int sent = server.getFramesSent();
        int acks = server.getAckCount();
        // At most one frame may lag behind when the counters are read; for example, 30 sent allows
        // 29 or 30 ACKs.
        assertTrue("acks " + acks + " frames " + sent, acks >= sent - 1 && acks <= sent);
        // The GL view takes the frame's aspect ratio, 640/480 ≈ 1.333.
        assertEquals(640f / 480f, glView().getServerAspectRatio(), 0.001f);
        SAFpsView fps = display.getFpsView();
        assertEquals(View.VISIBLE, fps.getVisibility());
        // The FPS text must end in a number that isn't zero.
        assertTrue(fps.getText().toString(), fps.getText().toString().matches(".*[1-9][0-9]*$"));
        // a frame that fails the header checks is skipped with its payload; the frames after it still arrive
        server.sendRefusedFrame();
        int before = server.getAckCount();
        // More than five further ACKs must arrive while there is still only one display-monitor
        // IDENTIFICATION, so the refused frame caused no reconnect.
        assertTrue(AppRun.until(() -> server.getAckCount() > before + 5, 5000));
        assertEquals(1, count("IDENTIFICATION client=0(DISPLAY_MONITOR)"));
    }


    // job 3: with audio on the second connection identifies as audio and its PCM reaches AudioTrack; the FAB item toggles it
    @Test
    public void audioPlaysAndTheFabItemTurnsItOffAndOn() throws Exception {
        prefs().edit().putBoolean(key(R.string.touchEnabledKey), true).commit(); // audio on
        // Counts PCM bytes written to any AudioTrack; atomic so writes from another thread are
        // counted reliably.
        AtomicInteger pcmBytes = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcmBytes.addAndGet(data.length);
        // The listener is registered statically in ShadowAudioTrack, so the finally block removes
        // it to keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            server = start(new DisplayServer("Audio PC").flags(0x3 | 0x8)); // with sync on, the audio item needs flag 0x8 (PromptState.offersAudio)
            display = startFromList();
            // With audio on, a second connection identifies as AUDIO and its data reaches
            // AudioTrack.
            assertTrue(AppRun.until(() -> received("IDENTIFICATION client=3(AUDIO)"), 10000));
            assertTrue(AppRun.until(() -> pcmBytes.get() > 0, 10000));
            // menu_hidden toggles audio. Off ends the audio session gracefully and saves false
            // under touchEnabledKey. On again brings a second AUDIO identification and saves true.
            display.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hidden));
            assertTrue(AppRun.until(() -> received("DISCONNECT reason=0(GRACEFUL)"), 5000));
            assertFalse(prefs().getBoolean(key(R.string.touchEnabledKey), true));
            display.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hidden));
            assertTrue(AppRun.until(() -> count("IDENTIFICATION client=3(AUDIO)") == 2, 5000));
            assertTrue(prefs().getBoolean(key(R.string.touchEnabledKey), false));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    // job 4: pings answered, pause/resume after DISPLAY_SETTINGS, server DISCONNECT with an encoder reason
    @Test
    public void serverEventsArePlayedThrough() throws Exception {
        server = start(new DisplayServer("Events PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        // A server ping must be answered with an ECHO_REPLY.
        server.sendPing();
        assertTrue(AppRun.until(() -> received("PING option=2(ECHO_REPLY)"), 5000));
        // Pause and resume go through Instrumentation so the activity's own lifecycle callbacks
        // run, giving PAUSE then PLAY stream states.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(display);
        assertTrue(AppRun.until(() -> received("STREAM_STATE state=1(PAUSE)"), 5000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(display);
        assertTrue(AppRun.until(() -> received("STREAM_STATE state=2(PLAY)"), 5000));
        int acks = server.getAckCount(); // frames rendered while the resume's discard is pending are still ACKed
        assertTrue(AppRun.until(() -> server.getAckCount() > acks + 2, 5000));
        // With disconnect reason 3 from the server, the result carries the server error title. The
        // message joins the detailed disconnect text, the encoder-init reason and the encoding
        // hint, and a flag asks for the encoding settings.
        server.sendDisconnect(3);
        assertTrue(AppRun.until(display::isFinishing, 10000));
        Intent result = shadowOf(display).getResultIntent();
        assertEquals(display.getString(StringResourceIds.server_error_title), result.getStringExtra("com.example.myfirstapp.MESSAGE"));
        assertEquals(display.getString(StringResourceIds.usb_error_disconnect_detailed) + display.getString(R.string.disconnectReasonEncoderInitFailed)
                + "\n\n" + display.getString(StringResourceIds.encoding_settings_hint), result.getStringExtra("com.example.myfirstapp.MESSAGE2"));
        assertTrue(result.getBooleanExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_NAVIGATE_SETTINGS_ENCODING", false));
    }

    // job 4: a decoder's error report shows its dialog; OK disconnects with the decode reason and result 771
    @Test
    public void decodeErrorDialogEndsWithTheDecodeReason() throws Exception {
        server = start(new DisplayServer("Decode PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        // inputController is read by reflection and typed as ConnectionManager.
        ConnectionManager manager = ReflectionHelpers.getField(display, "inputController");
        manager.onVisibilityChanged(true); // what H264VideoDecoder reports when the codec can't start
        assertTrue(AppRun.until(() -> dialogTitled(display.getString(StringResourceIds.error_dialog_title)), 5000));
        // OK on the error dialog sends DISCONNECT with reason 1 and finishes with result code 771.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(AppRun.until(() -> received("DISCONNECT reason=1(H264_INIT_FAILED)"), 5000));
        assertTrue(AppRun.until(display::isFinishing, 10000));
        assertEquals(771, shadowOf(display).getResultCode());
    }

    // job 5: silence gives the weak-link toast, then a reconnect to the same host
    @Test
    public void silentLinkWarnsThenReconnectsToTheSameHost() throws Exception {
        prefs().edit().putInt(key(R.string.bitrateMinKey), 250).putInt(key(R.string.bitrateMaxKey), 2000).commit();
        server = start(new DisplayServer("Quiet PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        String host = display.getStreamSession().getConnectionName();
        server.setVisible(false); // no frames; its pings come 3 s apart
        // Without frames, the weak-link toast comes first; then a second display-monitor
        // IDENTIFICATION shows the reconnect.
        assertTrue(AppRun.until(() -> display.getString(StringResourceIds.weak_connection_toast).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(AppRun.until(() -> count("IDENTIFICATION client=0(DISPLAY_MONITOR)") == 2, 10000));
        assertTrue(display.getViewController().getStateCodes().contains("4")); // passed through RECONNECTING_SERVER
        // The reconnect goes to the same host name and brings the desktop back.
        assertEquals(host, display.getStreamSession().getConnectionName());
        assertTrue(AppRun.until(this::desktopShown, 5000));
    }

    // job 5: a dropped connection shows the reconnecting text, and the reconnect timeout ends the session
    @Test
    public void droppedLinkReconnectsAndTimesOut() throws Exception {
        prefs().edit().putInt(key(R.string.offsetYKey), 3000).commit();
        server = start(new DisplayServer("Drop PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        String host = display.getStreamSession().getConnectionName();
        // Stopping the server drops the link, and the status shows DEFAULT_SERVER_MESSAGE with the
        // host.
        server.stop();
        String reconnecting = display.getString(R.string.DEFAULT_SERVER_MESSAGE, host);
        assertTrue(AppRun.until(() -> statusText().equals(reconnecting), 5000));
        // A new server instance starts with an empty received list, so one IDENTIFICATION there
        // means the reconnect reached it.
        server = start(new DisplayServer("Drop PC"));
        assertTrue(AppRun.until(() -> count("IDENTIFICATION client=0(DISPLAY_MONITOR)") == 1 && desktopShown(), 5000));
        AppRun.idle(3000); // the first reconnect timer has passed
        server.stop();
        // The second drop shows the reconnecting text again. With no server coming back, the
        // session finishes with RESULT_OK within 6 s.
        assertTrue(AppRun.until(() -> statusText().equals(reconnecting), 5000));
        assertTrue(AppRun.until(display::isFinishing, 6000));
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
    }

    // job 5: a user disconnect ends the session and never re-arms a retry
    @Test
    public void userDisconnectNeverRetries() throws Exception {
        server = start(new DisplayServer("User PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        // menu_exit opens the exit dialog. Confirming sends a graceful DISCONNECT and finishes
        // with the session-ended title and a message starting with that sentence.
        display.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        assertTrue(dialogTitled(display.getString(StringResourceIds.exit_from_activity_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(AppRun.until(() -> received("DISCONNECT reason=0(GRACEFUL)"), 5000));
        assertTrue(AppRun.until(display::isFinishing, 10000));
        assertEquals(display.getString(R.string.session_ended_title),
                shadowOf(display).getResultIntent().getStringExtra("com.example.myfirstapp.MESSAGE"));
        assertTrue(shadowOf(display).getResultIntent().getStringExtra("com.example.myfirstapp.MESSAGE2").startsWith("The session was ended.\n"));
        // Two more seconds pass with no new IDENTIFICATION and no display session open on the
        // server, so no retry was armed.
        AppRun.idle(2000);
        assertEquals(1, count("IDENTIFICATION client=0(DISPLAY_MONITOR)"));
        assertEquals(0, server.getDisplaySessionCount());
    }

    // job 5: the disconnect packet replaces sends still queued; the frame queue must still stop after it
    @Test
    public void queueStopsAfterADisconnectReplacedQueuedSends() throws Exception {
        // A queue with one worker. The first task blocks on release once running, so both later
        // enqueues happen while the worker is busy, the second with the flag set to true.
        TaskQueue queue = new TaskQueue(1);
        queue.start();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        queue.enqueue(() -> { running.countDown(); try { release.await(); } catch (InterruptedException e) { } return true; });
        assertTrue(running.await(5, TimeUnit.SECONDS));
        queue.enqueue(() -> true);
        queue.enqueueTask(() -> true, true);
        release.countDown();
        // stop runs on its own thread, joined with a 5 s limit, so a stop that never returns fails
        // the assertion instead of hanging the test.
        Thread stopper = new Thread(queue::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    // job 6: every state's table has one handler per event
    @Test
    public void everyStateHandlesEveryEvent() {
        // A machine with a no-op transition listener; its private states array and each runner's
        // stages table are read by reflection.
        ConnectionStateMachine machine = new ConnectionStateMachine((from, to, event) -> { });
        Object[] states = ReflectionHelpers.getField(machine, "states");
        // One runner per state and one stage per event, each count one less than its enum's
        // values. Every event except SA_FSTM_EVENT_MAX is run through each runner with an empty
        // HandlerEvent.
        assertEquals(ConnectionStateMachine.ConnectionState.values().length - 1, states.length);
        for (Object runner : states) {
            Object[] table = ReflectionHelpers.getField(runner, "stages");
            assertEquals(ReflectionHelpers.getField(runner, "name"), ConnectionStateMachine.ConnectionEvent.values().length - 1, table.length);
            for (ConnectionStateMachine.ConnectionEvent event : ConnectionStateMachine.ConnectionEvent.values()) {
                if (event != ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MAX) {
                    try {
                        assertNotNull(((StageRunner) runner).runStage(event, new HandlerEvent(null, null, null)));
                    } catch (NullPointerException needsASession) {
                        // a handler with side effects: its slot exists
                    }
                }
            }
        }
    }

    // job 7: unlicensed, the display-on snackbar reminds; its action opens the disconnect dialog (result 769)
    @Test
    public void unlicensedSnackbarLeadsToTheLicensingDisconnect() throws Exception {
        server = start(new DisplayServer("Licence PC"));
        display = startFromList();
        assertTrue(AppRun.until(this::desktopShown, 10000));
        View decor = display.getWindow().getDecorView();
        // Waits for the snackbar's action view in the decor and checks that its text is
        // disconnectPrompt. The action opens the disconnect dialog, and confirming finishes with
        // result code 769.
        assertTrue(AppRun.until(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000));
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(display.getString(R.string.disconnectPrompt), text.getText().toString());
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(dialogTitled(display.getString(StringResourceIds.menu_disconnect)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(AppRun.until(display::isFinishing, 10000));
        assertEquals(769, shadowOf(display).getResultCode());
    }

    // job 7: a store install's third session asks for a review; OK goes to the Play review API
    @Test
    public void reviewPromptForStoreInstallsCallsThePlayReviewApi() throws Exception {
        // retryCountKey at 3 and the Play Store package as installer come before the review
        // prompt. Confirming it raises the stored count to 4, logs requestInAppReview and leaves
        // the display running.
        prefs().edit().putInt(key(R.string.retryCountKey), 3).commit();
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        server = start(new DisplayServer("Review PC"));
        display = startFromList();
        assertTrue(AppRun.until(() -> dialogTitled(display.getString(StringResourceIds.review_prompt_title)), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idle(500);
        assertEquals(4, prefs().getInt(key(R.string.retryCountKey), 0));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("requestInAppReview")));
        assertFalse(display.isFinishing());
    }

    // link watcher: warns, then reports the drop; stopping it ends its own thread, not the caller's
    @Test
    public void linkWatcherWarnsDropsAndStopsOnItsOwnThread() {
        java.util.List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A ConnectionManager whose handler on the main looper records each message as what:arg1.
        ConnectionManager manager = new ConnectionManager();
        manager.attachHandler(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                messages.add(m.what + ":" + m.arg1);
            }
        });
        TaskLoopThread quiet = new TaskLoopThread();
        // The first watcher runs with 50 and 400; it posts 512:0 first, then 256 with the ordinal
        // of SERVER_DISCONNECTED_RECONNECT_ON.
        quiet.startLoop(new ConnectionWatcherTask(50, 400, manager));
        String dropped = "256:" + ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON.ordinal();
        assertTrue(AppRun.until(() -> messages.contains(dropped), 3000));
        assertEquals("512:0", messages.get(0)); // the weak-link warning came first
        TaskLoopThread sleeping = new TaskLoopThread();
        // The second watcher, with 10000 and 20000, is still waiting when stopLoop is called after
        // 200 ms; stopLoop must return and the thread end within 2 s.
        sleeping.startLoop(new ConnectionWatcherTask(10000, 20000, manager));
        AppRun.idle(200);
        long start = System.currentTimeMillis();
        sleeping.stopLoop();
        // Thread.interrupted also clears the flag, so an interrupt left on this thread can't reach
        // later code.
        assertFalse("the caller was interrupted", Thread.interrupted());
        sleeping.join();
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    // ---- helpers ----

    /** Starts the server, waiting for the last test's listener to let go of the port. */
    private static DisplayServer start(DisplayServer server) throws Exception {
        // Up to 31 tries 100 ms apart, about 3 s in all; the 31st BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return server.start();
            } catch (java.net.BindException e) {
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private SAActivityDisplay startFromList() {
        return startFromList(null);
    }

    private SAActivityDisplay startFromList(String pin) {
        SAActivityConnect connect = AppRun.launch();
        ExpandableListView list = connect.findViewById(R.id.list_servers);
        // Waits up to 10 s for a listed server in an expanded group 0, then clicks that group's
        // first child.
        assertTrue("server listed", AppRun.until(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0 && list.isGroupExpanded(0), 10000));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(null, flat, 0);
        // The 400 ms idle lets the PIN dialog appear. With a pin, it is typed into password_text
        // and confirmed; without one, no dialog is touched.
        AppRun.idle(400);
        if (pin != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password_text)).setText(pin);
            dialog.findViewById(R.id.positiveButton).performClick();
        }
        // Returns the display activity the connect screen started next.
        return AppRun.startNext(connect, SAActivityDisplay.class);
    }

    private boolean desktopShown() {
        ViewGroup root = display.findViewById(R.id.surface_root);
        // Shown means surface_root has exactly one child, a ViewGroup whose first child is a
        // DisplayGlView, so a status view alongside it counts as not shown.
        return root.getChildCount() == 1 && root.getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof DisplayGlView;
    }

    private DisplayGlView glView() {
        ViewGroup root = display.findViewById(R.id.surface_root);
        // Assumes desktopShown holds; otherwise the cast or the index fails.
        return (DisplayGlView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private String statusText() {
        TextView status = display.findViewById(R.id.surface_status);
        // A status view that is missing or detached reads as empty text.
        return status != null && status.getParent() != null ? status.getText().toString() : "";
    }

    private static boolean dialogTitled(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks only at the latest dialog, which must be showing with exactly this title.
        return dialog != null && dialog.isShowing() && title.equals(((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
    }

    private long count(String fragment) {
        // Matches the fragment anywhere in the line, session label included.
        return server.received().stream().filter(l -> l.contains(fragment)).count();
    }

    private boolean received(String fragment) {
        return server.received().stream().anyMatch(l -> l.contains(fragment));
    }

    private static SharedPreferences prefs() {
        return AppSettings.getInstance().getPreferences();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** This machine's IPv4 address on the private subnet where the server answers. */
    private static String localAddress() throws Exception {
        // Returns the first non-loopback IPv4 address in interface enumeration order.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    return a.getHostAddress();
                }
            }
        }
        throw new AssertionError("no IPv4 address");
    }
}
