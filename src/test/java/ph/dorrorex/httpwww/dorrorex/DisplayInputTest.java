/*
 * Drives the display activity's input paths end to end. Each test starts a local DisplayServer,
 * launches the app through AppRun, optionally writes one preference, taps the first listed server
 * and waits for the display-on state. It then feeds touch, stylus, key, configuration and sensor
 * events straight into SAActivityDisplay. Results are read back as the packet lines the server
 * decoded, filtered by type through lines() and await(), and server.clearReceived() separates the
 * phases of a test. FAB items are chosen by clicking the button, then the matching row of the
 * ListView in the newest window. The server is kept in a field so the @After step can stop it
 * whatever the test did.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Input side of the network display (touch, pen, keyboard, rotation, FAB menu), each test from the
 * launcher start against the stand-in server; checked by the lines the server decodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DisplayInputTest {
    /**
     * Server of the running test, set by connectWith or directly by a test, and stopped after each
     * test.
     */
    private DisplayServer server;

    @Before
    public void freshSettings() {
        // The settings singleton outlives a test: let the app's start attach this test's preferences.
        ReflectionHelpers.setField(AppSettings.getInstance(), "context", null);
        // Frames at a real 60 Hz: the status text bounces for ever and the display re-lays out on
        // every frame while the soft keyboard is up, so frames must not come back to back.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void stopServer() {
        // Null when a test failed before any server was started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void touchSendsOneAndSeveralFingers() throws Exception {
        SAActivityDisplay display = connect(new DisplayServer("Touch PC"));
        // One finger down, move and up, each sent as one TOUCH line; offX=470 and offY=320 in
        // every line equal the 470x320 landscape screen these tests run on.
        touch(display, MotionEvent.ACTION_DOWN, 100, 120);
        touch(display, MotionEvent.ACTION_MOVE, 110, 130);
        touch(display, MotionEvent.ACTION_UP, 110, 130);
        // Two fingers give a down, a pointer-down and a move, so five TOUCH lines are awaited in
        // all; the last one checked carries the second finger as an extra contact with pointer=1.
        fingers(display, 50, 60, 150, 110);
        List<String> got = await("TOUCH", 5);
        // The flags field follows the action as sent: 3 for the down, 1 for the move, 5 for the
        // up.
        assertTrue(got.get(0), got.get(0).startsWith("TOUCH x=100 y=120 offX=470 offY=320 flags=3 pointer=0"));
        assertTrue(got.get(1), got.get(1).startsWith("TOUCH x=110 y=130 offX=470 offY=320 flags=1 pointer=0"));
        assertTrue(got.get(2), got.get(2).startsWith("TOUCH x=110 y=130 offX=470 offY=320 flags=5 pointer=0"));
        assertTrue(got.get(4), got.get(4).startsWith("TOUCH x=50 y=60 ") && got.get(4).contains("flags=1 pointer=0")
                && got.get(4).endsWith("extra=1 [x=150 y=110 flags=1 pointer=1]"));
    }

    @Test
    public void penSendsPressureHoverAndSonarPenButton() throws Exception {
        // RECORD_AUDIO is granted and the audioActiveKey preference turned on before launch, so
        // the session has both from its first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SAActivityDisplay display = connect(new DisplayServer("Pen PC"), R.string.audioActiveKey, true);
        int[] stylus = {MotionEvent.TOOL_TYPE_STYLUS};
        // Stylus events carry TOOL_TYPE_STYLUS and SOURCE_STYLUS; pressure 0.5 on down and 0 on up
        // appear verbatim in the PEN lines, with touching 1 then 0.
        display.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_STYLUS, 0.5f, stylus, 200, 100));
        display.dispatchTouchEvent(event(MotionEvent.ACTION_UP, InputDevice.SOURCE_STYLUS, 0f, stylus, 200, 100));
        // Hover goes through dispatchGenericMotionEvent, not dispatchTouchEvent, and is reported
        // with hover=1.
        display.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_STYLUS, 0f, stylus, 220, 90));
        List<String> got = await("PEN", 3);
        assertEquals("PEN x=200.0 y=100.0 offX=470 offY=320 pressure=0.5 touching=1 hover=0", got.get(0));
        assertEquals("PEN x=200.0 y=100.0 offX=470 offY=320 pressure=0.0 touching=0 hover=0", got.get(1));
        // Only the last PEN line is taken as the hover, so an extra PEN line between the up and
        // the hover doesn't fail the test.
        assertEquals("PEN x=220.0 y=90.0 offX=470 offY=320 pressure=0.0 touching=0 hover=1", got.get(got.size() - 1));
        // The SonarPen's button (headset hook) links the pen and goes out as a mouse button press.
        server.clearReceived();
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // Down and up of the hook key give two MOUSE lines, button=8 then button=16.
        assertEquals(Arrays.asList("MOUSE button=8", "MOUSE button=16"), await("MOUSE", 2));
        // With the pen linked, a finger touch is pen input too.
        touch(display, MotionEvent.ACTION_DOWN, 300, 200);
        // The finger's pressure 1.0, the value the touch helper always uses, now arrives as a PEN
        // line, and neither a TOUCH nor a KEYBOARD line is sent.
        assertEquals("PEN x=300.0 y=200.0 offX=470 offY=320 pressure=1.0 touching=1 hover=0", await("PEN", 1).get(0));
        assertTrue(lines("TOUCH").isEmpty() && lines("KEYBOARD").isEmpty());
    }

    @Test
    public void keyboardSendsKeysCapsLockAndOnScreenText() throws Exception {
        SAActivityDisplay display = connect(new DisplayServer("Keys PC"));
        // A plain A down and up give keycode 29 with flags 0 then 2; caps is 0 because no
        // caps-lock meta state has been seen yet.
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // The B down carrying META_CAPS_LOCK_ON first yields a keycode 115 line with flags 32768
        // and caps still 0, then B itself as keycode 30 with caps=1. NUM_LOCK down and up then
        // give a single keycode 143 line that keeps caps=1.
        display.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_CAPS_LOCK_ON));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUM_LOCK));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUM_LOCK));
        assertEquals(Arrays.asList(
                "KEYBOARD keycode=29 flags=0 unicode=0 caps=0",
                "KEYBOARD keycode=29 flags=2 unicode=0 caps=0",
                "KEYBOARD keycode=115 flags=32768 unicode=0 caps=0",
                "KEYBOARD keycode=30 flags=0 unicode=0 caps=1",
                "KEYBOARD keycode=143 flags=32768 unicode=0 caps=1"), await("KEYBOARD", 5));

        // On-screen keyboard from the FAB menu; the IME edits through the field's InputConnection.
        server.clearReceived();
        // The FAB menu's keyboard item puts an ImeEditText under surface_root and focuses it.
        tapFabItem(display, R.id.menu_keyboard);
        ImeEditText field = imeField(display);
        assertTrue(field.isFocused());
        // DEFAULT_INPUT_METHOD is given a value before the field creates its InputConnection.
        Settings.Secure.putString(display.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "test.ime/.Ime");
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        // Each edit is wrapped in begin and end batch calls, as an IME would send it; committing
        // "hi" yields one unicode line per character, 104 and 105.
        batch(ic, () -> ic.commitText("hi", 1));
        // Deleting two characters before the cursor yields two keycode 67 lines, one per removed
        // character.
        batch(ic, () -> ic.deleteSurroundingText(2, 0));
        // For "a", space, e-acute and euro, letters go out as unicode lines and the space as
        // keycode 62, while the non-ASCII characters keep their code points 233 and 8364.
        batch(ic, () -> ic.commitText("a \u00e9\u20ac", 1));
        // " caps=1" is stripped because the caps-lock state set earlier in this test carries into
        // these lines; the subList stops at 8, so any later lines are ignored.
        List<String> got = await("KEYBOARD", 8).stream().map(l -> l.replace(" caps=1", "")).collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "KEYBOARD keycode=0 flags=65536 unicode=104('h')",
                "KEYBOARD keycode=0 flags=65536 unicode=105('i')",
                "KEYBOARD keycode=67 flags=65536 unicode=0",
                "KEYBOARD keycode=67 flags=65536 unicode=0",
                "KEYBOARD keycode=0 flags=65536 unicode=97('a')",
                "KEYBOARD keycode=62 flags=65536 unicode=0",
                "KEYBOARD keycode=0 flags=65536 unicode=233('\u00e9')",
                "KEYBOARD keycode=0 flags=65536 unicode=8364('\u20ac')"), got.subList(0, Math.min(8, got.size())));
    }

    @Test
    public void rotationIsSentOnChangeAndOnEachDisplayOn() throws Exception {
        // Turns on both the system ACCELEROMETER_ROTATION setting and the app's autoRotateKey
        // before launch; the initial landscape orientation then goes out once the display is on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SAActivityDisplay display = connect(new DisplayServer("Turn PC"), R.string.autoRotateKey, true);
        assertEquals(Arrays.asList("ROTATION orientation=1(LANDSCAPE)"), await("ROTATION", 1));
        server.clearReceived();
        // A copied Configuration with portrait orientation, passed straight to
        // onConfigurationChanged, produces the PORTRAIT line.
        display.onConfigurationChanged(orientation(display, Configuration.ORIENTATION_PORTRAIT));
        assertEquals("ROTATION orientation=2(PORTRAIT)", await("ROTATION", 1).get(0));
        // The sensor tells the flipped variants apart (this screen's natural orientation is rotated
        // by 90 degrees, so upside down is portrait-flipped and left side down landscape-flipped).
        server.clearReceived();
        // Each accelerometer reading is delivered before the configuration change it goes with.
        // Portrait after y at -9.8 gives PORTRAIT_FLIPPED; landscape after x at -9.8 gives
        // LANDSCAPE_FLIPPED.
        display.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer())
                .setValues(new float[] {0f, -9.8f, 0f}).build());
        display.onConfigurationChanged(orientation(display, Configuration.ORIENTATION_PORTRAIT));
        display.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer())
                .setValues(new float[] {-9.8f, 0f, 0f}).build());
        display.onConfigurationChanged(orientation(display, Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(Arrays.asList("ROTATION orientation=4(PORTRAIT_FLIPPED)", "ROTATION orientation=3(LANDSCAPE_FLIPPED)"),
                await("ROTATION", 2));
        // Display off and on again: the current orientation goes out once more.
        server.clearReceived();
        // The test waits for CONNECTED_DISPLAY_OFF so that showing the display again is a real
        // off-to-on change.
        server.setVisible(false);
        assertTrue(AppRun.until(() -> state(display) == ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF, 5000));
        server.setVisible(true);
        // The resent value is the last orientation, LANDSCAPE_FLIPPED, not the landscape the
        // activity started in.
        assertEquals("ROTATION orientation=3(LANDSCAPE_FLIPPED)", await("ROTATION", 1).get(0));
    }

    @Test
    public void fabMenuKeyboardShapesAudioAndExit() throws Exception {
        // The server is started with flags 0xB; tapFabItem fails if an item it looks for is
        // missing from the menu.
        SAActivityDisplay display = connect(new DisplayServer("Menu PC").flags(0xB));
        SAMovableFloatingActionButton fab = display.findViewById(R.id.fabMenu);
        // Audio toggle: on starts the audio session, off ends it; the choice is kept.
        tapFabItem(display, R.id.menu_hidden);
        // The first tap on menu_hidden must make the server send audio packets, and the saved
        // setting must read enabled within a second.
        assertTrue(AppRun.until(() -> server.getAudioPacketsSent() > 0, 8000));
        assertTrue(AppRun.until(() -> AppSettings.getInstance().isPlayAudioEnabled(), 1000));
        tapFabItem(display, R.id.menu_hidden);
        // The second tap ends the audio session; the server's audio# session number isn't fixed,
        // so its graceful DISCONNECT is matched by regex.
        assertTrue(AppRun.until(() -> server.received().stream().anyMatch(l -> l.matches("audio#\\d+: DISCONNECT reason=0\\(GRACEFUL\\)")), 5000));
        assertFalse(AppSettings.getInstance().isPlayAudioEnabled());
        // Extend: a flat bar at the top with the right arrow; collapse: the tall form again.
        int tall = fab.getHeight();
        // Extend and collapse each get 1300 ms of idle time to settle before the size, position
        // and drawable are compared.
        tapFabItem(display, R.id.menu_extend);
        AppRun.idle(1300);
        // Extended means shorter than the tall form and pinned at y 0, with the right-arrow
        // drawable and fab mode 0 saved.
        assertTrue(fab.getHeight() < tall && fab.getY() == 0);
        assertEquals(R.drawable.ic_arrow_right, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(0, AppSettings.getInstance().getFabMode());
        tapFabItem(display, R.id.menu_collapse);
        AppRun.idle(1300);
        // Collapsing must restore exactly the height measured before extending.
        assertEquals(tall, fab.getHeight());
        assertEquals(R.drawable.ic_arrow_down_arrow_up, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // Keyboard: the soft keyboard takes the bottom; the FAB is lifted and can't be dragged below it.
        tapFabItem(display, R.id.menu_keyboard);
        assertNotNull(imeField(display));
        // A 120 px IME inset on the 320 px high screen leaves 200 px, so the FAB's bottom edge
        // must be at or above y 200.
        showImeInsets(display, 120);
        assertTrue(fab.getY() + fab.getHeight() <= 320 - 120);
        // While the soft keyboard is up, its keys go out once, on key-up, as on-screen keys.
        server.clearReceived();
        // With the soft keyboard up, the KEYCODE_DEL down and up give a single line with flags
        // 65536, so the down is not sent on its own.
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(Arrays.asList("KEYBOARD keycode=67 flags=65536 unicode=0 caps=0"), await("KEYBOARD", 1));
        // Dragging 300 px down would push the FAB past the keyboard; it must stay above y 200 and
        // below the top edge.
        drag(fab, 0, 300);
        assertTrue(fab.getY() + fab.getHeight() <= 320 - 120);
        assertTrue(fab.getY() > 0);
        // Back asks first; cancel keeps the session, the menu's exit confirms and ends it.
        display.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.negativeButton).performClick();
        assertFalse(ask.isShowing() || display.isFinishing());
        // Confirming the menu's exit finishes with RESULT_OK after a graceful DISCONNECT on
        // display#1.
        tapFabItem(display, R.id.menu_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(AppRun.until(display::isFinishing, 8000));
        assertEquals(SAActivityDisplay.RESULT_OK, shadowOf(display).getResultCode());
        assertTrue(server.received().contains("display#1: DISCONNECT reason=0(GRACEFUL)"));
    }

    @Test
    public void fabDisconnectItemsReturnToLicensingOrSettings() throws Exception {
        // One server serves both rounds; each round launches the app again and picks the same
        // listed server.
        server = new DisplayServer("Licence PC").start();
        // Each pair is a menu item id and the result code the display must finish with.
        int[][] cases = {{R.id.menu_disconnect, 769}, {R.id.menu_stop, 770}};
        for (int[] c : cases) {
            // Key 0 with a null value writes no preference.
            SAActivityDisplay display = startFromList(0, null);
            tapFabItem(display, c[0]);
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            assertTrue(AppRun.until(display::isFinishing, 8000));
            assertEquals(c[1], shadowOf(display).getResultCode());
        }
        // Both rounds must end gracefully, so exactly two DISCONNECT lines with reason 0 are
        // logged.
        assertEquals(2, server.received().stream().filter(l -> l.endsWith(": DISCONNECT reason=0(GRACEFUL)")).count());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void gestureModeSendsGestureFlagsWithoutExtraContacts() throws Exception {
        // The ktmTouchTypeKey preference is a string, so connectWith is called with "1" rather
        // than a boolean overload.
        SAActivityDisplay display = connectWith(new DisplayServer("Gesture PC"), R.string.ktmTouchTypeKey, "1");
        // Two fingers down, a move, then a cancel; in this mode the three lines awaited carry
        // flags 2, 0 and 4 and never an extra contact.
        fingers(display, 110, 130, 150, 110);
        touch(display, MotionEvent.ACTION_CANCEL, 110, 130);
        List<String> got = await("TOUCH", 3);
        assertTrue(got.get(0), got.get(0).contains("flags=2 ") && got.get(0).endsWith("extra=0"));
        assertTrue(got.get(1), got.get(1).contains("flags=0 ") && got.get(1).endsWith("extra=0"));
        assertTrue(got.get(2), got.get(2).contains("flags=4 ") && got.get(2).endsWith("extra=0"));
    }

    @Test
    public void touchOutsideTheDesktopPromotesTheNextFingerAndKeepsTheOthers() throws Exception {
        // A square desktop on a 470x320 screen is drawn in the band x 75..395.
        SAActivityDisplay display = connect(new DisplayServer("Square PC").frameSize(320, 320));
        // Waits for more than two ACKs so frames at 320x320 have been processed before the touches
        // are sent.
        assertTrue(AppRun.until(() -> server.getAckCount() > 2, 8000));
        // Fingers at x 20, 235 and 300. The band starts at (470 - 320) / 2 = 75, so x 20 falls
        // outside it. The second finger becomes pointer 0 while the third keeps pointer=2.
        fingers(display, 20, 100, 235, 100, 300, 150);
        String got = await("TOUCH", 1).get(0);
        assertTrue(got, got.startsWith("TOUCH x=235 y=100 offX=470 offY=320 flags=1 pointer=0 ")
                && got.endsWith(" extra=1 [x=330 y=150 flags=1 pointer=2]"));
        // The 300 ms idle gives any late line time to show; exactly one TOUCH line may exist.
        AppRun.idle(300);
        assertEquals("the first finger's down, only in the black band, is dropped", 1, lines("TOUCH").size());
    }

    @Test
    public void autoRotateOffKeepsLandscapeAndSendsNoRotation() throws Exception {
        SAActivityDisplay display = connect(new DisplayServer("Fixed PC"));
        // Without autoRotateKey set, the activity requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, display.getRequestedOrientation());
        display.onConfigurationChanged(orientation(display, Configuration.ORIENTATION_PORTRAIT));
        // The touch is awaited so that traffic sent after the configuration change has reached the
        // server before ROTATION is checked empty.
        touch(display, MotionEvent.ACTION_DOWN, 10, 10);
        await("TOUCH", 1);
        assertTrue(lines("ROTATION").isEmpty());
    }

    @Test
    public void whilePausedInputIsSwallowedExceptCancel() throws Exception {
        SAActivityDisplay display = connect(new DisplayServer("Pause PC"));
        // onPause is called directly. The following down and key are dropped, the cancel still
        // goes out with flags 5, and a PAUSE stream state is sent.
        display.onPause();
        touch(display, MotionEvent.ACTION_DOWN, 100, 100);
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        touch(display, MotionEvent.ACTION_CANCEL, 100, 100);
        List<String> got = await("TOUCH", 1);
        assertTrue(got.get(0), got.get(0).contains("flags=5 "));
        assertTrue(lines("KEYBOARD").isEmpty());
        assertTrue(lines("STREAM_STATE").contains("STREAM_STATE state=1(PAUSE)"));
    }

    @Test
    public void penNeedsAFullyCompatibleServer() throws Exception {
        // With only flags 0x1, a stylus down shows a dialog instead of sending a PEN line, while
        // finger touches still go out as TOUCH.
        SAActivityDisplay display = connect(new DisplayServer("Old PC").flags(0x1));
        display.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_STYLUS, 0.5f,
                new int[] {MotionEvent.TOOL_TYPE_STYLUS}, 200, 100));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        touch(display, MotionEvent.ACTION_DOWN, 10, 10);
        await("TOUCH", 1);
        assertTrue(lines("PEN").isEmpty());
    }

    // ---- helpers ----

    private SAActivityDisplay connect(DisplayServer stub) throws Exception {
        // Key 0 and a null value, so startFromList writes no preference.
        return connectWith(stub, 0, null);
    }

    private SAActivityDisplay connect(DisplayServer stub, int key, boolean value) throws Exception {
        // The boolean is boxed to Boolean, which startFromList writes with putBoolean.
        return connectWith(stub, key, value);
    }

    /** Starts the server, launches the app, sets one preference, taps the listed server, waits for display-on. */
    private SAActivityDisplay connectWith(DisplayServer stub, int key, Object value) throws Exception {
        // Frames are always sent whole in this class; the started server is kept in the field for
        // lines() and the @After stop.
        server = stub.frameMode("whole").start();
        return startFromList(key, value);
    }

    private SAActivityDisplay startFromList(int key, Object value) {
        SAActivityConnect connect = AppRun.launch();
        // Preferences are written after launch, when AppSettings has its preferences, and before
        // the server is tapped. Any value other than a Boolean or null is cast to String.
        SharedPreferences.Editor prefs = AppSettings.getInstance().getPreferences().edit();
        if (value instanceof Boolean) {
            prefs.putBoolean(connect.getString(key), (Boolean) value).commit();
        } else if (value != null) {
            prefs.putString(connect.getString(key), (String) value).commit();
        }
        ExpandableListView list = connect.findViewById(R.id.list_servers);
        // Waits up to 15 s for a listed server with group 0 expanded, then clicks that group's
        // first child by its flat position.
        assertTrue("server listed", AppRun.until(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0 && list.isGroupExpanded(0), 15000));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // The next started activity must be SAActivityDisplay. It is ready once its connection
        // exists and reports DISPLAY_ON; 300 ms more idle follow before it is returned.
        SAActivityDisplay display = AppRun.startNext(connect, SAActivityDisplay.class);
        assertTrue("display on", AppRun.until(() -> display.getConnection() != null
                && state(display) == ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON, 20000));
        AppRun.idle(300);
        return display;
    }

    private static ConnectionStateMachine.ConnectionState state(SAActivityDisplay display) {
        // Throws NullPointerException while the connection isn't created yet, so callers check
        // getConnection first.
        return display.getConnection().getState();
    }

    /** The packets of one type the server decoded since the last clear, without the session label. */
    private List<String> lines(String type) {
        List<String> out = new ArrayList<>();
        // Iterates over a copy of received(), so lines added meanwhile don't disturb the loop. The
        // session label up to ": " is cut, e.g. "display#1: TOUCH x=…" becomes "TOUCH x=…".
        for (String line : new ArrayList<>(server.received())) {
            String packet = line.substring(line.indexOf(": ") + 2);
            // The trailing space keeps a type name from matching a longer one that starts with it.
            if (packet.startsWith(type + " ")) {
                out.add(packet);
            }
        }
        return out;
    }

    private List<String> await(String type, int count) {
        // Fails after 5 s with every received line in the message; returns all lines of the type,
        // which may be more than count.
        assertTrue(type + " x" + count + " in " + server.received(), AppRun.until(() -> lines(type).size() >= count, 5000));
        return lines(type);
    }

    private static MotionEvent event(int action, int source, float pressure, int[] tools, int... xy) {
        // One pointer per entry of tools, with id equal to its index, coordinates from consecutive
        // pairs in xy and the same pressure for all; xy must hold two values per tool.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[tools.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[tools.length];
        for (int i = 0; i < tools.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tools[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = pressure;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, precision is 1, meta and button state are 0, and
        // the source is the one given.
        return MotionEvent.obtain(now, now, action, tools.length, props, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    /** Fingers going down one after another at these points, then one move with all of them. */
    private static void fingers(SAActivityDisplay display, int... xy) {
        // Finger n (from 1) is sent with every finger so far. The first comes as ACTION_DOWN and
        // later ones as ACTION_POINTER_DOWN with index n-1 in the pointer-index bits; for example,
        // the third finger's action is 5 | (2 << 8) = 0x205.
        for (int n = 1; n <= xy.length / 2; n++) {
            int action = n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            int[] tools = new int[n];
            Arrays.fill(tools, MotionEvent.TOOL_TYPE_FINGER);
            display.dispatchTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, 1f, tools, Arrays.copyOf(xy, 2 * n)));
        }
        // The closing move carries all fingers at their down positions.
        int[] tools = new int[xy.length / 2];
        Arrays.fill(tools, MotionEvent.TOOL_TYPE_FINGER);
        display.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 1f, tools, xy));
    }

    private static void touch(SAActivityDisplay display, int action, int x, int y) {
        // One finger on the touchscreen source at pressure 1.
        display.dispatchTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, 1f, new int[] {MotionEvent.TOOL_TYPE_FINGER}, x, y));
    }

    private static void batch(InputConnection ic, Runnable edit) {
        ic.beginBatchEdit();
        edit.run();
        ic.endBatchEdit();
    }

    private static ImeEditText imeField(SAActivityDisplay display) {
        // Returns the first ImeEditText directly under surface_root; deeper children are not
        // searched.
        ViewGroup root = display.findViewById(R.id.surface_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImeEditText) {
                return (ImeEditText) root.getChildAt(i);
            }
        }
        throw new AssertionError("no keyboard field in the display");
    }

    /** Clicks the FAB, then the item with this id in the popup menu the FAB opened. */
    private static void tapFabItem(SAActivityDisplay display, int id) {
        // The popup is taken as the newest root in WindowManagerGlobal's mViews, read by
        // reflection, so the menu must be the last window added after the click.
        display.findViewById(R.id.fabMenu).performClick();
        AppRun.idle(100);
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        assertNotNull("popup menu", menu);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Adapter items are MenuItems, and the matching row is clicked by position. A missing
            // id fails with its resource name.
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, 0);
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("menu item not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes the window report a visible soft keyboard of this height, then lays out again. */
    private static void showImeInsets(SAActivityDisplay display, int height) {
        View decor = display.getWindow().getDecorView();
        // A bottom inset of the given height, marked visible for the IME type, is set as the view
        // root's last insets. A layout is then requested, followed by 300 ms of idle.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsets.Type.ime(), true).build();
        ReflectionHelpers.setField(decor.getViewRootImpl(), "mLastWindowInsets", insets);
        decor.requestLayout();
        AppRun.idle(300);
    }

    private static void drag(View fab, int dx, int dy) {
        // Starts 10 px inside the FAB's top-left corner, moves by dx, dy in one step and lifts,
        // with events 10 ms apart.
        float x = fab.getX() + 10;
        float y = fab.getY() + 10;
        long now = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppRun.idle(200);
    }

    private static Configuration orientation(SAActivityDisplay display, int orientation) {
        // Copies the current configuration so only the orientation differs.
        Configuration config = new Configuration(display.getResources().getConfiguration());
        config.orientation = orientation;
        return config;
    }

    private static Sensor accelerometer() {
        // Sensor is built through reflection to give the event builder a sensor.
        return ReflectionHelpers.callConstructor(Sensor.class);
    }
}
