/*
 * Robolectric tests of the USB display screen talking to a DisplayServer over ShadowUsbLink, each
 * session started the way the launcher would start it. server() starts the server on the USB link
 * and attaches ACCESSORY. open() grants or revokes that accessory's permission, launches the
 * connect screen and builds the SAActivityDisplayUsb it starts. Asserts read the text lines the
 * server logs for what it received (saw polls for them), its ack and session counts, view trees,
 * toasts and result codes. routed() hands a screen's result back to the connect screen to see
 * where it goes next.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ph.dorrorex.stub.DisplayServer;
import ph.dorrorex.stub.ShadowUsbLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** USB display screen (issue 7) over the stand-in's accessory link, each session from the app's launcher start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class UsbDisplayTest {
    /**
     * The accessory that server() attaches and open() grants. open() checks that the started
     * intent carries this same object.
     */
    private static final UsbAccessory ACCESSORY = new UsbAccessory("m", "model", "Stub PC (dorrorex)", "1.0", "uri", "serial");
    private DisplayServer server;
    /**
     * Every screen and connect screen a test opens is kept here so tearDown can end them, even
     * when an assert fails partway through.
     */
    private final List<ActivityController<SAActivityDisplayUsb>> screens = new ArrayList<>();
    private final List<SAActivityConnect> connects = new ArrayList<>();
    /**
     * open() stores its connect screen and start intent here; routed() needs both to hand a result
     * back.
     */
    private SAActivityConnect connectScreen;
    private Intent usbStart;

    @Before
    public void freshProcess() throws Exception {
        // The settings singleton is initialised with the application context before any screen
        // reads it.
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
        // The two static flags have different types: firstResume is a boolean set to true, and
        // usbLaunchPending is an AtomicBoolean set to false. Tests call this method again before a
        // second launch in the same test.
        for (String name : new String[] {"firstResume", "usbLaunchPending"}) {
            java.lang.reflect.Field f = SAActivityConnect.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                f.setBoolean(null, true);
            } else {
                ((java.util.concurrent.atomic.AtomicBoolean) f.get(null)).set(false);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // Screens that are still open are ended with finishSession(false); screens that already
        // finished are skipped.
        for (ActivityController<SAActivityDisplayUsb> c : screens) {
            if (!c.get().isFinishing()) {
                c.get().finishSession(false);
            }
        }
        for (SAActivityConnect connect : connects) {
            // disconnectSession is private, so it is reached by reflection on each connect screen.
            java.lang.reflect.Method stop = SAActivityConnect.class.getDeclaredMethod("disconnectSession");
            stop.setAccessible(true);
            stop.invoke(connect);
        }
        // Posted work gets 100 ms to run before the links close and the server stops.
        AppRun.idle(100);
        ShadowUsbLink.closeLinks();
        if (server != null) {
            server.stop();
        }
    }

    // ---- job 1: the connect screen starts the USB screen; permission ----

    @Test
    public void connectScreenStartsTheUsbScreenWhichOpensTheLinkOncePermitted() throws Exception {
        server(new DisplayServer("Stub PC"));
        // Permission is revoked, so the screen starts but does not open the link; after 500 ms the
        // server has received nothing.
        SAActivityDisplayUsb usb = open(false).get();
        AppRun.idle(500);
        assertTrue(server.received().isEmpty());
        // Only the delivered grant opens the link. The identification line and the first ack
        // follow.
        permission(true);
        assertTrue(saw("IDENTIFICATION client=0(DISPLAY_MONITOR) os=3(ANDROID)"));
        assertTrue(AppRun.until(() -> server.getAckCount() >= 1, 10000));
        assertFalse(usb.isFinishing());
        // a connect screen started by an explicit intent (no action) is left open beside the USB screen
        ActivityController<SAActivityConnect> explicit = Robolectric.buildActivity(SAActivityConnect.class).create();
        assertFalse(explicit.get().isFinishing());
        explicit.destroy();
    }

    @Test
    public void refusedPermissionShowsItsToastAndClosesTheScreen() throws Exception {
        server(new DisplayServer("Stub PC"));
        SAActivityDisplayUsb usb = open(false).get();
        // When permission is refused, the screen shows the untrusted-accessory toast, finishes
        // with result 513 and never opens the link.
        permission(false);
        assertTrue(AppRun.until(usb::isFinishing, 5000));
        assertEquals(usb.getString(R.string.usb_error_not_supported_untrusted), ShadowToast.getTextOfLatestToast());
        assertEquals(513, shadowOf(usb).getResultCode());
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void onlyAnAccessoryOfTheServerStartsTheUsbScreenAndExitWithoutTheLinkClosesIt() throws Exception {
        server(new DisplayServer("Stub PC"));
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbAccessory other = new UsbAccessory("m", "model", "Stub PC (other)", "1.0", "uri", "serial2");
        // An accessory with another description or serial is attached first; after 1.5 s the
        // connect screen has started nothing.
        shadowOf(manager).setAttachedUsbAccessory(other);
        SAActivityConnect connect = AppRun.launch();
        connects.add(connect);
        AppRun.idle(1500);
        assertEquals(null, shadowOf(connect).getNextStartedActivity());

        // The static flags are reset so the second launch in this test behaves like a first start.
        freshProcess();
        shadowOf(manager).setAttachedUsbAccessory(ACCESSORY);
        SAActivityDisplayUsb usb = open(false).get();
        // Exit is confirmed through the dialog's positive button. With no permission the link was
        // never opened, and the screen still finishes with 513.
        menu(usb, R.id.menu_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(AppRun.until(usb::isFinishing, 5000));
        assertEquals(513, shadowOf(usb).getResultCode());
    }

    // ---- job 2: the session ----

    @Test
    public void sessionShowsFramesStatusTextAnswersPingsAndPausesThePlay() throws Exception {
        server(new DisplayServer("Stub PC").frameMode("alternate").fps(20));
        ActivityController<SAActivityDisplayUsb> c = open(true);
        SAActivityDisplayUsb usb = c.get();
        // whole and 4-piece frames alternate; each rendered frame is acknowledged, so none waits out its timeout
        assertTrue(AppRun.until(() -> server.getAckCount() >= 8, 15000));
        // Each rendered frame is acked, so the ack count may trail the frames sent by at most one,
        // the frame still in flight.
        assertTrue(server.getAckCount() + " acks for " + server.getFramesSent() + " frames", server.getAckCount() >= server.getFramesSent() - 1);
        assertTrue(touchLayerShown(usb));
        // The frame view sits at surface_root, then child 0, then child 0 again; touchLayerShown
        // checks the same path.
        DisplayGlView frames = (DisplayGlView) ((ViewGroup) ((ViewGroup) usb.findViewById(R.id.surface_root)).getChildAt(0)).getChildAt(0);
        // 960 / 540 is about 1.78, the aspect ratio of the server's frames.
        assertEquals(960f / 540f, frames.getServerAspectRatio(), 0.01f); // sized by the server's frames
        assertEquals(View.GONE, usb.findViewById(R.id.surface_fps).getVisibility());

        // While the server reports itself not visible, surface_root holds only the status text; it
        // switches back to the frame layer when the server is visible again.
        server.setVisible(false);
        assertTrue(AppRun.until(() -> statusShown(usb), 5000));
        assertEquals(usb.getString(R.string.statusMessage), ((TextView) usb.findViewById(R.id.surface_status)).getText().toString());
        server.setVisible(true);
        assertTrue(AppRun.until(() -> touchLayerShown(usb), 5000));

        // The server's ping is answered with an echo reply.
        server.sendPing();
        assertTrue(saw("PING option=2(ECHO_REPLY)"));

        // Pausing the screen sends PAUSE and resuming sends PLAY. A touch made in between never
        // reaches the server.
        c.pause();
        assertTrue(saw("STREAM_STATE state=1(PAUSE)"));
        long t = SystemClock.uptimeMillis();
        usb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 120, 0)); // paused: dropped
        c.resume();
        assertTrue(saw("STREAM_STATE state=2(PLAY)"));
        assertFalse(server.received().stream().anyMatch(l -> l.contains("TOUCH")));
    }

    // ---- job 3: input over the link ----

    @Test
    public void touchPenKeyboardAndRotationReachTheServer() throws Exception {
        // Auto-rotate is stored before the session starts, so the portrait rotation is sent right
        // after the screen opens.
        prefs().putBoolean(str(R.string.autoRotateKey), true).commit();
        server(new DisplayServer("Stub PC").frameMode("whole"));
        ActivityController<SAActivityDisplayUsb> c = open(true);
        SAActivityDisplayUsb usb = c.get();
        assertTrue(saw("ROTATION orientation=2(PORTRAIT)"));
        long t = SystemClock.uptimeMillis();
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        int stylus = MotionEvent.TOOL_TYPE_STYLUS;
        usb.dispatchTouchEvent(motion(t, MotionEvent.ACTION_DOWN, finger, 1, 1f, InputDevice.SOURCE_TOUCHSCREEN));
        // The pointer index is shifted into the action, so index 1 gives ACTION_POINTER_DOWN (5) |
        // 1 << 8 = 261. The sequence runs: one finger down, a second finger down, a move with
        // both, the second finger up, then the first finger up with pressure 0.
        usb.dispatchTouchEvent(motion(t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                finger, 2, 1f, InputDevice.SOURCE_TOUCHSCREEN));
        usb.dispatchTouchEvent(motion(t + 10, MotionEvent.ACTION_MOVE, finger, 2, 1f, InputDevice.SOURCE_TOUCHSCREEN));
        usb.dispatchTouchEvent(motion(t + 15, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                finger, 2, 1f, InputDevice.SOURCE_TOUCHSCREEN));
        usb.dispatchTouchEvent(motion(t + 20, MotionEvent.ACTION_UP, finger, 1, 0f, InputDevice.SOURCE_TOUCHSCREEN));
        // These are fragments of the server's log lines for the finger sequence above.
        assertTrue(saw("flags=3 pointer=0"));
        assertTrue(saw("flags=1 pointer=0 time="));
        assertTrue(saw("extra=1 [x="));
        assertTrue(saw("flags=5 pointer=0"));

        // A stylus down with pressure 0.5 is logged as touching; a hover move sent as a generic
        // motion event is logged as hovering.
        usb.dispatchTouchEvent(motion(t + 30, MotionEvent.ACTION_DOWN, stylus, 1, 0.5f, InputDevice.SOURCE_STYLUS));
        assertTrue(saw("pressure=0.5 touching=1 hover=0"));
        usb.dispatchGenericMotionEvent(motion(t + 40, MotionEvent.ACTION_HOVER_MOVE, stylus, 1, 0f, InputDevice.SOURCE_STYLUS));
        assertTrue(saw("touching=0 hover=1"));

        usb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        usb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Keycode 29 is KEYCODE_A; its down and up are logged with flags 0 and 2.
        assertTrue(saw("KEYBOARD keycode=29 flags=0 "));
        assertTrue(saw("KEYBOARD keycode=29 flags=2 "));

        menu(usb, R.id.menu_keyboard);
        // A default input method is stored in the secure settings before the keyboard field's
        // input connection is created.
        Settings.Secure.putString(usb.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "test.ime/.Ime"); // a device has one
        InputConnection ime = imeField(usb).onCreateInputConnection(new EditorInfo());
        ime.commitText("h ", 1);
        ime.deleteSurroundingText(1, 0);
        // Committing "h " sends 'h' as a unicode character and the space as keycode 62; deleting
        // one character before the cursor sends keycode 67.
        assertTrue(saw("keycode=0 flags=65536 unicode=104('h')"));
        assertTrue(saw("keycode=62 flags=65536 "));
        assertTrue(saw("keycode=67 flags=65536 "));

        Configuration landscape = new Configuration(usb.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change to landscape sends a landscape rotation.
        c.configurationChange(landscape);
        assertTrue(saw("ROTATION orientation=1(LANDSCAPE)"));
    }

    @Test
    public void sonarPenWorksAfterThePauseAndResumeOfTheScreen() throws Exception {
        // The permission is granted and the SonarPen setting is stored before the session starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        prefs().putBoolean(str(R.string.audioActiveKey), true).commit();
        server(new DisplayServer("Stub PC").frameMode("whole"));
        ActivityController<SAActivityDisplayUsb> c = open(true);
        assertTrue(saw("IDENTIFICATION"));
        c.pause();
        c.resume();
        // After the pause and resume, a headset-hook press and release still reach the server as
        // two MOUSE lines, buttons 8 and 16.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(saw("MOUSE button=8"));
        assertTrue(saw("MOUSE button=16"));
    }

    // ---- job 4: FAB menu, FPS view ----

    @Test
    public void fabMenuTogglesKeyboardExtendsCollapsesAndOpensItsDialogsWithFpsShown() throws Exception {
        // With the setting under autoPersistKey stored, the FPS view is shown.
        prefs().putBoolean(str(R.string.autoPersistKey), true).commit();
        server(new DisplayServer("Stub PC").frameMode("whole").fps(30));
        SAActivityDisplayUsb usb = open(true).get();
        SAFpsView fps = usb.findViewById(R.id.surface_fps);
        assertEquals(View.VISIBLE, fps.getVisibility());
        // the rate reads 0 until 20 frames are in its ring
        assertTrue(AppRun.until(() -> server.getAckCount() >= 22, 15000));
        AppRun.idle(200);
        // The text must be the FPS label followed by a number that does not start with 0, so it
        // shows a nonzero rate.
        assertTrue(fps.getText().toString(), fps.getText().toString().matches(str(R.string.fps_label) + "[1-9][0-9]*"));

        View fab = usb.findViewById(R.id.fabMenu);
        int height = fab.getHeight();
        assertEquals(Arrays.asList("menu_keyboard", "menu_extend", "menu_disconnect", "menu_stop", "menu_exit"), visibleItems(usb));
        // Extend makes the FAB shorter and stores FAB mode 0. Collapse restores the first height
        // and stores mode 1. The menu's second item changes with the state.
        menu(usb, R.id.menu_extend);
        assertTrue(fab.getHeight() < height);
        assertEquals(0, AppSettings.getInstance().getFabMode());
        assertEquals(Arrays.asList("menu_keyboard", "menu_collapse", "menu_disconnect", "menu_stop", "menu_exit"), visibleItems(usb));
        menu(usb, R.id.menu_collapse);
        assertEquals(height, fab.getHeight());
        assertEquals(1, AppSettings.getInstance().getFabMode());

        // The first keyboard item adds a focused ImeEditText; the second removes it.
        menu(usb, R.id.menu_keyboard);
        assertTrue(imeField(usb).isFocused());
        menu(usb, R.id.menu_keyboard);
        assertEquals(null, imeField(usb));

        int[][] dialogs = {{R.id.menu_exit, R.string.exit_from_activity_title}, {R.id.menu_disconnect, R.string.menu_disconnect},
                {R.id.menu_stop, R.string.menu_stop}};
        for (int[] item : dialogs) {
            // Each of these items opens a dialog with its own title. Dismissing the dialog leaves
            // the screen open, and the server still counts a single session.
            menu(usb, item[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(str(item[1]), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
            dialog.dismiss();
        }
        assertFalse(usb.isFinishing());
        assertEquals(1, server.getDisplaySessionCount());
    }

    // ---- job 5: ends ----

    @Test
    public void serverDisconnectShowsTheReasonAndEncoderReasonsGoToTheEncodingSettings() throws Exception {
        server(new DisplayServer("Stub PC"));
        SAActivityDisplayUsb usb = open(true).get();
        assertTrue(AppRun.until(() -> server.getAckCount() >= 1, 10000));
        // With reason 1 the screen finishes with 513 and a toast that joins the detailed text and
        // the reason's text.
        server.sendDisconnect(1);
        assertTrue(AppRun.until(usb::isFinishing, 5000));
        assertEquals(usb.getString(R.string.usb_error_disconnect_detailed) + usb.getString(R.string.disconnectReasonNoMemory),
                ShadowToast.getTextOfLatestToast());
        assertEquals(513, shadowOf(usb).getResultCode());

        freshProcess();
        SAActivityDisplayUsb again = open(true).get();
        assertTrue(AppRun.until(() -> server.getDisplaySessionCount() == 1, 10000));
        // With reason 3 the screen finishes with 771. Routed to the connect screen, that result
        // opens settings with the navigate-to-encoding extra set.
        server.sendDisconnect(3);
        assertTrue(AppRun.until(again::isFinishing, 5000));
        assertEquals(771, shadowOf(again).getResultCode());
        Intent settings = routed(again);
        assertEquals(SAActivitySettings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING", false));

        // the link lost without a DISCONNECT
        freshProcess();
        SAActivityDisplayUsb third = open(true).get();
        assertTrue(AppRun.until(() -> server.getDisplaySessionCount() == 1, 10000));
        // When the server stops without a DISCONNECT, the screen shows the plain disconnect toast
        // and ends with 513.
        server.stop();
        assertTrue(AppRun.until(third::isFinishing, 5000));
        assertEquals(usb.getString(R.string.usb_error_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(513, shadowOf(third).getResultCode());
    }

    @Test
    public void detachShowsItsToastAfterTwoSecondsAndClosesTheScreen() throws Exception {
        server(new DisplayServer("Stub PC"));
        SAActivityDisplayUsb usb = open(true).get();
        assertTrue(AppRun.until(() -> server.getAckCount() >= 1, 10000));
        // The detach broadcast names the attached accessory. After 1 s the screen is still open;
        // it closes later and shows exactly one toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        AppRun.idle(1000);
        assertFalse(usb.isFinishing()); // not before 2 s
        assertTrue(AppRun.until(usb::isFinishing, 5000));
        AppRun.idle(500);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(usb.getString(R.string.usb_error_not_supported_generic), ShadowToast.getTextOfLatestToast());
        assertEquals(513, shadowOf(usb).getResultCode());
    }

    @Test
    public void menuDisconnectAndStopEndTheSessionWithTheirResultCodes() throws Exception {
        server(new DisplayServer("Stub PC"));
        int[][] cases = {{R.id.menu_disconnect, 769}, {R.id.menu_stop, 770}, {R.id.menu_exit, 513}};
        String[] next = {SAActivityLicensing.class.getName(), SAActivitySettings.class.getName()};
        for (int[] item : cases) {
            freshProcess();
            // The received lines are cleared for each case, so saw() matches only this session's
            // DISCONNECT.
            server.clearReceived();
            SAActivityDisplayUsb usb = open(true).get();
            assertTrue(AppRun.until(() -> server.getDisplaySessionCount() == 1, 10000));
            menu(usb, item[0]);
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            assertTrue(saw("DISCONNECT reason=0(GRACEFUL)"));
            assertTrue(AppRun.until(usb::isFinishing, 5000));
            assertEquals(item[1], shadowOf(usb).getResultCode());
            // The count of writer threads is read after the screen finished, so it shows whether
            // the session's writer thread has ended.
            assertEquals("the writer queue's thread ends with the session", 0, writerThreads());
            assertEquals(0, ShadowToast.shownToastCount());
            if (item[1] != 513) { // 513 would end the process (System.exit)
                // next is indexed from 769, so 769 routes to SAActivityLicensing and 770 to
                // SAActivitySettings.
                assertEquals(next[item[1] - 769], routed(usb).getComponent().getClassName());
            }
        }
    }

    // ---- helpers ----

    private void server(DisplayServer s) throws Exception {
        server = s.usbPort(0).port(-1).discoveryPort(-1).start(); // the USB link only
        ShadowUsbLink.connectTo(server);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // With the accessory attached, a launched connect screen finds it and starts the USB
        // screen.
        shadowOf(manager).setAttachedUsbAccessory(ACCESSORY);
    }

    /** Launches the app; the connect screen starts the USB screen ~1 s later, which is then started as Android would. */
    private ActivityController<SAActivityDisplayUsb> open(boolean permitted) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Permission is set before launching because the connect screen and the USB screen read it
        // as they start.
        if (permitted) {
            shadowOf(manager).grantPermission(ACCESSORY);
        } else {
            shadowOf(manager).revokePermission(ACCESSORY, RuntimeEnvironment.getApplication().getPackageName());
        }
        SAActivityConnect connect = AppRun.launch();
        connects.add(connect);
        // The start is awaited for up to 3 s, and the intent must carry ACCESSORY under the
        // accessory extra.
        assertTrue(AppRun.until(() -> shadowOf(connect).peekNextStartedActivity() != null, 3000));
        Intent next = shadowOf(connect).getNextStartedActivity();
        assertEquals(SAActivityDisplayUsb.class.getName(), next.getComponent().getClassName());
        assertEquals(ACCESSORY, next.getParcelableExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_USB_ACCESSORY"));
        connectScreen = connect;
        usbStart = next;
        // The intent the connect screen built starts the screen, and setup() runs create through
        // resume.
        ActivityController<SAActivityDisplayUsb> c = Robolectric.buildActivity(SAActivityDisplayUsb.class, next).setup();
        screens.add(c);
        return c;
    }

    /** Hands the USB screen's result to the connect screen, as Android would; returns what that starts next. */
    private Intent routed(SAActivityDisplayUsb usb) {
        // The original start intent is passed with the result code and data, as the connect
        // screen's own start would have them.
        shadowOf(connectScreen).receiveResult(usbStart, shadowOf(usb).getResultCode(), shadowOf(usb).getResultIntent());
        return shadowOf(connectScreen).getNextStartedActivity();
    }

    /** Answers the permission request as Android does: the system fills in the screen's PendingIntent. */
    private void permission(boolean granted) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so the assert proves
        // the screen registered its request. FLAG_MUTABLE lets send() fill in the accessory and
        // the granted flag.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no mutable permission request", asked);
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static long writerThreads() {
        // Counts live threads with TaskQueueThread anywhere in their stack.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(TaskQueueThread.class.getName()))).count();
    }

    private boolean saw(String fragment) {
        // Polls the server's received lines for up to 10 s and returns false on timeout. Lines
        // from earlier sessions also match unless clearReceived ran.
        return AppRun.until(() -> server.received().stream().anyMatch(l -> l.contains(fragment)), 10000);
    }

    private static android.content.SharedPreferences.Editor prefs() {
        // The editor is not committed here; callers commit before the session reads the values.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the first ImeEditText directly under surface_root, or null when the keyboard field
     * is not shown.
     */
    private static ImeEditText imeField(SAActivityDisplayUsb usb) {
        ViewGroup root = usb.findViewById(R.id.surface_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImeEditText) {
                return (ImeEditText) root.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean touchLayerShown(SAActivityDisplayUsb usb) {
        ViewGroup root = usb.findViewById(R.id.surface_root);
        // True only when surface_root has one child, a group whose first child is the frame view.
        return root.getChildCount() == 1 && root.getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof DisplayGlView;
    }

    private static boolean statusShown(SAActivityDisplayUsb usb) {
        ViewGroup root = usb.findViewById(R.id.surface_root);
        // True only when the status text is the only child of surface_root.
        return root.getChildCount() == 1 && root.getChildAt(0).getId() == R.id.surface_status;
    }

    private static MotionEvent motion(long time, int action, int tool, int n, float pressure, int source) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        // Pointer i has id i and sits at (100 + 60i, 120 + 40i): pointer 0 at (100, 120) and
        // pointer 1 at (160, 160). All pointers share the tool and the pressure.
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = tool;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = 100 + 60 * i;
            pc[i].y = 120 + 40 * i;
            pc[i].pressure = pressure;
        }
        // The event has no meta or button state, precision 1, device 0, no edge flags and the
        // given source.
        return MotionEvent.obtain(time, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, source, 0);
    }

    /** Opens the FAB's popup menu and clicks the item with this id. */
    private static void menu(SAActivityDisplayUsb usb, int itemId) {
        // Every call clicks the FAB again, so each item is picked from a freshly opened popup. An
        // item that is not listed fails with its resource name.
        ListView list = popupList(usb);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                AppRun.idle(200);
                return;
            }
        }
        throw new AssertionError("menu item not shown: " + usb.getResources().getResourceEntryName(itemId));
    }

    private static List<String> visibleItems(SAActivityDisplayUsb usb) {
        ListView list = popupList(usb);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(usb.getResources().getResourceEntryName(((MenuItem) list.getAdapter().getItem(i)).getItemId()));
        }
        // The popup is dismissed after reading, so the next menu() call opens it afresh.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppRun.idle(100);
        return names;
    }

    private static ListView popupList(SAActivityDisplayUsb usb) {
        usb.findViewById(R.id.fabMenu).performClick();
        AppRun.idle(200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup shown by the FAB click must be the latest popup window and still showing.
        assertTrue(popup != null && popup.isShowing());
        ListView list = find(popup.getContentView(), ListView.class);
        return list;
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null if there is none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
