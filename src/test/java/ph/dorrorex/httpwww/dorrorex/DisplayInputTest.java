package ph.dorrorex.httpwww.dorrorex;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.dorrorex.stub.DisplayServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayInputTest {
    private DisplayServer server;

    @Before
    public void startServer() throws Exception {
        server = new DisplayServer("Desk").frameMode("whole").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SAActivityDisplay connect() {
        SAActivityConnect connect = AppRun.launch();
        ExpandableListView list = connect.findViewById(R.id.list_servers);
        assertTrue("discovered", AppRun.until(() -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            return a != null && a.getGroupCount() > 0 && a.getChildrenCount(0) > 0 && list.isGroupExpanded(0);
        }, 15000));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(null, flat, 0);
        SAActivityDisplay display = AppRun.startNext(connect, SAActivityDisplay.class);
        assertTrue("display on", AppRun.until(() -> server.getDisplaySessionCount() > 0 && display.getConnection() != null
                && display.getConnection().getState() == ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON, 20000));
        return display;
    }

    @Test
    public void probe() {
        SAActivityDisplay d = connect();
        AppRun.idle(1000);
        android.view.ViewGroup root = d.findViewById(R.id.surface_root);
        android.view.View touch = root.getChildAt(0);
        System.out.println("TOUCH " + touch + " " + touch.getWidth() + "x" + touch.getHeight() + " root " + root.getWidth());
        server.clearReceived();
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 120, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 110, 130, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 110, 130, 0));
        AppRun.idle(500);
        System.out.println("RECEIVED1: " + String.join("\n", server.received()));
        server.clearReceived();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = 50 + 100 * i; pc[i].y = 60 + 50 * i; pc[i].pressure = 1;
        }
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        pp[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        pc[0].pressure = 0.5f;
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_STYLUS, 0));
        d.dispatchGenericMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_HOVER_MOVE, 1, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_STYLUS, 0));
        AppRun.idle(500);
        System.out.println("RECEIVED2: " + String.join("\n", server.received()));
        server.clearReceived();
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));
        d.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_B, 0, android.view.KeyEvent.META_CAPS_LOCK_ON));
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_CAPS_LOCK));
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_CAPS_LOCK));
        AppRun.idle(500);
        System.out.println("RECEIVED3: " + String.join("\n", server.received()));
        server.clearReceived();
        android.content.res.Configuration c = new android.content.res.Configuration(d.getResources().getConfiguration());
        c.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        d.onConfigurationChanged(c);
        android.view.View fab = d.findViewById(R.id.fabMenu);
        System.out.println("FAB " + fab.getWidth() + "x" + fab.getHeight() + " at " + fab.getX() + "," + fab.getY() + " vis " + fab.getVisibility());
        fab.performClick();
        androidx.appcompat.widget.PopupMenu pm = new androidx.appcompat.widget.PopupMenu(d, fab);
        pm.inflate(R.menu.menu_activity_fab);
        d.onOptionsItemSelected(pm.getMenu().findItem(R.id.menu_keyboard));
        AppRun.idle(300);
        android.view.View ime = null;
        for (int i = 0; i < root.getChildCount(); i++) System.out.println("ROOTCHILD " + root.getChildAt(i));
        System.out.println("FOCUS " + d.getCurrentFocus());
        if (d.getCurrentFocus() instanceof ImeEditText) {
            ImeEditText e = (ImeEditText) d.getCurrentFocus();
            android.view.inputmethod.InputConnection ic = e.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
            ic.beginBatchEdit(); ic.commitText("hi", 1); ic.endBatchEdit();
            ic.beginBatchEdit(); ic.deleteSurroundingText(2, 0); ic.endBatchEdit();
            ic.beginBatchEdit(); ic.commitText("\u00e9\u20ac", 1); ic.endBatchEdit();
        }
        AppRun.idle(500);
        System.out.println("RECEIVED4: " + String.join("\n", server.received()));
    }
}
