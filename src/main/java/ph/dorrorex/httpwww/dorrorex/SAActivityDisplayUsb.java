/*
 * Runs a full-screen remote display session over a USB accessory link and sends the device's
 * touch, pen and keyboard input back over that link. onCreate builds the views and the idle task
 * loops, then defers the rest to the first layout pass: it sizes the input builders, finds the
 * accessory and asks for USB permission. openAccessory wraps the accessory's file descriptor in
 * streams and starts a control task, a render task, an optional auxiliary task and a single writer
 * queue that every outgoing packet goes through via sendBuffer. Orientation, OSK state and
 * pending-resize flags are shared between the layout listeners and the input paths. finishSession
 * tears the session down once, guarded by the closing flag.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.WindowCompat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import transport.AuxiliaryTask;
import transport.ControlTask;
import transport.UsbConnectionManager;
import transport.RenderTask;
import transport.StreamTransport;
import transport.UsbSession;
import transport.WriteTask;

/**
 * The activity is its own accelerometer listener and its own ConnectionControl, holding the
 * connected flag that the transport side sets and reads.
 */
public class SAActivityDisplayUsb extends AppCompatActivity implements SensorEventListener, ConnectionControl {

    // region Private Fields

    private static UsbSession SessionThread;

    /**
     * Created in openAccessory and shared by the control, render and auxiliary tasks.
     */
    private UsbConnectionManager m_ProtocolControl;
    /**
     * -1 until the accelerometer first lands in one of the four angle bands, then 1 to 4;
     * onOrientationChanged reads it to choose between the two landscape or the two portrait
     * variants.
     */
    private int m_SensorOrientation = -1;
    /**
     * Taken from m_ParcelFileDescriptor in openAccessory; both the input and output streams are
     * built on it.
     */
    private FileDescriptor m_FileDescriptor;
    /**
     * Owned by this activity: opened in openAccessory and closed in finishSession.
     */
    private ParcelFileDescriptor m_ParcelFileDescriptor;
    /**
     * Written only through setConnected and read through isConnected.
     */
    private boolean m_NowConnected = false;

    //Widgets / Layouts
    private View m_MainContentView = null;
    /**
     * Found after setContentView; showStatusText recentres it and starts the bounce animation.
     */
    private TextView m_StatusText = null;
    /**
     * Built in initSoftKeyboardLayer during the first layout pass, so it is null before then; it
     * hosts the display view and routes touches.
     */
    private RelativeLayout m_TouchView = null;
    //Context of the Activity
    private Context m_Context = null;
    //Device Sensor Manager
    private SensorManager m_SensorManager = null;

    /**
     * Created in onCreate at the real screen size, then placed inside m_TouchView.
     */
    private DisplayGlView m_DisplayView = null;

    //Keyboard helper object
    private ImeEditText m_HiddenEditText = null;

    //FAB View (Menu)
    private SAMovableFloatingActionButton m_FAB = null;

    //FPS View
    private SAFpsView m_FpsView = null;

    /**
     * Input packet builders are created in the first layout callback from m_TouchView's size; the
     * touch and pen paths assume they exist, while the key senders check m_KeyboardHandler for
     * null.
     */
    private TouchPacketBuilder m_TouchHandler = null;
    private InputPacketBuilder m_PenHandler = null;
    private MessageBuilder m_KeyboardHandler = null;

    /**
     * Only created when m_SonarPenMode is on at first layout, so m_SonarPenMode being true implies
     * this is non-null.
     */
    private SonarPen m_SonarPen = null;

    private final AppSettings m_AppSettings = AppSettings.getInstance();

    // True while the activity is paused; input is then blocked.
    private boolean m_Paused;

    // Tracks the current state of the OSK state-machine.
    private ProtocolConstants.ExtendedKeysMode m_OskState = ProtocolConstants.ExtendedKeysMode.Hidden;

    /**
     * Mode flags are a snapshot taken by loadSettings in onCreate; later changes to AppSettings
     * are not seen, except m_FabMode, which expandFab and collapseFab keep in step.
     */
    private boolean m_PenMode;
    private boolean m_SonarPenMode;
    private boolean m_TouchMode;
    /**
     * 0 means the FAB is shrunk to a handle at the top (expandFab), 1 means full size
     * (collapseFab).
     */
    private int m_FabMode = 1;
    /**
     * When this is 1, onSensorChanged shifts every band's result by one step, for example 0
     * degrees gives 2 instead of 1.
     */
    private int m_OrientationPreference = -1;
    /**
     * Stores the last rounded angle so repeated identical readings return early.
     */
    private int m_LastSensorAngle = 0;

    /**
     * Real screen size in the device's natural axes; readers swap width and height whenever
     * isNaturalOrientation is false.
     */
    private int m_ScreenWidth = 0;
    private int m_ScreenHeight = 0;

    /**
     * Null until openAccessory succeeds; sendBuffer drops every packet while it is null.
     */
    private StreamTransport socketTransport;

    /**
     * primaryLoop runs the ControlTask, which sendCommand reaches through getLoop; secondaryLoop
     * runs the RenderTask; auxiliaryLoop is started only when audio playback is enabled.
     */
    private TaskLoopThread primaryLoop;
    private TaskLoopThread secondaryLoop;
    /**
     * Single-worker queue that serializes every outgoing write.
     */
    private TaskQueue writerQueue;
    private TaskLoopThread auxiliaryLoop;

    /**
     * Registered in the first layout callback and unregistered in onDestroy.
     */
    private BroadcastReceiver mUsbReceiver;

    // endregion

    // region Overriden Methods

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        Log.d("SA_RENDERING", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        // Forwards the OS orientation so the server is told about the rotation; it has no effect
        // unless auto-rotate is on.
        onOrientationChanged(newConfig.orientation);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Prevent the app from going to sleep while active.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applied before any content is set so the first frame is already drawn behind the system
        // bars.
        applyFullscreenFlags();

        // Require AppSettings to be initialized.
        if(m_AppSettings.getContext() == null)
        {
            // AppSettings is a singleton, so it is initialized once with the application context
            // and reused afterwards.
            m_AppSettings.init(getApplicationContext());
        }
        m_Context = this;
        // The weak reference lets showErrorDialog check whether the activity is still alive
        // without keeping it from being collected.
        m_Activity = new WeakReference<>(this);

        // Must run before the layout callback, which reads m_SonarPenMode, and before
        // onOptionsItemSelected reads m_FabMode.
        loadSettings();

        // Close a still-running session before starting a new one.
        if(SessionThread != null)
        {
            SessionThread.close();
            SessionThread = null;
        }
        // SessionThread is static, so it outlives a single activity instance; an earlier
        // instance's session is closed first, and onDestroy closes it again.
        SessionThread = new UsbSession(this);

        // Sized from the real screen size, where the pair's first element is the width and the
        // second the height, as in readScreenSize.
        m_DisplayView = new DisplayGlView(this, Bitmap.Config.ARGB_8888, (Integer) (AndroidUtil.getRealScreenSize(this)).first, (Integer) (AndroidUtil.getRealScreenSize(this)).second);
        m_MainContentView = LayoutInflater.from(this).inflate(R.layout.surface_client, null);

        m_FpsView = m_MainContentView.findViewById(R.id.surface_fps);

        m_OrientationPreference = m_AppSettings.getRotation();

        // The loops and queue are only created here; openAccessory starts them, and finishSession
        // stops them.
        primaryLoop = new TaskLoopThread();
        secondaryLoop = new TaskLoopThread();
        writerQueue = new TaskQueue(1);
        auxiliaryLoop = new TaskLoopThread();

        // Finish the initialization once the root view has been laid out.
        m_MainContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // A global layout listener fires on every layout pass, so removing it first makes
                // this setup run exactly once.
                m_MainContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // On detach, finishSession(false) shows no disconnect toast of its own, so this
                // toast is the only message; the closing flag makes later calls return at once.
                mUsbReceiver = AndroidUtil.registerUsbDetachReceiver(SAActivityDisplayUsb.this, () ->
                {
                    Toast.makeText(SAActivityDisplayUsb.this, R.string.usb_error_not_supported_generic, Toast.LENGTH_LONG).show();
                    finishSession(false);
                });

                // The screen size must be read before setNativeResolution uses it below.
                readScreenSize();

                initFabMenu();

                // Creates m_TouchView and m_HiddenEditText; the builders below read m_TouchView's
                // size, so this must come first.
                initSoftKeyboardLayer();

                m_AppSettings.setNativeResolution(m_ScreenWidth, m_ScreenHeight);
                m_AppSettings.logSettings(m_Context);

                // Both builders are sized after layout, so the touch view's width and height are
                // no longer zero.
                m_TouchHandler = new TouchPacketBuilder(m_TouchView.getWidth(), m_TouchView.getHeight());
                m_TouchHandler.setMode(AppSettings.getInstance().getKtmTouchType());
                m_PenHandler = new InputPacketBuilder(m_TouchView.getWidth(), m_TouchView.getHeight());

                if (m_SonarPenMode)
                {

                    m_SonarPen = new SonarPen(SAActivityDisplayUsb.this, SAActivityDisplayUsb.this);

                    // If the pen session fails to start, pen-sound mode is turned off so the touch
                    // view falls back to the normal touch path.
                    if(!m_SonarPen.startSession(m_TouchView, m_AppSettings.isCursorEnabled()))
                    {
                        m_SonarPenMode = false;
                        AndroidUtil.showAppToast(SAActivityDisplayUsb.this, "Could not initialize SonarPen!", Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        m_SonarPen.resume();
                    }
                }

                m_KeyboardHandler = new MessageBuilder();

                // Replaces the root's children with the touch layer and reports the current
                // orientation to the server.
                showTouchLayer();

                // Without a matching accessory there is nothing to connect to, so the session ends
                // without the unexpected-disconnect toast.
                UsbAccessory accessory = findUsbAccessory();
                if(accessory != null)
                {
                    requestUsbPermission(accessory);
                }
                else
                {
                    //No accessory found.
                    finishSession(false);
                }
            }
        });

        // With auto-rotate on, the first accelerometer is registered, if any; otherwise the screen
        // is locked to landscape and the display view uses orientation 1, the first landscape
        // variant.
        if(m_AppSettings.isAutoRotate())
        {
            m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (null != m_SensorManager)
            {
                if(m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0)
                {
                    Sensor s = m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                    m_SensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
        else
        {
            // If we have orientation manually locked, set initial orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            m_DisplayView.setOrientation(1);
        }

        // Set after the layout listener is attached, so the first layout of this view triggers the
        // deferred setup.
        setContentView(m_MainContentView);

        // Looked up only after setContentView; initSoftKeyboardLayer later attaches a listener to
        // it.
        m_StatusText = findViewById(R.id.surface_status);
        if(m_StatusText != null)
        {
            m_StatusText.setTextColor(Color.WHITE);
            m_StatusText.setBackgroundColor(Color.BLACK);
            m_StatusText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy()
    {
        // Null if the activity is destroyed before its first layout pass.
        if(mUsbReceiver != null)
        {
            unregisterReceiver(mUsbReceiver);
        }
        // Closes the static session so a later instance does not inherit it.
        if(SessionThread != null)
        {
            SessionThread.close();
            SessionThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Any selection dismisses the popup, so the menu flag is cleared before dispatching.
        m_MenuIsShown = false;

        int itemId = menuItem.getItemId();
        if(itemId == R.id.menu_keyboard)
        {
            toggleSoftKeyboard();
            return(true);
        }
        if(itemId == R.id.menu_exit)
        {
            handleBackPress();
            return(true);
        }
        if(itemId == R.id.menu_extend)
        {
            expandFab();
            return(true);
        }
        if(itemId == R.id.menu_collapse)
        {
            collapseFab();
            return(true);
        }
        if(itemId == R.id.menu_disconnect)
        {
            showDisconnectDialog();
            return(true);
        }
        if(itemId == R.id.menu_stop)
        {
            showStopDialog();
            return(true);
        }

        // Unknown items return false so the default menu handling can process them.
        return(false);
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes directly; it goes through the exit dialog, which asks the server for
        // a graceful disconnect.
        handleBackPress();
    }

    @Override
    public void onPause()
    {
        // While paused, onTouchEvent and the key handlers swallow input instead of sending it.
        m_Paused = true;

        // Pause and play packets are only sent once markStreamStarted has been called; before
        // openAccessory they are dropped in sendBuffer anyway.
        if(m_StreamStarted)
        {
            sendBuffer(PacketFactory.buildDisplaySettingsPacket(ProtocolConstants.StreamState.PROTOCOL_SPCDSK_STREAM_STATE_PAUSE));
        }

        if(m_SensorManager != null)
        {
            m_SensorManager.unregisterListener(this);
        }

        if(m_DisplayView != null)
        {
            m_DisplayView.onPause();
        }

        // The pen helper is paused after the framework's onPause.
        super.onPause();

        if(m_SonarPenMode)
        {
            if (m_SonarPen != null)
            {
                m_SonarPen.pause();
            }
        }
    }

    @Override
    public void onResume()
    {
        // Mirrors onPause: clears the input block and tells a running stream to play again.
        m_Paused = false;

        if(m_StreamStarted)
        {
            sendBuffer(PacketFactory.buildDisplaySettingsPacket(ProtocolConstants.StreamState.PROTOCOL_SPCDSK_STREAM_STATE_PLAY));
        }

        if(firstResume)
        {
            firstResume = false;
        }

        // m_SensorManager is only set when auto-rotate was on in onCreate, so this re-registration
        // happens only in that mode.
        if(m_SensorManager != null)
        {
            if(m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0)
            {
                Sensor s = m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                m_SensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        if(m_DisplayView != null)
        {
            m_DisplayView.onResume();
        }

        // Reapplied because the system bars can come back while the activity is in the background.
        applyFullscreenFlags();

        super.onResume();

        if(m_SonarPenMode)
        {
            if (m_SonarPen != null)
            {
                m_SonarPen.resume();
            }
        }
    }

    /**
     * The onWindowFocusChanged() method is called every time the active window loses/gains focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on every focus change, gained or lost, since dialogs and the keyboard can
        // reveal the bars.
        applyFullscreenFlags();

        // Re-hide the system UI while the FAB menu is shown.
        if (!hasFocus && m_MenuIsShown)
        {
            hideSystemUiOnAllWindows();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        return;
    }

    // Accelerometer listener; tracks the physical orientation of the device.
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Accelerometer axes in m/s²: x across the screen, y along it, z out of the face.
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];

        if(!AndroidUtil.isAutoRotateEnabled(this))
        {
            return;
        }

        int newOrientation = -1;
        // Skips readings where the device lies nearly flat; for example x = y = 0, z = 9.8 gives 0
        // ≥ 96.04, which fails, so the angle stays -1.
        if ((x*x + y*y) * 4 >= z*z)
        {
            // 57.2957795 is 180/π, turning radians into degrees; for x = -9.8, y = 0 the angle is
            // 90 - 0 = 90, and the loops wrap results into 0..359.
            newOrientation = 90 - Math.round((float) Math.atan2(y, -x) * 57.2957795f);
            while (newOrientation >= 360) newOrientation -= 360;
            while (newOrientation <   0) newOrientation += 360;
        }

        if (newOrientation == -1) return; // If reading is garbled bail.
        if (newOrientation == m_LastSensorAngle) return; // If no change bail.
        m_LastSensorAngle = newOrientation; // Store new angle.

        // Each band maps to 1 to 4, shifted by one when the preference is 1; for example 90
        // degrees gives 2 (or 3), while 40 degrees falls between bands and leaves 0.
        int newSensorOrient = 0;

        // Angle ranges between these bands leave the orientation unchanged.
        if(newOrientation < 35 || newOrientation > 325)
            newSensorOrient = (m_OrientationPreference == 1) ? 2 : 1;
        else if(newOrientation > 55 && newOrientation <= 125)
            newSensorOrient = (m_OrientationPreference == 1) ? 3 : 2;
        else if(newOrientation > 145 && newOrientation <= 215)
            newSensorOrient = (m_OrientationPreference == 1) ? 4 : 3;
        else if(newOrientation > 235 && newOrientation <= 305)
            newSensorOrient = (m_OrientationPreference == 1) ? 1 : 4;

        // A zero result, from an angle between bands, keeps the previous orientation as a
        // hysteresis gap.
        if(m_SensorOrientation != newSensorOrient && newSensorOrient != 0x00)
        {
            m_SensorOrientation = newSensorOrient;
        }
    }

    /**
     * Override of dispatchKeyEvent, for keyboard input.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Log.d("SA_NETWORK_INPUT", "dispatchKeyEvent: FLAG " + ((event.getAction() == KeyEvent.ACTION_DOWN) ? "KEYDOWN" : "KEYUP") + " keyCode: " + event.getKeyCode() + " scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount());

        // The raw event goes to the system only when handleKeyEvent does not consume it.
        return (handleKeyEvent(event) || super.dispatchKeyEvent(event));
    }

    /**
     * Override of onTouchEvent, for touch/pen input.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.d("SA_NETWORK_INPUT", "BEFORE onTouchEvent: Action: " + ((event.getAction() == MotionEvent.ACTION_DOWN) ? "TOUCHDOWN" : "TOUCHUP") + " X: " + event.getX() + " Y: " + event.getY());

        // While paused everything is swallowed except ACTION_CANCEL, which still reaches the
        // builders so a gesture in progress can end.
        if(m_Paused && event.getAction() != MotionEvent.ACTION_CANCEL)
        {
            return(true);
        }

        // The mapper gets the touch view's size with width and height swapped when not in a
        // natural orientation, plus the server's aspect ratio, to map touches onto the streamed
        // image.
        TouchEventMapper mapper = new TouchEventMapper(event, m_OsOrientation, (isNaturalOrientation() ? m_TouchView.getWidth() : m_TouchView.getHeight()), (isNaturalOrientation() ? m_TouchView.getHeight() : m_TouchView.getWidth()), m_DisplayView.getServerAspectRatio());
        // Touches outside the mapped image are consumed without sending anything.
        if(!mapper.update())
        {
            Log.d("SA_INPUT_PEN", "onTouchEvent SAMotionEvent out of bounds!");
            return(true);
        }

        // A stylus goes to the pen path only in pen mode; otherwise touch mode sends it as touch,
        // and with both modes off the event is consumed but dropped.
        if(((event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) && m_PenMode))
        {
            //Event comes from a stylus, and Pen mode is enabled
            sendPenEvent(mapper);
        }
        else if(m_TouchMode)
        {
            sendTouchEvent(mapper);
        }

        return(true);
    }

    private boolean firstResume = true;

    private boolean onPenHover(View v, MotionEvent event)
    {
        // Offsets are refreshed on every hover because the touch view can change size after
        // rotation.
        m_PenHandler.setOffset(m_TouchView.getWidth(), m_TouchView.getHeight());

        if(!m_PenMode)
        {
            return(false);
        }

        TouchEventMapper mapper = new TouchEventMapper(event, m_OsOrientation, (isNaturalOrientation() ? m_TouchView.getWidth() : m_TouchView.getHeight()), (isNaturalOrientation() ? m_TouchView.getHeight() : m_TouchView.getWidth()), m_DisplayView.getServerAspectRatio());
        if(!mapper.update())
        {
            return(false);
        }

        // A null packet means the builder has nothing to send, and the hover is then left
        // unconsumed.
        ByteBuffer data = m_PenHandler.buildPenPacket(mapper);
        if(data != null)
        {
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_PEN.ordinal(), data);
            return(true);
        }

        return(false);
    }

    private void applyFullscreenFlags()
    {
        final int sdkInt = Build.VERSION.SDK_INT;
        final Window window = getWindow();

        window.setStatusBarColor(Color.TRANSPARENT);

        // From Android P on, content is drawn behind the system bars and into short-edge display
        // cutouts.
        if(sdkInt >= Build.VERSION_CODES.P)
        {
            WindowCompat.setDecorFitsSystemWindows(window, false);

            WindowCutoutHelper.setCutoutMode(window.getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // Adds the window-level fullscreen flag as well as the immersive decor flags below.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        //noinspection deprecation
        final View decorView = window.getDecorView();
        // Immersive sticky lets a swipe show the bars briefly before they hide again by
        // themselves.
        if(decorView != null)
        {
            //noinspection deprecation
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Applies the immersive flags to the last view registered with WindowManagerGlobal.
     */
    private void hideSystemUiOnAllWindows()
    {
        try
        {
            // Uses reflection to read WindowManagerGlobal's list of root views and takes the last
            // one added, expected to be the open menu popup, so its bars can be hidden too; any
            // failure is only logged.
            final Class clsWindowManager = Class.forName("android.view.WindowManagerGlobal");

            final Object windowManager = clsWindowManager.getMethod("getInstance").invoke(null);

            final Field viewsField = clsWindowManager.getDeclaredField("mViews");
            viewsField.setAccessible(true);

            ArrayList views = (ArrayList) viewsField.get(windowManager);

            final View menuPopup = (View) views.get(views.size() - 1);

            //noinspection deprecation
            menuPopup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // Reapplies the immersive flags whenever the popup's system UI visibility changes, so
            // the bars hide again while the menu stays open.
            menuPopup.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    setSystemUiVisibilityFlags(menuPopup, View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, visibility);
                }
            });
        }
        catch(Exception e)
        {
            Log.e("SA_RENDERING", e.toString());
        }
    }

    private static void setSystemUiVisibilityFlags(View popupView, int flags, int visibility)
    {
        popupView.setSystemUiVisibility(flags);
    }

    // endregion

    // region Private Methods

    private boolean m_OskIsShown = false;
    /**
     * Removes the hidden input field once the onscreen keyboard has been hidden.
     */
    private void hideSoftKeyboardInput()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateDeactivateSoftKeyboardInput");

        // The state is reset even when the field is already detached, so the next toggle starts
        // from Hidden.
        m_OskState = ProtocolConstants.ExtendedKeysMode.Hidden;

        RelativeLayout rl = findViewById(R.id.surface_root);
        // The field is only removed and cleared when it is actually attached, so calling this
        // twice is harmless.
        if((rl != null) && (m_HiddenEditText != null) && (m_HiddenEditText.getParent() != null))
        {
            rl.removeView(m_HiddenEditText);
            m_HiddenEditText.clear();
            m_HiddenEditText.setText("");
        }

    }

    /**
     * Shows the dialog to exit the activity
     */
    private void showExitDialog()
    {
        // Not cancellable, so the user must choose; confirming asks the server for a graceful
        // disconnect and cancelling restores fullscreen.
        OptionDialog optionDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex, getString(R.string.exit_from_activity_title), getString(R.string.exit_from_activity_msg),
                getString(R.string.options_dialog_ok), getString(R.string.exit_from_activity_cancel));
        optionDialog.setCancelable(false);
        optionDialog.setPositiveListener((View v) -> {
            onExitConfirmed(optionDialog, v);
        });
        optionDialog.setNegativeListener((View v) -> {
            onExitCancelled(optionDialog, v);
        });
        optionDialog.show();
    }

    /**
     * Sends a command on a background thread.
     */
    private void sendCommandAsync(final int command)
    {
        // Runs sendCommand off the UI thread, since the control task's disconnect send may block
        // on the USB stream.
        AsyncTask.execute(() -> sendCommand(command));
    }

    /**
     * Initialize the FAB menu.
     */
    private void initFabMenu()
    {
        m_FAB = findViewById(R.id.fabMenu);

        if(m_FAB != null)
        {
            // The FAB is shown and clickable only when the display-menu setting is on.
            m_FAB.setVisibility(m_AppSettings.isDisplayMenu() ? View.VISIBLE : View.GONE);

            if(m_AppSettings.isDisplayMenu())
            {
                m_FAB.setOnClickListener(this::OnFabMenuClick);

                // A saved fab mode of 0 restores the shrunk top handle at startup.
                if(m_AppSettings.getFabMode() == 0)
                {
                    expandFab();
                }
            }
        }
    }

    private void readScreenSize()
    {
        // Real size includes areas behind the system bars, matching the fullscreen layout.
        m_ScreenWidth = (Integer) (AndroidUtil.getRealScreenSize(this)).first;
        m_ScreenHeight = (Integer) (AndroidUtil.getRealScreenSize(this)).second;
    }

    /**
     * Load some settings from AppSettings
     */
    private void loadSettings()
    {
        // Snapshot of the input and FAB settings, used by the rest of the session.
        m_PenMode = m_AppSettings.isPenInputEnabled();
        m_SonarPenMode = m_AppSettings.isSonarPenEnabled();
        m_TouchMode = m_AppSettings.isKtmMouse();
        m_FabMode = m_AppSettings.getFabMode();
    }

    /**
     * Gets called when a click is performed on the FAB
     *
     * @param v The view
     */
    @SuppressLint("RestrictedApi")
    public void OnFabMenuClick(View v)
    {
        Log.d("SA_INPUT_KEYBOARD", "OnFabMenuClick");

        PopupMenu popupMenu = new PopupMenu(this, v);
        // Popup selections reuse onOptionsItemSelected, so the FAB menu and the options menu share
        // one dispatch.
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popupMenu.getMenuInflater().inflate(R.menu.menu_activity_fab, popupMenu.getMenu());

        MenuItem extendItem = popupMenu.getMenu().findItem(R.id.menu_extend);
        MenuItem collapseItem = popupMenu.getMenu().findItem(R.id.menu_collapse);
        MenuItem hiddenItem = popupMenu.getMenu().findItem(R.id.menu_hidden);
        // The hidden item is never shown in this popup.
        hiddenItem.setVisible(false);

        if(extendItem != null)
        {
            // Only the action leading to the other state is shown: extend while full size (1),
            // collapse while shrunk (0).
            extendItem.setVisible(m_FabMode == 1);
        }

        if(collapseItem != null)
        {
            collapseItem.setVisible(m_FabMode == 0);
        }

        // MenuPopupHelper is a restricted AppCompat class, hence the SuppressLint; it is used here
        // to force icons to show.
        MenuPopupHelper helper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), v);
        helper.setForceShowIcon(true);

        // Clears the flag on any dismissal, whether an item was chosen or not.
        helper.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                m_MenuIsShown = false;
            }
        });
        // Set before show so onWindowFocusChanged sees it when the popup takes focus and hides the
        // bars on the popup window.
        m_MenuIsShown = true;
        helper.show();
    }

    private boolean m_MenuIsShown = false;

    private void initSoftKeyboardLayer()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateInitializeOskGui");

        // The display view fills its parent and is centred.
        RelativeLayout.LayoutParams parentLayerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_DisplayView.setLayoutParams(parentLayerParams);

        // Each touch first refreshes the builders' offsets, then goes to the pen-sound path only
        // when both pen modes are on and the pen reports ready; otherwise it uses the activity's
        // onTouchEvent.
        m_TouchView = new RelativeLayout(this)
        {
            @Override
            public boolean onTouchEvent(MotionEvent ev)
            {
                m_TouchHandler.setOffset(m_TouchView.getWidth(), m_TouchView.getHeight());
                m_PenHandler.setOffset(m_TouchView.getWidth(), m_TouchView.getHeight());

                if(m_SonarPenMode && m_PenMode && m_SonarPen.isReady())
                {
                    return(handleSonarPenEvent(ev));
                }
                else
                {
                    return(SAActivityDisplayUsb.this.onTouchEvent(ev));
                }
            }
        };
        m_TouchView.setOnHoverListener((View v, MotionEvent event) ->
        {
            return(onPenHover(v, event));
        });

        // A view with a parent cannot be added to another one, so the display view is detached
        // first.
        if(m_DisplayView.getParent() != null)
        {
            ((ViewGroup) m_DisplayView.getParent()).removeView(m_DisplayView);
        }

        m_TouchView.addView(m_DisplayView);

        // A 1×1 fully transparent field at the top receives IME input without being visible.
        RelativeLayout.LayoutParams keyboardLayerParams = new RelativeLayout.LayoutParams(1, 1);
        keyboardLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        m_HiddenEditText = new ImeEditText(this);
        m_HiddenEditText.setLayoutParams(keyboardLayerParams);
        m_HiddenEditText.setSingleLine(true);
        m_HiddenEditText.setAlpha(0.0f);
        // No enter action and no extract UI keep the IME from showing its own fullscreen editor or
        // an action button.
        m_HiddenEditText.setImeOptions(m_HiddenEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        m_HiddenEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Unlike the one-shot setup listener, this one stays registered and runs
        // onViewGlobalLayout on every layout pass.
        m_MainContentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onViewGlobalLayout());

        // A status text relayout completes any resize left pending by an orientation change.
        m_StatusText.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) ->
        {
            onStatusLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
    }

    /**
     * Shrinks the FAB to a horizontal-only handle at the top.
     */
    private void expandFab()
    {
        // The shrunk mode is saved so it survives the session; the height is quartered (for
        // example 200 to 50) and the FAB slides to y = 0 over 1000 ms.
        m_FabMode = 0;

        m_AppSettings.setFabMode(0);

        ViewGroup.LayoutParams params = m_FAB.getLayoutParams();
        params.height = m_FAB.getHeight() / 4;
        m_FAB.setHorizontalOnly(true);
        m_FAB.setLayoutParams(params);
        m_FAB.setImageResource(R.drawable.ic_arrow_right);

        m_FAB.requestLayout();
        m_FAB.animate().y(0).setDuration(1000).start();
        m_FAB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private void onExitCancelled(OptionDialog optDialog, View v)
    {
        // The dialog can bring the system bars back, so fullscreen is reapplied after dismissing.
        optDialog.dismiss();

        applyFullscreenFlags();
    }

    /**
     * Restores the full-size FAB.
     */
    private void collapseFab()
    {
        // Undoes expandFab: the height is multiplied by 4 (50 back to 200) and the FAB slides to
        // half the display view's height, for example 540 on a 1080-pixel view.
        m_FabMode = 1;
        m_AppSettings.setFabMode(1);

        ViewGroup.LayoutParams params = m_FAB.getLayoutParams();
        params.height = m_FAB.getHeight() * 4;
        m_FAB.setHorizontalOnly(false);
        m_FAB.setLayoutParams(params);
        m_FAB.setImageResource(R.drawable.ic_arrow_down_arrow_up);
        m_FAB.requestLayout();
        m_FAB.animate().y((int) (m_DisplayView.getHeight() / 2.0)).setDuration(1000).start();
    }

    private void onExitConfirmed(OptionDialog optionDialog, View v)
    {
        optionDialog.dismiss();

        // No exit flag is set, so the result code in finishSession depends only on the decode and
        // disconnect state.
        sendCommandAsync(ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    private void toggleSoftKeyboard()
    {
        RelativeLayout rl = findViewById(R.id.surface_root);
        if(rl == null)
        {
            return;
        }

        // A two-state machine: Hidden attaches and focuses the hidden field and toggles the IME;
        // Shown_Extended_Keys only detaches and clears the field.
        switch(m_OskState)
        {
            case Hidden:
                if(m_HiddenEditText.getParent() == null)
                {
                    rl.addView(m_HiddenEditText);
                }
                m_HiddenEditText.clear();
                m_HiddenEditText.requestFocus();

                toggleSoftInput();
                m_OskState = ProtocolConstants.ExtendedKeysMode.Shown_Extended_Keys;
                break;

            case Shown_Extended_Keys:
                if(m_HiddenEditText.getParent() != null)
                {
                    rl.removeView(m_HiddenEditText);
                    m_HiddenEditText.clear();
                    m_HiddenEditText.setText("");
                }
                m_OskState = ProtocolConstants.ExtendedKeysMode.Hidden;
                break;
        }

    }

    private void onStatusLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // m_ResizePending is set by onOrientationChanged, so status repositioning happens only
        // once after each rotation.
        if(m_ResizePending)
        {
            onResizeDone();
        }
    }

    private void onViewGlobalLayout()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateOnViewGlobalLayout");

        // Compares the old and new inset state to detect the keyboard opening or closing between
        // layout passes.
        boolean oskWasShown = m_OskIsShown;
        m_OskIsShown = AndroidUtil.hasSystemBarInset(m_MainContentView);

        // While the keyboard is shown, the FAB is bounded to the height above it, for example 1080
        // - 400 = 680; 0 otherwise.
        m_FAB.setBoundsHeight(m_OskIsShown ? (m_MainContentView.getHeight() - (AndroidUtil.getBottomInset(m_MainContentView))) : 0);

        if(!m_OskIsShown && oskWasShown)
        {
            onOskHidden();
        }
        else if(m_OskIsShown && !oskWasShown)
        {
            onOskShown();
        }

        // Runs on every pass while the keyboard is up, so the FAB is moved again if the keyboard
        // grows.
        if(m_OskIsShown)
        {
            onOskResize();
        }

        // 0 means not yet captured; the first nonzero layout position is stored once.
        if(m_FAB_X == 0)
        {
            m_FAB_X = m_FAB.getX();
        }

        if(m_FAB_Y == 0)
        {
            m_FAB_Y = m_FAB.getY();
        }

        // The FAB is moved only once per orientation change, on the layout pass that follows it.
        if(m_RenderingModePending)
        {
            repositionFab();
        }

        Log.d("SA_INPUT_KEYBOARD", "PrivateOnViewGlobalLayout m_IsOskShown: " + m_OskIsShown);
    }

    private void onOskHidden()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateOnOskHidden");

        // The keyboard was closed by the system, so the hidden field is removed and the state
        // reset to match.
        hideSoftKeyboardInput();

        applyFullscreenFlags();
    }

    private void onOskShown()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateOnOskShown");

    }

    /**
     * This check is used to see if the floating action menu does not get hidden under the soft keyboard
     */
    private void onOskResize()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateOnOskResize");

        // For example, a screen height of 1080, FAB y of 900, FAB height of 150 and inset of 400
        // give a distance of 180 < 700, so the new y is 900 - 220 - 300 = 380.
        int height = AndroidUtil.getBottomInset(m_MainContentView);
        if(height > 0)
        {
            int currentScreenHeight = isNaturalOrientation() ? m_ScreenHeight : m_ScreenWidth;
            float distanceFromBottom = currentScreenHeight - m_FAB.getY();
            if(distanceFromBottom < (m_FAB.getHeight() * 2 + height))
            {
                m_FAB.setY(m_FAB.getY() - (height - distanceFromBottom) - (m_FAB.getHeight() * 2));
            }
        }
    }

    private void onDisconnectConfirmed(OptionDialog optionDialog, View v)
    {
        optionDialog.dismiss();

        // Set before the command so finishSession, reached when the session ends, picks the quit
        // result and skips the disconnect toast.
        quitFlag = true;

        sendCommandAsync(ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    private void onStopConfirmed(OptionDialog optionDialog, View v)
    {
        optionDialog.dismiss();

        // Same as disconnect, except finishSession reports the stop result code.
        stopFlag = true;

        sendCommandAsync(ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    public void showErrorDialog(final boolean initFailed)
    {
        // initFailed picks both the message shown here and the disconnect reason sent when the
        // user confirms.
        OptionDialog optionDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex,
                getString(R.string.error_dialog_title), getString(initFailed ? R.string.error_dialog_message_init : R.string.error_dialog_message_decode),
                getString(R.string.options_dialog_ok), null);
        optionDialog.setCancelable(false);
        optionDialog.setPositiveListener((View v) ->
        {
            onDecodeErrorConfirmed(optionDialog, initFailed, v);
        });

        // A dialog is not shown once the activity is gone or finishing.
        if((m_Activity.get() != null) && (!m_Activity.get().isFinishing()))
        {
            optionDialog.show();
        }
    }

    private void onDecodeErrorConfirmed(OptionDialog optionDialog, boolean initFailed, View v)
    {
        optionDialog.dismiss();

        // Set before the command so finishSession shows no toast and reports the decode-error
        // result.
        decodeErrorExit = true;

        sendCommandAsync((initFailed ? ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_ERROR_DECODING_H264_INIT_FAILED : ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_ERROR_DECODING_H264_FAILED).ordinal());
    }

    /**
     * Shows the touch layer and reports the current orientation.
     */
    public void showTouchLayer()
    {
        RelativeLayout rl = findViewById(R.id.surface_root);
        View contentView = findViewById(android.R.id.content);

        // Swaps the root's children for the touch layer; this also detaches the status text, which
        // ends its bounce loop.
        if((contentView != null) && (rl != null) && (!contentView.equals(m_TouchView)))
        {
            RelativeLayout.LayoutParams parentLayerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.removeAllViews();
            rl.addView(m_TouchView, parentLayerParams);
        }

        // Sends the current orientation so the server matches the layout just shown.
        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    // Returns true when the key event is consumed.
    public boolean handleKeyEvent(KeyEvent event)
    {
        // Three paths: with the OSK up, pair-type keys are sent on key up and consumed; a key down
        // that is not single-type goes to handleKeyDown; anything else is passed on to the system,
        // and a key up goes to handleKeyUp or, for single-type keys, is sent with caps lock
        // tracking.
        boolean block = true;

        if((m_OskIsShown == true) && (MessageBuilder.isPairType(event.getKeyCode())))
        {
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                sendOskKey(event.getKeyCode());
            }
        }
        else if((event.getAction() == KeyEvent.ACTION_DOWN) && !MessageBuilder.isSingleType(event.getKeyCode()))
        {
            block = handleKeyDown(event);
        }
        else
        {
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                if(!MessageBuilder.isSingleType(event.getKeyCode()))
                {
                    return(handleKeyUp(event));
                }

                if(event.getKeyCode() == KeyEvent.KEYCODE_CAPS_LOCK)
                {
                    m_KeyboardHandler.setActive(!m_KeyboardHandler.getActive());
                }

                sendKey(event.getKeyCode());
            }

            block = false;
        }

        return(block);
    }

    private boolean handleKeyUp(KeyEvent event)
    {
        Log.d("SA_INPUT_KEYBOARD", "OnKeyUpHandle");

        // Paused key events are consumed so they neither reach the server nor the system.
        if(m_Paused)
        {
            return(true);
        }

        // A key the pen helper claims becomes a pen button release packet instead of a key.
        if(m_SonarPenMode && m_SonarPen.dispatchKeyEvent(event))
        {
            sendPenButton(true);
            return(true);
        }

        // Outside touch mode keys are left for the system.
        if(!m_TouchMode)
        {
            return(false);
        }

        if(m_KeyboardHandler != null)
        {
            // The same message builder as key down, but with second argument 2 instead of 0.
            ByteBuffer data = m_KeyboardHandler.buildMoveMessage(event.getKeyCode(), 2);
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), data);
        }

        Log.d("SA_INPUT_KEYBOARD", "OnKeyUpHandle - keyEvent keyCode: " + event.getKeyCode() + " scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount());

        // This regulates whether the key is processed by the system as well.
        return(!MessageBuilder.isSupportedType(event.getKeyCode()));
    }

    private boolean handleKeyDown(KeyEvent event)
    {
        Log.d("SA_INPUT_KEYBOARD", "OnKeyDownHandle");

        if(m_Paused)
        {
            return(true);
        }

        if(m_SonarPenMode && m_SonarPen.dispatchKeyEvent(event))
        {
            sendPenButton(false);
            return(true);
        }

        if(!m_TouchMode)
        {
            return(false);
        }

        if(m_KeyboardHandler == null)
        {
            return(false);
        }

        // Keeps the server's caps lock in step: if the local state is off but the event reports
        // caps on, a caps key is sent first and the state set to true, then the key itself.
        boolean hasCapsLock = event.isCapsLockOn();
        if(m_KeyboardHandler.getActive() != hasCapsLock)
        {
            sendKey(KeyEvent.KEYCODE_CAPS_LOCK);
            m_KeyboardHandler.setActive(hasCapsLock);
        }

        ByteBuffer data;
        data = m_KeyboardHandler.buildMoveMessage(event.getKeyCode(), 0);
        sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), data);

        Log.d("SA_INPUT_KEYBOARD", "OnKeyDownHandle - keyEvent  scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount());

        // This regulates whether the key is processed by the system as well.
        return(!MessageBuilder.isSupportedType(event.getKeyCode()));
    }

    private void onOrientationChanged(int newOsOrientation)
    {
        // Without auto-rotate m_OsOrientation stays -1, so isNaturalOrientation keeps returning
        // true.
        if(!m_AppSettings.isAutoRotate())
        {
            return;
        }

        Log.d("SA_RENDERING", "PrivateOnOrientationChanged osOrientation: " + newOsOrientation);

        // 1 and 3 are the landscape variants, 2 and 4 the portrait variants.
        int protocolOrientation = -1;
        if(newOsOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // The sensor decides the reversed variant: portrait is 4 only when the sensor last
            // reported 4, and landscape is 3 only when it reported 3.
            protocolOrientation = m_SensorOrientation == 4 ? 4 : 2;
        }
        else if(newOsOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            protocolOrientation = m_SensorOrientation == 3 ? 3 : 1;
        }

        // Any other configuration value, such as undefined, is ignored.
        if(protocolOrientation == -1)
        {
            Log.d("SA_RENDERING", "PrivateOnOrientationChanged osOrientation is unusual: " + newOsOrientation);
            return;
        }

        m_OsOrientation = protocolOrientation;

        // Both flags are cleared by later layout callbacks: onViewGlobalLayout repositions the FAB
        // and onStatusLayoutChanged recentres the status text.
        m_RenderingModePending = true;
        m_ResizePending = true;

        sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED.ordinal(), protocolOrientation);
    }

    public void sendRepeatedText(String repeatedText, int backspace_count)
    {
        // For example, backspace_count 3 and text "ab" send three delete messages followed by the
        // characters 'a' and 'b'.
        for(int i = 0; i < backspace_count; i++)
        {
            ByteBuffer b = m_KeyboardHandler.buildMoveMessage(KeyEvent.KEYCODE_DEL, 65536);
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), b);
        }
        if(!repeatedText.isEmpty())
        {
            sendText(repeatedText);
        }
    }

    public void sendText(String text)
    {
        // For example, "a b\n" sends 'a' as unicode, a space key, 'b' as unicode and then an enter
        // key.
        char[] chars = text.toCharArray();

        for(char current : chars)
        {
            switch(current)
            {
                case '\n':
                    sendOskKey(KeyEvent.KEYCODE_ENTER);
                    break;
                case ' ':
                    sendOskKey(KeyEvent.KEYCODE_SPACE);
                    break;

                // Any other character is sent as unicode.
                default:
                    sendUnicodeChar(current);
                    break;
            }
        }
    }

    public void sendUnicodeChar(final char charUnicode)
    {
        Log.d("SA_INPUT_KEYBOARD", "KeyEventUnicodeSend charUnicode: " + charUnicode);
        // The character's code comes from AndroidUtil.parseErrorCode; a result of 0 or a null
        // buffer sends nothing.
        int unicodeKeyCode = AndroidUtil.parseErrorCode(String.valueOf(charUnicode));

        ByteBuffer b = m_KeyboardHandler.buildButtonMessage(unicodeKeyCode);
        if(b != null && unicodeKeyCode != 0x0000)
        {
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), b);
        }
    }

    public void sendOskKey(final int keyCode)
    {
        Log.d("SA_INPUT_KEYBOARD", "KeyEventOSKSend keyCode: " + keyCode);

        if(m_KeyboardHandler != null)
        {
            // Differs from sendKey only in the builder's second argument, 65536 here against 32768
            // there.
            ByteBuffer b = m_KeyboardHandler.buildMoveMessage(keyCode, 65536);
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), b);
        }
    }

    public void sendKey(final int keyCode)
    {
        Log.d("SA_INPUT_KEYBOARD", "KeyEventSend keyCode: " + keyCode);

        if(m_KeyboardHandler != null)
        {
            ByteBuffer b = m_KeyboardHandler.buildMoveMessage(keyCode, 32768);
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), b);
        }
    }

    private void sendPenButton(final boolean isKeyUp)
    {
        // sendEvent only treats the orientation id specially, so the keyboard id here does not
        // change how the packet is sent.
        ByteBuffer b = m_PenHandler.buildMousePacket(isKeyUp);
        sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), b);
    }

    private void sendPenEvent(final TouchEventMapper mapper)
    {
        ByteBuffer b = m_PenHandler.buildPenPressurePacket(mapper);
        if(b != null)
        {
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_PEN.ordinal(), b);
        }
    }

    // Sends an event packet to the server; orientation changes carry an int payload.
    private void sendEvent(int eventId, Object payload)
    {
        // Orientation events carry a boxed Integer that is turned into a rotation packet; every
        // other event's payload must already be a ByteBuffer, or the cast fails.
        if(eventId == ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED.ordinal())
        {
            sendBuffer(PacketFactory.buildRotationPacket((Integer) payload));
        }
        else
        {
            sendBuffer((ByteBuffer) payload);
        }

    }

    private void sendBuffer(ByteBuffer data)
    {
        // Before openAccessory succeeds there is no transport, and packets are silently dropped.
        if(socketTransport == null)
        {
            return;
        }

        // Each packet gets its own WriteTask on the single writer queue, so writes keep their
        // order and do not block the UI thread.
        WriteTask bufferTask = new WriteTask(socketTransport);
        bufferTask.setData(data);
        writerQueue.enqueue(bufferTask);
    }

    private boolean handleSonarPenEvent(final MotionEvent event)
    {
        // Same mapping as onTouchEvent; the event is always consumed, and out-of-bounds events
        // send nothing.
        TouchEventMapper mapper = new TouchEventMapper(event, m_OsOrientation, (isNaturalOrientation() ? m_TouchView.getWidth() : m_TouchView.getHeight()), (isNaturalOrientation() ? m_TouchView.getHeight() : m_TouchView.getWidth()), m_DisplayView.getServerAspectRatio());
        if(!mapper.update())
        {
            Log.d("SA_INPUT_PEN", "PrivateSonarPenEventHandle SAMotionEvent out of bounds!");
            return(true);
        }
        sendPenEvent(mapper);

        return(true);
    }

    private void sendTouchEvent(final TouchEventMapper mapper)
    {
        // A null packet from the builder means this motion produces no touch message.
        ByteBuffer b = m_TouchHandler.buildPacket(mapper);
        if(b != null)
        {
            sendEvent(ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH.ordinal(), b);
        }
    }

    private void toggleSoftInput()
    {
        Log.d("SA_INPUT_KEYBOARD", "PrivateSoftwareKeyBoardForSoftInputToggle");

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
        {
            // SHOW_IMPLICIT toggles the IME: it opens it when closed and closes it when open.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        // The inset may not yet reflect the toggle; onViewGlobalLayout reads it again on the next
        // layout pass.
        m_OskIsShown = AndroidUtil.hasSystemBarInset(m_MainContentView);

        Log.d("SA_INPUT_KEYBOARD", "PrivateSoftwareKeyBoardForSoftInputToggle m_IsOskShown: " + m_OskIsShown);
    }

    private boolean m_RenderingModePending = false;
    private boolean m_ResizePending = false;

    protected void onResizeDone()
    {
        // The status text may be detached by showTouchLayer; positioning it then is skipped, but
        // the flag is still cleared.
        if(m_StatusText.getParent() != null)
        {
            resetStatusTextPosition();
        }

        m_ResizePending = false;
    }

    private void resetStatusTextPosition()
    {
        // Cancels any running bounce so the centring below is not overridden.
        m_StatusText.animate().cancel();
        // With auto-rotate on but no orientation reported yet, the swap is unknown, so positioning
        // waits.
        if(m_AppSettings.isAutoRotate() && m_OsOrientation == -1)
        {
            return;
        }

        m_StatusText.setAlpha(1.0f);
        // Centres the text in the current axes: for a 1920-wide natural screen and a 400-wide
        // text, x = 960 - 200 = 760.
        m_StatusText.setX((isNaturalOrientation() ? m_ScreenWidth : m_ScreenHeight) / 2.0f - m_StatusText.getWidth() / 2.0f);
        m_StatusText.setY((isNaturalOrientation() ? m_ScreenHeight : m_ScreenWidth) / 2.0f - m_StatusText.getHeight() / 2.0f);
    }

    /**
     * First nonzero FAB position, captured by onViewGlobalLayout.
     */
    private float m_FAB_X = 0.0f;
    private float m_FAB_Y = 0.0f;

    /**
     * Decides if orientation is logically natural, in regards to server's view.
     *
     * @return true for a landscape or unknown orientation, or when rotation is disabled
     */
    private boolean isNaturalOrientation()
    {
        // A -1 orientation counts as natural, so before the first orientation report (or with
        // rotation disabled) screen width and height are never swapped.
        return (!m_AppSettings.isAutoRotate() || m_OsOrientation == 1
                || m_OsOrientation == 3
                || m_OsOrientation == -1);
    }

    /**
     * -1 until onOrientationChanged runs, then 1 or 3 for the landscape variants and 2 or 4 for
     * the portrait ones; it is passed to every TouchEventMapper.
     */
    private int m_OsOrientation = -1;

    protected void repositionFab()
    {
        // At full size the FAB moves 100 px in from the right edge, vertically centred: 1920 wide,
        // 1080 high and a 150-pixel FAB give x = 1670, y = 465; the shrunk handle stays at the
        // top.
        if(m_FabMode == 1)
        {
            float x = (isNaturalOrientation() ? m_ScreenWidth : m_ScreenHeight) - m_FAB.getWidth() - 100.0f;
            float y = ((isNaturalOrientation() ? m_ScreenHeight : m_ScreenWidth) / 2.0f) - (m_FAB.getHeight() / 2.0f);
            m_FAB.animate().y(y).x(x).setDuration(1000).start();
        }
        else
        {
            m_FAB.animate().y(0).setDuration(1000).start();
            m_FAB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // The display view takes the new orientation at the same moment as the FAB.
        m_DisplayView.setOrientation(m_OsOrientation);
        m_RenderingModePending = false;
    }

    private WeakReference<SAActivityDisplayUsb> m_Activity = null;

    private UsbAccessory findUsbAccessory()
    {
        UsbAccessory usbAccessory = null;

        // Accessory passed along with the launching intent.
        Intent launchIntent = getIntent();
        // A launching intent may carry the accessory; otherwise the first attached accessory whose
        // description ends in " (dorrorex)" is used. A null list, or no match, returns null.
        Parcelable launchAccessory = launchIntent.getParcelableExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_USB_ACCESSORY");
        // instanceof also rejects a missing extra, which comes back as null.
        if(launchAccessory instanceof UsbAccessory)
        {
            usbAccessory = (UsbAccessory) launchAccessory;
        }

        // Otherwise search the connected accessories.
        if(usbAccessory == null)
        {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            // getAccessoryList returns null when nothing is attached.
            if(accessories == null)
            {
                // Terminate if no accessory has been found.
                return (null);
            }

            // Use the first accessory whose description matches our expectations.
            for(UsbAccessory accessory : accessories)
            {
                // Null entries and accessories without a description are skipped; the first match
                // wins.
                if((accessory != null) && (accessory.getDescription() != null) && (accessory.getDescription().endsWith(" (dorrorex)")))
                {
                    usbAccessory = accessory;
                    break;
                }
            }
        }

        return (usbAccessory);
    }

    private void requestUsbPermission(final UsbAccessory accessory)
    {
        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // With permission already held, the accessory is opened at once and no receiver is
        // registered.
        if (usbManager.hasPermission(accessory)) {
            openAccessory(accessory, usbManager);
        } else {
            // Handles the permission result: if granted, the accessory carried in the broadcast is
            // opened; if denied, a toast is shown and the session ends after 1 s.
            BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if ("com.android.example.USB_PERMISSION".equals(action))
                    {
                        synchronized (this)
                        {
                            UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                            {
                                if (usbAccessory != null)
                                {
                                    openAccessory(usbAccessory, usbManager);
                                }
                            }
                            else
                            {
                                // The delay lets the permission dialog close before the toast and
                                // finish.
                                new Handler().postDelayed(()->
                                {
                                    Toast.makeText(getApplicationContext(), R.string.usb_error_not_supported_untrusted, Toast.LENGTH_LONG).show();
                                    finishSession(false);
                                }, 1000);
                            }
                        }
                    }
                }
            };

            PendingIntent permissionIntent;
            // Create the intent with appropriate flags.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // Mutable, so the system can add the grant result and the accessory; the package
                // keeps the mutable intent explicit.
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            }
            // Matches the action of the pending intent above, so only this permission result
            // reaches the receiver.
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            // Register the receiver with appropriate flags.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On Android 13 and later, the receiver must say whether it is exported; here it
                // is not.
                registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(permissionReceiver, filter);
            }

            // The answer arrives asynchronously through permissionReceiver.
            usbManager.requestPermission(accessory, permissionIntent);
        }
    }

    // endregion

    // region Public Methods

    public void showStatusText(final String message)
    {
        // Replaces the touch layer with the centred status text, so input stops reaching the touch
        // view while a status message is shown.
        RelativeLayout rl = findViewById(R.id.surface_root);
        View contentView = findViewById(android.R.id.content);

        if((contentView != null) && (rl != null) && (!contentView.equals(m_StatusText)))
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.removeAllViews();
            rl.addView(m_StatusText, params);
        }

        m_StatusText.setText(message);

        resetStatusTextPosition();

        // After 2.5 s the text starts drifting around the screen.
        new Handler().postDelayed(()-> animateBounce(), 2500);
    }

    /**
     * Step per bounce iteration; the signs flip at the edges and persist across calls, so the
     * direction carries over.
     */
    private int m_BounceDeltaX = 100;
    private int m_BounceDeltaY = 100;

    private void animateBounce()
    {
        // The chain ends once the text is detached, for example after showTouchLayer.
        if(m_StatusText.getParent() == null)
        {
            return;
        }

        int x = (int) m_StatusText.getX();
        int y = (int) m_StatusText.getY();

        int widthLimit = (isNaturalOrientation() ? m_ScreenWidth : m_ScreenHeight) - m_StatusText.getWidth();
        int heightLimit = (isNaturalOrientation() ? m_ScreenHeight : m_ScreenWidth) - m_StatusText.getHeight();

        // Counts steps until the text would leave the screen: from (500, 300), with limits 1800
        // and 1000 and steps of 100, it stops after 8 steps at y = 1100.
        int i = 0;
        while(x >= 0 && y >= 0 && x <= widthLimit && y <= heightLimit)
        {
            x += m_BounceDeltaX;
            y += m_BounceDeltaY;

            i++;
        }

        // The overshooting axis is clamped to its edge and reversed; in the example y becomes 1000
        // and the y step -100.
        if(x < 0 || x > widthLimit)
        {
            x = (x < 0) ? 0 : widthLimit;
            m_BounceDeltaX *= -1;
        }

        if(y < 0 || y > heightLimit)
        {
            y = (y < 0) ? 0 : heightLimit;
            m_BounceDeltaY *= -1;
        }

        // Duration is 250 ms per counted step (2000 ms in the example), and the end action starts
        // the next leg; a start already outside gives 0 steps and an immediate leg.
        m_StatusText.animate().x(x).y(y).alpha(0.5f).setDuration(i * 250L).withEndAction(()-> animateBounce()).setInterpolator(null).start();
    }

    public void finishSession(boolean unexpected)
    {
        // Only the first call tears down; later calls from detach, permission, or the control task
        // return here.
        if(closing.get())
        {
            return;
        }

        closing.set(true);

        // The toast only appears for an unexpected end not caused by a user quit, user stop or
        // decode error, and includes the reason text once setDisconnectReason has been called.
        if(unexpected && !quitFlag && !stopFlag && !decodeErrorExit)
        {
            final Toast toast = disconnectReason != -1 ? Toast.makeText(this, getString(R.string.usb_error_disconnect_detailed) + AndroidUtil.getDisconnectReasonText(getApplicationContext(), disconnectReason), Toast.LENGTH_LONG) :
                    Toast.makeText(this, R.string.usb_error_disconnect, Toast.LENGTH_LONG);
            toast.show();
        }

        if(m_DisplayView != null)
        {
            m_DisplayView.releaseResources();
        }

        if(m_SensorManager != null)
        {
            m_SensorManager.unregisterListener(this);
        }

        // Uses the stored setting rather than m_SonarPenMode, so the helper is disconnected even
        // after a failed start turned the mode off.
        if(m_AppSettings.isSonarPenEnabled())
        {
            if (m_SonarPen != null)
            {
                m_SonarPen.disconnect();
            }
        }

        // The control and render loops are stopped before the descriptor is closed.
        if(primaryLoop != null)
        {
            primaryLoop.stopLoop();
        }

        if(secondaryLoop != null)
        {
            secondaryLoop.stopLoop();
        }

        if(m_ParcelFileDescriptor != null)
        {
            try
            {
                m_ParcelFileDescriptor.close();
            }
            catch(IOException ioException)
            {
                Log.e("SA_USB", "m_ParcelFileDescriptor close failed!");
            }
        }

        // Stopped after the descriptor is closed, so a write still in progress fails instead of
        // blocking. The auxiliary task ends with the control task, which closes the connection manager.
        if(writerQueue != null)
        {
            writerQueue.stop();
        }

        // Quit takes precedence, then stop; otherwise the result is 513 unless there was a decode
        // error or the server reported either encoder failure, giving 771.
        Intent i = new Intent();

        // The result code tells the caller why the session ended.
        setResult(quitFlag ? 769
                : stopFlag ? 770
                : (!decodeErrorExit
                && disconnectReason != ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODER_H264_INIT_FAILED.ordinal()
                && disconnectReason != ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODING_H264_FAILED.ordinal())
                ? 513 : 771, i);

        // Also removes the task from recents, so the session cannot be resumed from there.
        finishAndRemoveTask();
        Log.d("SA_USB", "ACTIVITY Finished successfully!");
    }

    /**
     * -1 means no reason was reported, which selects the generic disconnect toast.
     */
    private int disconnectReason = -1;

    public void showErrorToast(int errorCode)
    {
        AndroidUtil.showAppToast(this, getString(R.string.dialog_unsupported) + " (" + errorCode + ")", Toast.LENGTH_LONG);
    }

    /**
     * Enables the pause and play packets sent from onPause and onResume.
     */
    public void markStreamStarted() { m_StreamStarted = true; }

    public void setDisconnectReason(int reason)
    {
        disconnectReason = reason;
    }

    @Override
    public void setConnected(boolean connected) { m_NowConnected = connected; }

    @Override
    public boolean isConnected()
    {
        return m_NowConnected;
    }

    /**
     * At most one of quitFlag and stopFlag is set per session, by the matching confirm handler.
     */
    private boolean quitFlag = false;
    private boolean stopFlag = false;
    private boolean decodeErrorExit = false;
    private boolean m_StreamStarted = false;

    public SAFpsView getFpsView()
    {
        return m_FpsView;
    }

    public void showDisconnectDialog()
    {
        OptionDialog optionDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex,
                getString(R.string.menu_disconnect), getString(R.string.menu_disconnect_dialog_message),
                getString(R.string.options_dialog_ok), null);
        optionDialog.setCancelable(false);
        optionDialog.setPositiveListener((View v) ->
        {
            onDisconnectConfirmed(optionDialog, v);
        });
        optionDialog.show();
    }

    public void showStopDialog()
    {
        OptionDialog optionDialog = new OptionDialog(this, ProtocolConstants.ClientPlatform.dorrorex,
                getString(R.string.menu_stop), getString(R.string.menu_disconnect_dialog_message),
                getString(R.string.options_dialog_ok), null);
        optionDialog.setCancelable(false);
        optionDialog.setPositiveListener((View v) ->
        {
            onStopConfirmed(optionDialog, v);
        });
        optionDialog.show();
    }

    /**
     * Sends a disconnect command through the control task, or finishes the session if there is none.
     */
    private void sendCommand(final int command)
    {
        // getLoop returns the running ControlTask once openAccessory started it; without one there
        // is no server to notify, so the session ends directly.
        if (primaryLoop.getLoop() != null)
        {
            ((ControlTask) primaryLoop.getLoop()).sendDisconnect(command);
        }
        else
        {
            finishSession(false);
        }
    }

    /**
     * Handles back-button press.
     */
    private void handleBackPress()
    {
        showExitDialog();
    }

    /**
     * Atomic because finishSession can be reached from receivers, the UI, and the background
     * thread used by sendCommandAsync.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);

    private void openAccessory(UsbAccessory accessory, UsbManager usbManager)
    {
        try
        {
            // If opening throws, the session ends, but the null descriptor below then skips the
            // rest.
            m_ParcelFileDescriptor = usbManager.openAccessory(accessory);
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), R.string.usb_error_generic, Toast.LENGTH_LONG).show();
            finishSession(false);
        }

        if(m_ParcelFileDescriptor != null)
        {
            m_FileDescriptor = m_ParcelFileDescriptor.getFileDescriptor();

            // An invalid descriptor ends the session before any stream or task is created.
            if(m_FileDescriptor == null || !m_FileDescriptor.valid())
            {
                Toast.makeText(getApplicationContext(), R.string.usb_error_generic, Toast.LENGTH_LONG).show();
                finishSession(false);
                return;
            }

            //noinspection IOResourceOpenedButNotSafelyClosed
            FileInputStream in = new FileInputStream(m_FileDescriptor);
            //noinspection IOResourceOpenedButNotSafelyClosed
            FileOutputStream out = new FileOutputStream(m_FileDescriptor);

            // The tasks share the one manager and transport; all writes go through the writer
            // queue, while the control and render tasks run on their own loops.
            m_ProtocolControl = new UsbConnectionManager(this);
            socketTransport = new StreamTransport(in, out);
            ControlTask primary = new ControlTask(m_ProtocolControl, socketTransport, this);
            RenderTask secondary = new RenderTask(m_ProtocolControl, m_DisplayView, socketTransport);
            primaryLoop.startLoop(primary);
            secondaryLoop.startLoop(secondary);


            // The auxiliary task only runs when audio playback is enabled.
            if(m_AppSettings.isPlayAudioEnabled())
            {
                AuxiliaryTask auxTask = new AuxiliaryTask(m_ProtocolControl);
                auxiliaryLoop.startLoop(auxTask);
            }

            // Started after the loops, so the first queued writes go out once the tasks are
            // running.
            writerQueue.start();

            // The snackbar is attached to the touch view's parent, which showTouchLayer set to the
            // root layout.
            AndroidUtil.showStyledSnackbar((View) m_TouchView.getParent(), this, m_AppSettings);
        }
    }

    // endregion

}
