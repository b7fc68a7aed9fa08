/*
 * Runs a full-screen remote display session. It reads the server entry from the launching intent,
 * builds the GL display view and connection state machine in onCreate, and builds the stream
 * session, frame tracker and input encoders on the root view's first global layout, which also
 * posts the connect event. Every outgoing action (key, touch and pen packets, disconnect requests,
 * timer ticks) travels as a Message with what 256 and the event ordinal in arg1 through the static
 * sessionHandler. State changes come back through onStateChanged, which arms timers, toggles
 * keep-screen-on and forwards codes to viewController. The accelerometer feeds deviceOrientation,
 * configuration changes turn it into serverOrientation, and that value then drives touch mapping,
 * FAB placement and message centering until finishSession tears everything down and returns a
 * result code.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Acts as the connection state listener, the accelerometer listener and a ConnectionControl; for
 * the last role setConnected and isConnected only store and return the messageShown flag.
 */
public class SAActivityDisplay extends AppCompatActivity implements ConnectionStateMachine.StateChangeListener, SensorEventListener, ConnectionControl {
    private View rootView = null;
    private TextView messageView = null;
    private RelativeLayout touchLayout = null;
    private Context activityContext = null;
    private SensorManager sensorManager = null;
    private DisplayGlView displayView = null;
    private ImeEditText keyboardInput = null;
    private SAMovableFloatingActionButton fabMenu = null;
    /**
     * Created on the thread that constructs the activity and used for timer ticks; finishSession
     * removes all of its pending callbacks so no tick fires after teardown.
     */
    private final Handler handler = new Handler();
    private ConnectionStateMachine connection = null;
    private AudioVideoConnection streamSession = null;
    /**
     * These stay null until the one-shot global layout listener in onCreate builds them, so code
     * that can run earlier has to null-check them, as sendKeyCode does for keyboardEncoder.
     */
    private ConnectionManager inputController = null;
    private FrameStatsTracker viewController = null;
    private PromptState connectionInfo = null;
    private TouchPacketBuilder touchEncoder = null;
    private InputPacketBuilder penEncoder = null;
    private MessageBuilder keyboardEncoder = null;
    private SonarPen sonarPen = null;
    private SAFpsView fpsView = null;
    private final AppSettings settings = AppSettings.getInstance();
    private boolean penMode;
    private boolean sonarPenMode;
    private boolean touchMode;
    private boolean audioOffered;
    /**
     * Two-state toggle for the on-screen keyboard; toggleOskVisibility forces it back to Hidden
     * whenever oskShown is false, because the keyboard can be closed without going through that
     * method.
     */
    private ProtocolConstants.ExtendedKeysMode oskState = ProtocolConstants.ExtendedKeysMode.Hidden;
    /**
     * Set on entering CONNECTED_DISPLAY_OFF and cleared only by a failed connect, so
     * viewController.startTimer runs on the first DISPLAY_OFF entry but not on repeated ones.
     */
    private boolean displayOff = false;
    private boolean messageShown = false;
    private boolean oskShown = false;
    private boolean fabMenuOpen = false;
    private boolean firstResume = true;
    /**
     * Both are set by onOrientationChanged. The next rootView global layout consumes
     * fabRepositionPending through repositionFab, and the next messageView layout change consumes
     * oskResizePending through recenterMessage; each method clears its own flag.
     */
    private boolean fabRepositionPending = false;
    private boolean oskResizePending = false;
    /**
     * True between onPause and onResume; while set, key handlers consume every key and
     * onTouchEvent drops everything except ACTION_CANCEL.
     */
    private boolean paused;
    /**
     * Set by onServerDisconnected; finishSession returns result code 1280 instead of RESULT_OK
     * when it is set and none of the three dialog flags below is set.
     */
    private boolean reconnectOff = false;
    /**
     * Once enableStreamControl has been called, onPause and onResume queue PAUSE and PLAY
     * stream-state packets.
     */
    private boolean streamControlEnabled = false;

    /**
     * Captured on the first global layout where the FAB reports a nonzero position; 0 means not
     * yet recorded, so a FAB whose position really is 0 is read again on every layout.
     */
    private float fabStartX = 0;
    private float fabStartY = 0;
    private int fabMode = 1;

    /**
     * Orientation codes 1 to 4, with -1 meaning unknown. deviceOrientation comes from the
     * accelerometer in onSensorChanged; serverOrientation is set only in onOrientationChanged and
     * is what gets sent to the server and used for touch mapping.
     */
    private int deviceOrientation = -1;
    private int serverOrientation = -1;
    /**
     * Last accepted sensor angle in degrees; a reading equal to it leaves deviceOrientation
     * unchanged. Because it starts at 0, a first reading of exactly 0 is also skipped.
     */
    private int lastAngle = 0;
    /**
     * Read from settings.getRotation() in onCreate; the value 1 shifts every sensor-to-orientation
     * mapping by one step (1 to 2, 2 to 3, 3 to 4, 4 to 1).
     */
    private int orientationPreference = -1;
    /**
     * Real screen size read once after first layout and never swapped on rotation; isLandscape
     * decides which of the two is the horizontal extent.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Pixels moved per step by animateMessage on each axis; the sign flips when the message hits
     * an edge, which makes it bounce.
     */
    private int messageStepX = 100;
    private int messageStepY = 100;
    /**
     * -1 means no server error was recorded; any other value makes finishSession replace the
     * result and error texts with a server error description.
     */
    private int lastErrorCode = -1;

    /**
     * Each is set by one dialog's OK handler and selects result code 769, 770 or 771 in
     * finishSession, checked in that order.
     */
    private boolean menuDisconnected = false;
    private boolean reconnectDisconnected = false;
    private boolean decodeErrorDisconnected = false;

    /**
     * Static, so it outlives a single activity instance; onCreate stops the previous one before
     * creating a new one bound to this activity.
     */
    private static DisplayMessageHandler sessionHandler;

    /**
     * Listener target installed by applyWindowManagerUi: whenever the view's system UI visibility
     * changes, the same immersive flags are set again so the bars hide once more.
     */
    private static void applySystemUi(View view, int flags, int visibility) {
        view.setSystemUiVisibility(flags);
    }

    /**
     * oskState is reset before the guard, so it becomes Hidden even when surface_root or
     * keyboardInput is missing or detached. An attached keyboardInput is only emptied and made
     * invisible here and stays in the hierarchy, unlike the Shown branch of toggleOskVisibility,
     * which removes it.
     */
    private void deactivateOskInput() {
        Log.d("SA_INPUT_KEYBOARD", "PrivateDeactivateSoftKeyboardInput");
        oskState = ProtocolConstants.ExtendedKeysMode.Hidden;
        ViewGroup parent = findViewById(StringIds.surface_root);
        if (parent == null || keyboardInput == null || keyboardInput.getParent() == null) {
            return;
        }
        keyboardInput.clear();
        keyboardInput.setText("");
        keyboardInput.setVisibility(View.INVISIBLE);
    }

    /**
     * Confirming sends a graceful disconnect without setting any of the three result flags, so
     * finishSession falls back to RESULT_OK or 1280; cancelling only restores the fullscreen
     * flags.
     */
    private void showDisconnectConfirm() {
        OptionDialog dialog = new OptionDialog(
                this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(StringResourceIds.exit_from_activity_title),
                getString(StringResourceIds.exit_from_activity_msg),
                getString(StringResourceIds.options_dialog_ok),
                getString(StringResourceIds.exit_from_activity_cancel)
        );
        dialog.setCancelable(false);
        dialog.setPositiveListener(v -> onDisconnectNow(dialog, v));
        dialog.setNegativeListener(v -> onDisconnectCancelled(dialog, v));
        dialog.show();
    }

    /**
     * initFailed picks both the dialog text and, through onDecodeErrorDisconnect, the disconnect
     * reason sent to the server; the null last argument leaves the dialog without a cancel choice.
     */
    private void showDecodeErrorDialog(boolean initFailed) {
        OptionDialog dialog = new OptionDialog(
                this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(StringResourceIds.error_dialog_title),
                getString(initFailed ? StringResourceIds.error_dialog_message_init : StringResourceIds.error_dialog_message_decode),
                getString(StringResourceIds.options_dialog_ok),
                null
        );
        dialog.setCancelable(false);
        dialog.setPositiveListener(v -> onDecodeErrorDisconnect(dialog, initFailed, v));
        dialog.show();
    }

    /**
     * Nothing is shown or counted when the install-source check fails. Both buttons dismiss the
     * dialog and restore the fullscreen flags, and only the positive one starts the store review
     * flow.
     */
    private void showReviewPrompt() {
        if (!AndroidUtil.isInstalledFromPlayStore(getApplicationContext())) {
            return;
        }
        OptionDialog dialog = new OptionDialog(
                this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(StringResourceIds.review_prompt_title),
                getString(StringResourceIds.review_prompt_message),
                getString(StringResourceIds.options_dialog_ok),
                getString(StringResourceIds.exit_from_activity_cancel)
        );
        dialog.setCancelable(false);
        dialog.setPositiveListener(v -> onReviewConfirmed(dialog, v));
        dialog.setNegativeListener(v -> onReviewCancelled(dialog, v));
        settings.incrementRetryCount();
        dialog.show();
    }

    /**
     * Returns null when the extra is missing or has another type. getServerAddress handles null;
     * getServerInfo and isAutoConnect do not.
     */
    private PromptState getConnectionFromIntent() {
        // The same extra key is reused in finishSession to carry the result text as a String in
        // the returned intent.
        Object extra = this.getIntent().getSerializableExtra("com.example.myfirstapp.MESSAGE");
        if (extra instanceof PromptState) {
            return (PromptState) extra;
        }
        return null;
    }

    /**
     * Called from onCreate, onResume, focus changes and dialog dismissals, because dialogs and the
     * keyboard can bring the system bars back. From Android P on, content also draws behind the
     * bars and into the short-edge cutout.
     */
    private void setFullscreenFlags() {
        int sdkVersion = Build.VERSION.SDK_INT;

        Window window = this.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // let the content draw behind the system bars
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
            // allow drawing into the display cutout area
            WindowCutoutHelper.setCutoutMode(window.getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        // FLAG_FULLSCREEN hides the status bar at window level; the decor flags below also hide
        // navigation, and IMMERSIVE_STICKY lets a swipe reveal the bars only temporarily.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Reads WindowManagerGlobal's internal view list by reflection and takes its last entry as the
     * most recently added window root, which onWindowFocusChanged uses for the open popup menu.
     * Any failure, including a missing class or field or an empty list, is caught and only logged.
     */
    private void applyWindowManagerUi() {
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Object windowManagerGlobal = windowManagerGlobalClass
                    .getMethod("getInstance")
                    .invoke(null);

            Field viewsField = windowManagerGlobalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);

            ArrayList<View> views = (ArrayList<View>) viewsField.get(windowManagerGlobal);
            View topView = views.get(views.size() - 1);

            final int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            topView.setSystemUiVisibility(uiFlags);
            topView.setOnSystemUiVisibilityChangeListener(newOption -> applySystemUi(topView, uiFlags, newOption));
        } catch (Exception ex) {
            Log.e("SA_RENDERING", ex.toString());
        }
    }

    /**
     * Reads the intent extra again on each call rather than using the connectionInfo field.
     */
    private ClientIdentity getServerInfo() {
        return getConnectionFromIntent().getInfo();
    }

    /**
     * The click listener is attached only when the menu setting is on. A stored fabMode of 0 runs
     * expandFab at startup, which divides the laid-out height by 4.
     */
    private void initFabMenu() {
        fabMenu = findViewById(StringIds.fabMenu);
        if (fabMenu == null) return;

        fabMenu.setVisibility(settings.isDisplayMenu() ? View.VISIBLE : View.GONE);
        if (settings.isDisplayMenu()) {
            fabMenu.setOnClickListener(this::OnFabMenuClick);
            if (settings.getFabMode() == 0) {
                expandFab();
            }
        }
    }

    /**
     * The pair's first element is taken as the width and its second as the height.
     */
    private void initScreenSize() {
        screenWidth = (Integer) AndroidUtil.getRealScreenSize(this).first;
        screenHeight = (Integer) AndroidUtil.getRealScreenSize(this).second;
    }

    /**
     * Must run after setContentView, since it uses rootView and messageView. It wraps displayView
     * in touchLayout, builds a hidden IME target that is not attached yet (toggleOskVisibility
     * adds it), and registers the listeners that track keyboard insets and message layout changes.
     */
    private void initOskView() {
        Log.d("SA_INPUT_KEYBOARD", "PrivateInitializeOskGui");
        RelativeLayout.LayoutParams desiredLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        desiredLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        displayView.setLayoutParams(desiredLayout);
        touchLayout = new RelativeLayout(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // The encoders get the current touchLayout size on every event because they are
                // created while touchLayout is still unattached and therefore 0 by 0.
                touchEncoder.setOffset(touchLayout.getWidth(), touchLayout.getHeight());
                penEncoder.setOffset(touchLayout.getWidth(), touchLayout.getHeight());
                // The SonarPen path is taken only when both flags are on and the pen reports
                // ready; otherwise fingers and styluses go through the activity's onTouchEvent.
                if (sonarPenMode && penMode && sonarPen.isReady()) {
                    return handleSonarPenEvent(event);
                } else {
                    return SAActivityDisplay.this.onTouchEvent(event);
                }
            }
        };
        touchLayout.setOnHoverListener((v, event) -> onPenHover(v, event));
        // A view can have only one parent and addView throws when it already has one, so
        // displayView is detached first.
        if (displayView.getParent() != null) {
            ((ViewGroup) displayView.getParent()).removeView(displayView);
        }

        touchLayout.addView(displayView);

        // A 1x1 field at alpha 0 is invisible on screen but can still take focus and receive IME
        // input.
        RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(1, 1);
        keyboardParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        keyboardInput = new ImeEditText(this);
        keyboardInput.setLayoutParams(keyboardParams);
        keyboardInput.setSingleLine(true);
        keyboardInput.setAlpha(0);

        // NO_EXTRACT_UI keeps the IME from switching to its full-screen editing mode in landscape,
        // and NO_ENTER_ACTION with ACTION_NONE keeps Enter as a plain key rather than an editor
        // action.
        keyboardInput.setImeOptions(keyboardInput.getImeOptions() | EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this::onViewGlobalLayout);

        messageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onMessageLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * Takes a one-time snapshot of the settings for this session; only fabMode is written back
     * later, by expandFab and collapseFab. touchMode gates both keyboard and touch sending, and
     * audioOffered needs both the user setting and the server entry's offer.
     */
    private void loadSettingsState() {
        penMode = settings.isPenInputEnabled();
        sonarPenMode = settings.isSonarPenEnabled();
        touchMode = settings.isKtmMouse();
        fabMode = settings.getFabMode();
        audioOffered = settings.isAudioAllowed() && connectionInfo.offersAudio(settings);
    }

    /**
     * Returns an empty string when the extra is missing, so the connect event then carries "".
     */
    private String getServerAddress() {
        PromptState info = this.getConnectionFromIntent();
        return info != null ? info.getServer().getHostAddress() : "";
    }

    private boolean isAutoConnect() {
        return getConnectionFromIntent().isAutoConnect();
    }

    /**
     * Forced true when auto-rotate is off, since onCreate then locks landscape. Otherwise only
     * codes 1 and 3 count, so an unknown orientation (-1) or 2 or 4 is treated as portrait and
     * callers swap width and height.
     */
    private boolean isLandscape() {
        return !settings.isAutoRotate() || serverOrientation == 1 || serverOrientation == 3;
    }


    private boolean handleKeyDown(KeyEvent event) {
        Log.d("SA_INPUT_KEYBOARD", "OnKeyDownHandle");
        if (paused) return true;
        // A key claimed by the pen helper becomes a modifier press: false here for down, true in
        // handleKeyUp. If acceptsPenInput fails, a dialog appears instead. In both cases the key is
        // consumed.
        if (sonarPenMode && sonarPen.dispatchKeyEvent(event)) {
            if (connectionInfo.acceptsPenInput(settings)) {
                sendPenButton(false);
                return true;
            } else {
                connectionInfo.showPenUnavailableDialog(this);
                return true;
            }
        }
        // standard keyboard input
        if (touchMode) {
            if (keyboardEncoder != null) {
                // Keeps the remote caps lock in step with the local one: if the encoder flag
                // differs from the event's caps state, a CAPS_LOCK key goes out before the key
                // itself. For example, with the encoder inactive and caps on, CAPS_LOCK is sent
                // and then setActive(true) is called.
                boolean capsLockOn = event.isCapsLockOn();
                if (keyboardEncoder.getActive() != capsLockOn) {
                    sendKeyCode(KeyEvent.KEYCODE_CAPS_LOCK);
                    keyboardEncoder.setActive(capsLockOn);
                }
                // The second argument 0 marks key down; handleKeyUp uses 2 for key up.
                ByteBuffer keyMessage = keyboardEncoder.buildMoveMessage(event.getKeyCode(), 0);
                this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
                Log.d("SA_INPUT_KEYBOARD", "OnKeyDownHandle - keyEvent  scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount() );
                // Returns the negation of isSupportedType, so supported codes are sent and also
                // passed on to super.dispatchKeyEvent, while other codes are consumed here.
                return !MessageBuilder.isSupportedType(event.getKeyCode());
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean handleKeyUp(KeyEvent event) {
        Log.d("SA_INPUT_KEYBOARD", "OnKeyUpHandle");
        if (paused) return true;
        if (sonarPenMode && sonarPen.dispatchKeyEvent(event)) {
            if (connectionInfo.acceptsPenInput(settings)) {
                sendPenButton(true);
                return true;
            } else {
                connectionInfo.showPenUnavailableDialog(this);
                return true;
            }
        }
        // Unlike key down, there is no caps lock sync on release, and the return value does not
        // depend on keyboardEncoder being present.
        if (touchMode) {
            if (keyboardEncoder != null) {
                ByteBuffer keyMessage = keyboardEncoder.buildMoveMessage(event.getKeyCode(), 2);
                this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
            }
            Log.d("SA_INPUT_KEYBOARD", "OnKeyUpHandle - keyEvent keyCode: " + event.getKeyCode() + " scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount() );
            return !MessageBuilder.isSupportedType(event.getKeyCode());
        } else {
            return false;
        }
    }

    private void toggleAudio() {
        boolean enabled;
        // This flips audio. The state is saved through setPlayAudioEnabled and restored during
        // first-layout setup when audioOffered.
        if (streamSession.isAudioEnabled()) {
            // Audio is stopped with the graceful regular reason, and turning it back on opens a
            // new audio connection to the same host address.
            streamSession.transmitDisconnectAudio(ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
            enabled = false;
        } else {
            streamSession.startAudioConnection(getServerAddress());
            enabled = true;
        }
        streamSession.setAudioEnabled(enabled);
        settings.setPlayAudioEnabled(enabled);
    }

    /**
     * Needs surface_root to exist. In the Hidden state it attaches keyboardInput if needed,
     * focuses it and toggles the IME. In the Shown state it detaches and empties the field without
     * calling toggleSoftKeyboard; keyboard visibility is then recomputed by onViewGlobalLayout.
     */
    private void toggleOskVisibility() {
        ViewGroup parent = findViewById(StringIds.surface_root);
        if (parent == null) return;

        // reset osk state if out of sync with visibility
        if (!oskShown) {
            oskState = ProtocolConstants.ExtendedKeysMode.Hidden;
        }
        switch (oskState) {
            case Hidden:
                if (keyboardInput.getParent() == null) {
                    parent.addView(keyboardInput);
                }
                keyboardInput.setVisibility(View.VISIBLE);
                keyboardInput.clear();
                keyboardInput.requestFocus();
                toggleSoftKeyboard();
                oskState = ProtocolConstants.ExtendedKeysMode.Shown_Extended_Keys;
                break;
            case Shown_Extended_Keys:
                if (keyboardInput.getParent() != null) {
                    parent.removeView(keyboardInput);
                    keyboardInput.clear();
                    keyboardInput.setText("");
                }
                oskState = ProtocolConstants.ExtendedKeysMode.Hidden;
                break;
            default:
                break;
        }
    }

    private void collapseFab() {
        fabMode = 1;
        settings.setFabMode(1);
        ViewGroup.LayoutParams params = fabMenu.getLayoutParams();
        // Collapsing multiplies the current height by 4 and expanding divides it by 4, so the two
        // calls must alternate. Two expands in a row shrink the FAB twice. fabMode 1 is the tall
        // vertical form and 0 is the flat bar at the top; the choice is stored through
        // setFabMode.
        params.height = fabMenu.getHeight() * 4;
        fabMenu.setHorizontalOnly(false);
        fabMenu.setLayoutParams(params);
        fabMenu.setImageResource(DrawableIds.ic_arrow_down_arrow_up);
        fabMenu.requestLayout();
        // Moves the FAB's top edge to the vertical middle of the display view over one second; for
        // a view 1080 high the target y is 540.
        fabMenu.animate().y((int)(displayView.getHeight() / 2.0)).setDuration(1000).start();
    }

    private void expandFab() {
        fabMode = 0;
        settings.setFabMode(0);
        ViewGroup.LayoutParams params = fabMenu.getLayoutParams();
        // Integer division loses the remainder: a height of 203 becomes 50, and a later collapse
        // restores 200, not 203.
        params.height = fabMenu.getHeight() / 4;
        fabMenu.setHorizontalOnly(true);
        fabMenu.setLayoutParams(params);
        fabMenu.setImageResource(DrawableIds.ic_arrow_right);
        fabMenu.requestLayout();
        fabMenu.animate().y(0).setDuration(1000).start();
        fabMenu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Back presses and the exit menu item do anything only in the two connected display states or
     * while reconnecting; in every other state the call does nothing.
     */
    private void confirmDisconnect() {
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == connection.getState()
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == connection.getState()
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == connection.getState()) {
            showDisconnectConfirm();
        }
    }

    /**
     * Maps the OS orientation to a server code. Portrait gives 2 unless the sensor last reported
     * 4, and landscape gives 1 unless it reported 3; for example, landscape with deviceOrientation
     * 3 sends 3. The orientation event carries the code as its message object.
     */
    private void onOrientationChanged(int osOrientation) {
        if (!settings.isAutoRotate()) {
            return;
        }
        Log.d("SA_RENDERING", "PrivateOnOrientationChanged osOrientation: " + osOrientation);
        int newOrientation = -1;

        if (osOrientation == Configuration.ORIENTATION_PORTRAIT) {
            newOrientation = deviceOrientation == 4 ? 4 : 2;
        } else if (osOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            newOrientation = deviceOrientation == 3 ? 3 : 1;
        }

        if (newOrientation != -1) {
            serverOrientation = newOrientation;
            // The FAB and the message are repositioned on later layouts, once sizes reflect the
            // new orientation; onOskResize runs now and leaves the FAB in place when no bottom
            // inset is present.
            fabRepositionPending = oskResizePending = true;
            onOskResize();
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED.ordinal(), newOrientation);
        } else {
            Log.d("SA_RENDERING", "PrivateOnOrientationChanged osOrientation is unusual: " + osOrientation);
        }
    }

    private void onOskHidden() {
        Log.d("SA_INPUT_KEYBOARD","PrivateOnOskHidden");
        // prepare view for switching from osk input to viewer
        deactivateOskInput();
        setFullscreenFlags();
    }

    /**
     * Lifts the FAB so one FAB height separates it from the keyboard. Example in landscape:
     * screenHeight 1080, FAB y 800, FAB height 100, inset 300 gives remaining 280, which is less
     * than 200 + 300, so adjust = (300 - 280) + 200 = 220 and y becomes 580. The FAB bottom then
     * sits at 680, 100 above the keyboard top at 780.
     */
    private void onOskResize() {
        Log.d("SA_INPUT_KEYBOARD","PrivateOnOskResize");
        // keep the FAB above the keyboard
        int psi = AndroidUtil.getBottomInset(rootView);
        if (psi > 0) {
            float scaledHeight = isLandscape() ? screenHeight : screenWidth, heightRemaining = scaledHeight - fabMenu.getY();
            if (heightRemaining < (fabMenu.getHeight() * 2) + psi) {
                float adjustFactor = ((psi - heightRemaining) + (float) fabMenu.getHeight() * 2);
                fabMenu.setY(fabMenu.getY() - adjustFactor);
            }
        }
        fabMenu.requestLayout();
    }

    /**
     * Leads to result code 769 when the session finishes.
     */
    private void onMenuDisconnect(OptionDialog dialog, View view) {
        dialog.dismiss();
        menuDisconnected = true;
        sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER.ordinal(), ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    private void onOskShown() {
        Log.d("SA_INPUT_KEYBOARD","PrivateOnOskShown");
    }

    /**
     * Leads to result code 770 when the session finishes.
     */
    private void onReconnectOffDisconnect(OptionDialog dialog, View view) {
        dialog.dismiss();
        reconnectDisconnected = true;
        sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER.ordinal(), ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    /**
     * Only layout changes that follow an orientation change recenter the message; text updates and
     * other relayouts are ignored.
     */
    private void onMessageLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (oskResizePending) {
            recenterMessage();
        }
    }

    /**
     * Sets none of the three result flags, unlike the other disconnect handlers.
     */
    private void onDisconnectNow(OptionDialog dialog, View view) {
        dialog.dismiss();
        sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER.ordinal(), ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
    }

    /**
     * Runs on every rootView layout. Keyboard presence is read from the system bar inset, and
     * while it is shown the FAB's movement bounds are cut to the height above the keyboard (0 is
     * passed when hidden). onOskHidden and onOskShown fire once per transition, not on every
     * layout.
     */
    private void onViewGlobalLayout() {
        Log.d("SA_INPUT_KEYBOARD","PrivateOnViewGlobalLayout");
        boolean prevOsk = oskShown;
        oskShown = AndroidUtil.hasSystemBarInset(rootView);
        fabMenu.setBoundsHeight(oskShown ? rootView.getHeight() - AndroidUtil.getBottomInset(rootView) : 0);
        if (!oskShown && prevOsk) {
            onOskHidden();
        } else if (oskShown && !prevOsk) {
            onOskShown();
        }

        if (oskShown) {
            onOskResize();
        }

        if (fabStartX == 0) {
            fabStartX = fabMenu.getX();
        }
        if (fabStartY == 0) {
            fabStartY = fabMenu.getY();
        }

        // The reposition happens here, on the layout after onOrientationChanged set the flag, so
        // it sees post-rotation sizes.
        if (fabRepositionPending) {
            repositionFab();
        }
        Log.d("SA_INPUT_KEYBOARD","PrivateOnViewGlobalLayout m_IsOskShown: " + oskShown);
    }

    private void onDisconnectCancelled(OptionDialog dialog, View view) {
        dialog.dismiss();
        setFullscreenFlags();
    }

    /**
     * A null packet from the encoder means nothing is sent.
     */
    private void sendPenEvent(TouchEventMapper mapper) {
        ByteBuffer penMessage = penEncoder.buildPenPressurePacket(mapper);
        if (penMessage != null) {
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_PEN.ordinal(), penMessage);
        }
    }

    /**
     * The disconnect reason tells the server whether decoder setup or decoding failed; the flag
     * leads to result code 771.
     */
    private void onDecodeErrorDisconnect(OptionDialog dialog, boolean initFailed, View view) {
        dialog.dismiss();
        decodeErrorDisconnected = true;
        sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER.ordinal(), (initFailed ? ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_ERROR_DECODING_H264_INIT_FAILED : ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_ERROR_DECODING_H264_FAILED).ordinal());
    }

    private void onReviewConfirmed(OptionDialog dialog, View view) {
        dialog.dismiss();
        setFullscreenFlags();
        AndroidUtil.promptAppStoreReview(getApplicationContext(), this);
    }

    private void onReviewCancelled(OptionDialog dialog, View view) {
        dialog.dismiss();
        setFullscreenFlags();
    }

    /**
     * This toggles rather than shows, so calling it while the keyboard is up hides it, which
     * onStateChanged relies on for DISPLAY_OFF. oskShown is read right away and recomputed from
     * the insets on the next global layout.
     */
    private void toggleSoftKeyboard() {
        Log.d("SA_INPUT_KEYBOARD","PrivateSoftwareKeyBoardForSoftInputToggle");
        InputMethodManager imm = (InputMethodManager) SAActivityDisplay.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        oskShown = AndroidUtil.hasSystemBarInset(rootView);
        Log.d("SA_INPUT_KEYBOARD","PrivateSoftwareKeyBoardForSoftInputToggle m_IsOskShown: " + oskShown);
    }

    /**
     * keyUp is true for release and false for press; the packet is sent with the keyboard event
     * code, not the pen one.
     */
    private void sendPenButton(boolean keyUp) {
        ByteBuffer penMessage = penEncoder.buildMousePacket(keyUp);
        this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), penMessage);
    }

    /**
     * Width and height are passed in landscape order and swapped when isLandscape is false.
     * Returns true only when a hover packet was actually sent; an unavailable pen shows the dialog
     * and returns false.
     */
    private boolean onPenHover(View v, MotionEvent event) {
        penEncoder.setOffset(touchLayout.getWidth(), touchLayout.getHeight());
        // Hover is ignored when penMode is false, and mappings out of range are dropped.
        if (!penMode) {
            return false;
        }
        TouchEventMapper mapper;
        if (connectionInfo.acceptsPenInput(settings)) {
            mapper = new TouchEventMapper(event, serverOrientation, isLandscape() ? touchLayout.getWidth() : touchLayout.getHeight(), isLandscape() ? touchLayout.getHeight() : touchLayout.getWidth(), displayView.getServerAspectRatio());
        } else {
            connectionInfo.showPenUnavailableDialog(this);
            return false;
        }
        if (!mapper.update()) {
            return false;
        }
        ByteBuffer penMessage = penEncoder.buildPenPacket(mapper);
        if (penMessage != null) {
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_PEN.ordinal(), penMessage);
            return true;
        }
        return false;
    }
    /**
     * Always returns true, so in SonarPen mode touchLayout consumes every event, including ones
     * rejected for pen availability or bounds, and none fall back to touch. It sends pressure
     * packets, whereas hover uses buildPenPacket.
     */
    private boolean handleSonarPenEvent (MotionEvent event){
        TouchEventMapper mapper;
        if (connectionInfo.acceptsPenInput(settings)) {
            mapper = new TouchEventMapper(event, serverOrientation, isLandscape() ? touchLayout.getWidth() : touchLayout.getHeight(), isLandscape() ? touchLayout.getHeight() : touchLayout.getWidth(), displayView.getServerAspectRatio());
        } else {
            connectionInfo.showPenUnavailableDialog(this);
            return true;
        }
        if (!mapper.update()) {
            Log.d("SA_INPUT_PEN", "PrivateSonarPenEventHandle SAMotionEvent out of bounds!");
            return true;
        }
        sendPenEvent(mapper);
        return true;
    }

    /**
     * Sends a TIMER event with no payload; the state machine decides what the tick means in its
     * current state.
     */
    private void onTimerTick() {
        this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_TIMER.ordinal(), null);
    }

    private void sendTouchEvent(TouchEventMapper mapper) {
        ByteBuffer touchMessage = touchEncoder.buildPacket(mapper);
        if (touchMessage != null) {
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH.ordinal(), touchMessage);
        }
    }

    /**
     * Runs the bouncing message animation while messageView is attached. It counts how many steps
     * of (messageStepX, messageStepY) fit before leaving the area, clamps the overshooting axis to
     * its edge, flips that axis's step, and animates there at 250 ms per step. Example: start
     * (0,0), limits 1000 by 500, steps 100: six steps reach (600,600), y clamps to 500, stepY
     * becomes -100, and the move lasts 1500 ms.
     */
    private void animateMessage() {
        if (messageView.getParent() == null) {
            return;
        }

        int offsetX = (int) messageView.getX();
        int offsetY = (int) messageView.getY();
        int steps = 0;
        int endX = (isLandscape() ? screenWidth : screenHeight) - messageView.getWidth();
        int endY = (isLandscape() ? screenHeight : screenWidth) - messageView.getHeight();
        while (offsetX >= 0 && offsetY >= 0 && offsetX <= endX && offsetY <= endY) {
            offsetX += messageStepX;
            offsetY += messageStepY;
            steps++;
        }

        if (offsetX < 0 || offsetX > endX) {
            offsetX = offsetX < 0 ? 0 : endX;
            messageStepX *= -1;
        }
        if (offsetY < 0 || offsetY > endY) {
            offsetY = offsetY < 0 ? 0 : endY;
            messageStepY *= -1;
        }
        // The end action chains the next leg. A null interpolator makes ViewPropertyAnimator move
        // linearly, and the 0.5 alpha dims the message while it moves; centerMessageView sets it
        // back to 1.
        messageView.animate().x(offsetX).y(offsetY).alpha(.5f).setDuration(250 * steps).withEndAction(SAActivityDisplay.this::animateMessage).setInterpolator(null).start();
    }

    /**
     * Cancelling also drops the chained end action, because withEndAction runs only when an
     * animation ends normally. While auto-rotate is on and no orientation is known yet, the view
     * is left where it is. Example: landscape 1920 by 1080 with a 400 by 100 view gives x 760 and
     * y 490.
     */
    private void centerMessageView() {
        messageView.animate().cancel();
        if (settings.isAutoRotate() && serverOrientation == -1) {
            return;
        }
        messageView.setAlpha(1);
        messageView.setX((isLandscape() ? screenWidth : screenHeight) / 2.0f - messageView.getWidth() / 2.0f);
        messageView.setY((isLandscape() ? screenHeight : screenWidth) / 2.0f - messageView.getHeight() / 2.0f);
    }

    /**
     * Each call schedules a single tick; finishSession removes any that are still pending.
     */
    private void scheduleTimer(int delayMs) {
        if (handler != null) {
            handler.postDelayed(this::onTimerTick, delayMs);
        }
    }

    /**
     * Messages are silently dropped when no handler exists. The field is read once into a local so
     * the null check and the send use the same instance.
     */
    private void sendMessage(int handlerId, int messageCode, Object message) {
        Message msg = new Message();
        msg.what = handlerId;
        msg.arg1 = messageCode;
        msg.obj = message;
        DisplayMessageHandler target = sessionHandler;
        if (target != null) {
            target.sendMessage(msg);
        }
    }

    public void sendKeyCode(int keyCode) {
        Log.d("SA_INPUT_KEYBOARD","KeyEventSend");
        if (keyboardEncoder != null) {
            // Uses the flag value 32768, unlike 0 and 2 for key down and up and 65536 for
            // on-screen keyboard keys.
            ByteBuffer keyMessage = this.keyboardEncoder.buildMoveMessage(keyCode, 32768);
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
        }
    }

    /**
     * Sends times DEL presses with the on-screen keyboard flag, then types text. For example
     * ("ab", 1) gives one DEL then a and b, and a times of 0 or less sends no deletes.
     */
    public void typeRepeated(String text, int times) {
        for (int i = 0; i < times; ++i) {
            ByteBuffer keyMessage = this.keyboardEncoder.buildMoveMessage(KeyEvent.KEYCODE_DEL, 65536);
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
        }
        if (!text.isEmpty()) {
            typeString(text);
        }
    }

    /**
     * Only newline and space map to key codes; every other character, tab included, goes through
     * typeUnicodeChar.
     */
    public void typeString(String str) {
        for (char ch : str.toCharArray()) {
            switch (ch) {
                case '\n':
                    this.sendOskKeyCode(KeyEvent.KEYCODE_ENTER);
                    break;
                case ' ':
                    this.sendOskKeyCode(KeyEvent.KEYCODE_SPACE);
                    break;
                default:
                    typeUnicodeChar(ch);
                    break;
            }
        }
    }

    public void typeUnicodeChar(char ch) {
        Log.d("SA_INPUT_KEYBOARD","KeyEventUnicodeSend");
        // The character's code comes from AndroidUtil.parseErrorCode; a code of 0 or a null
        // message from the builder means nothing is sent.
        int code = AndroidUtil.parseErrorCode(String.valueOf(ch));
        ByteBuffer keyMessage = this.keyboardEncoder.buildButtonMessage(code);
        if (keyMessage != null && code != 0) {
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
        }
    }

    public FrameStatsTracker getViewController() {
        return this.viewController;
    }

    /**
     * Stops pending timer ticks and the session handler first so no event runs during teardown,
     * then releases the renderer, frame tasks, sensor, pen and stream session. The retry count
     * goes up only when tryRecovery is set and timeElapsed is above 300.
     */
    public void finishSession(String result, String error, boolean tryRecovery, long timeElapsed) {
        Log.d("SA_THREAD_SYNC", "MvcViewConnectSetActive Entry");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (sessionHandler != null) {
            // Events that arrive after the session has ended are dropped.
            sessionHandler.stop();
        }
        if (displayView != null) {
            this.displayView.releaseResources();
        }
        if (viewController != null) {
            this.viewController.stopTasks();
        }
        if (sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
        if (settings.isSonarPenEnabled() && sonarPen != null) {
            sonarPen.disconnect();
        }
        if (streamSession != null) {
            this.streamSession.destroy();
        }
        if (tryRecovery && timeElapsed > 300) {
            settings.incrementRetryCount();
        }

        Intent returnIntent = new Intent();
        // A recorded server error replaces both texts; the two encoder error codes also add the
        // navigate-to-encoding-settings extra and a hint line.
        if (lastErrorCode != -1) {
            result = getString(StringResourceIds.server_error_title);
            error = getString(StringResourceIds.usb_error_disconnect_detailed) + AndroidUtil.getDisconnectReasonText(getApplicationContext(), lastErrorCode);
            if (lastErrorCode == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODER_H264_INIT_FAILED.ordinal() ||
                    lastErrorCode == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODING_H264_FAILED.ordinal()) {
                returnIntent.putExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_NAVIGATE_SETTINGS_ENCODING", true);
                error += "\n\n" + getString(StringResourceIds.encoding_settings_hint);
            }
        }
        returnIntent.putExtra("com.example.myfirstapp.MESSAGE", result);

        returnIntent.putExtra("com.example.myfirstapp.MESSAGE2", error);
        // Result code priority is menu disconnect 769, then reconnect stop 770, then decode error
        // 771, then 1280 or RESULT_OK.
        if (menuDisconnected) {
            setResult(769, returnIntent);
        } else if (reconnectDisconnected) {
            setResult(770, returnIntent);
        } else if (decodeErrorDisconnected) {
            setResult(771, returnIntent);
        } else {
            setResult((reconnectOff ? 1280 : RESULT_OK), returnIntent);
        }
        // The result is set before finish, because a result set afterwards would not reach the
        // caller.
        finish();
        Log.d("SA_THREAD_SYNC", "MvcViewConnectSetActive Exit");
    }

    /**
     * Replaces whatever surface_root holds, such as the status message, with touchLayout at full
     * size; removeAllViews also detaches keyboardInput if it was attached.
     */
    public void showDisplayContent() {
        ViewGroup parent = findViewById(StringIds.surface_root);
        View content = findViewById(android.R.id.content);
        if (content != null && parent != null && !content.equals(touchLayout)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parent.removeAllViews();
            parent.addView(touchLayout, params);
        }
    }

    /**
     * Swaps surface_root to the centered status message, sets its text, centers it and starts the
     * bounce after 2.5 s on a new Handler rather than the handler field, then resets the FPS
     * counter.
     */
    public void showMessage(String message) {
        ViewGroup parent = findViewById(StringIds.surface_root);
        View content = findViewById(android.R.id.content);
        if (content != null && parent != null && !content.equals(messageView)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.removeAllViews();
            parent.addView(messageView, params);
        }
        messageView.setText(message);
        centerMessageView();
        new Handler().postDelayed(SAActivityDisplay.this::animateMessage, 2500);
        this.fpsView.resetFps();
    }

    @Override
    public void setConnected(boolean c) {
        messageShown = c;
    }

    @Override
    public boolean isConnected() {
        return messageShown;
    }
    @Override
    public void onStateChanged(ConnectionStateMachine.ConnectionState oldState, ConnectionStateMachine.ConnectionState newState, ConnectionStateMachine.ConnectionEvent event) {
        // A failed connect attempt removes the PIN stored under this server's name.
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_DISCONNECTED == newState && oldState == ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER) {
            displayOff = false;
            AndroidUtil.showAppToast(this, getString(StringResourceIds.server_unreachable_toast), Toast.LENGTH_SHORT);
            if (connectionInfo.getServer().isSecure()) {
                settings.removeServerPin(connectionInfo.getServer().getName());
            }
        } else if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == newState) {
            if (!displayOff) {
                viewController.startTimer();
            }
            displayOff = true;
            if (oskShown) {
                toggleSoftKeyboard();
            }
        }

        // The same PIN removal and toast also happen when a reconnect attempt ends because the
        // server turned reconnecting off.
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == oldState
                && ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_DISCONNECTED == newState
                && ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF == event
                && connectionInfo.getServer().isSecure()) {
            settings.removeServerPin(connectionInfo.getServer().getName());
            AndroidUtil.showAppToast(this, getString(StringResourceIds.server_unreachable_toast), Toast.LENGTH_SHORT);
        }

        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == newState) {
            AndroidUtil.setKeepScreenOn(getWindow(), false);
        }

        // Entering DISPLAY_ON resends the orientation from the current configuration, so the
        // server gets the code again even without a rotation.
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == newState) {
            onOrientationChanged(getResources().getConfiguration().orientation);
            AndroidUtil.showStyledSnackbar((View) touchLayout.getParent(), this, settings);
        }

        // Runs after the RECONNECTING check above. For example, CONNECTING to RECONNECTING first
        // turns keep-screen-on off and then turns it back on here, because the old state was
        // CONNECTING and the new one is not DISCONNECTED.
        if ((ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER == oldState
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == oldState)
                && ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_DISCONNECTED != newState) {
            AndroidUtil.setKeepScreenOn(getWindow(), true);
        }

        // Losing a live connection arms one timer tick after getConnectionLostTimer() ms.
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == newState
                && (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == oldState
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == oldState
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN == oldState) && settings.getConnectionLostTimer() > 0) {
            scheduleTimer(settings.getConnectionLostTimer());
        }
        // Every transition is forwarded, after the handling above.
        viewController.addCodes(newState, event);
    }

    /**
     * While the message is attached, it is recentered and bouncing restarts, after 2.5 s if no
     * view Animation has started and right away otherwise. The pending flag is cleared even when
     * the message is detached.
     */
    protected void recenterMessage() {
        if (messageView.getParent() != null) {
            centerMessageView();
            if (messageView.getAnimation() == null || !messageView.getAnimation().hasStarted()) {
                new Handler().postDelayed(SAActivityDisplay.this::animateMessage, 2500);
            } else {
                animateMessage();
            }
        }
        oskResizePending = false;
    }

    /**
     * In vertical mode (1) the FAB goes 100 px in from the right edge, centered vertically; in
     * landscape 1920 by 1080 with a 150 by 600 FAB it lands at x 1670 and y 240. The flat mode
     * only moves it to the top. serverOrientation is then applied to the renderer.
     */
    protected void repositionFab() {
        if (fabMode == 1) {
            float tx = (isLandscape() ? screenWidth : screenHeight) - (float) fabMenu.getWidth() - 100;
            float ty = (isLandscape() ? screenHeight : screenWidth) / 2.0f - ((float) fabMenu.getHeight()/2.0f);
            fabMenu.animate().y(ty).x(tx).setDuration(1000).start();

        } else {
            fabMenu.animate().y(0).setDuration(1000).start();
            fabMenu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        this.displayView.setOrientation(serverOrientation);
        fabRepositionPending = false;
    }

    public void showFailureToast() {
        AndroidUtil.showAppToast(this, getString(StringResourceIds.weak_connection_toast), Toast.LENGTH_SHORT);
    }

    /**
     * Single-button dialog whose OK leads to result code 769.
     */
    public void showDisconnectDialog() {
        OptionDialog dialog = new OptionDialog(
                this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(StringResourceIds.menu_disconnect),
                getString(StringResourceIds.menu_disconnect_dialog_message),
                getString(StringResourceIds.options_dialog_ok),
                null
        );
        dialog.setCancelable(false);
        dialog.setPositiveListener(v -> this.onMenuDisconnect(dialog,v));
        dialog.show();
    }

    public void showDecodeError(final boolean initFailed) {
        showDecodeErrorDialog(initFailed);
    }

    /**
     * Same message as the disconnect dialog under the stop title; OK leads to result code 770.
     */
    public void showReconnectDialog() {
        OptionDialog dialog = new OptionDialog(
                this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(StringResourceIds.menu_stop),
                getString(StringResourceIds.menu_disconnect_dialog_message),
                getString(StringResourceIds.options_dialog_ok),
                null
        );
        dialog.setCancelable(false);
        dialog.setPositiveListener(v -> this.onReconnectOffDisconnect(dialog, v));
        dialog.show();
    }

    public void showErrorCodeToast(int errorCode) {
        AndroidUtil.showAppToast(this, getString(StringResourceIds.dialog_unsupported) + " (" + errorCode +")", Toast.LENGTH_LONG );
    }

    /**
     * reconnectOff is set before the event is sent so finishSession sees it whichever way the
     * session ends.
     */
    public void onServerDisconnected() {
        reconnectOff = true;
        this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF.ordinal(), null);
    }

    public void setLastErrorCode(int code) {
        lastErrorCode = code;
    }

    public SAFpsView getFpsView() {
        return fpsView;
    }

    public void enableStreamControl() {
        streamControlEnabled = true;
    }

    public ConnectionStateMachine getConnection() {
        return connection;
    }

    public boolean isPaused() {
        return paused;
    }

    public AudioVideoConnection getStreamSession() {
        return streamSession;
    }

    /**
     * Checks run in order. Paired on-screen keyboard keys are sent on release and consumed. With
     * the FAB menu open, supported keys and DPAD_CENTER pass to the framework for popup
     * navigation. Other keys go to handleKeyDown or handleKeyUp. Single-type keys are sent only on
     * release, and a caps lock release flips the encoder's caps flag first. Single-type key downs
     * are not consumed.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        boolean handled = false;
        // osk input
        if (oskShown && MessageBuilder.isPairType(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendOskKeyCode(event.getKeyCode());
            }
            handled = true;
        } else if ((fabMenuOpen && MessageBuilder.isSupportedType(event.getKeyCode())) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // prevent 'focusable like' keyboard input
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && !MessageBuilder.isSingleType(event.getKeyCode())) {
            return handleKeyDown(event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (!MessageBuilder.isSingleType(event.getKeyCode())) {
                return handleKeyUp(event);
            } else {
                if (event.getKeyCode() == KeyEvent.KEYCODE_CAPS_LOCK) {
                    keyboardEncoder.setActive(!keyboardEncoder.getActive());
                }
                sendKeyCode(event.getKeyCode());
            }
        }
        return handled;
    }

    public void sendOskKeyCode(int keyCode) {
        Log.d("SA_INPUT_KEYBOARD","KeyEventOSKSend");
        if (keyboardEncoder != null) {
            // Uses the on-screen keyboard flag 65536, also used by typeRepeated for its deletes.
            ByteBuffer keyMessage = keyboardEncoder.buildMoveMessage(keyCode, 65536);
            this.sendMessage(256, ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD.ordinal(), keyMessage);
        }
    }

    @SuppressLint("RestrictedApi")
    public void OnFabMenuClick(View view) {
        Log.d("SA_INPUT_KEYBOARD","OnFabMenuClick");
        PopupMenu fabMenuPopup = new PopupMenu(this, view);
        fabMenuPopup.setOnMenuItemClickListener(SAActivityDisplay.this::onOptionsItemSelected);
        MenuInflater inflater = fabMenuPopup.getMenuInflater();
        inflater.inflate(R.menu.menu_activity_fab, fabMenuPopup.getMenu());
        MenuItem extendItem = fabMenuPopup.getMenu().findItem(StringIds.menu_extend);
        MenuItem collapseItem = fabMenuPopup.getMenu().findItem(StringIds.menu_collapse);
        MenuItem audioItem = fabMenuPopup.getMenu().findItem(StringIds.menu_hidden);
        if (extendItem != null) {
            // Of extend and collapse, only the item that switches away from the current fabMode is shown.
            extendItem.setVisible(fabMode == 1);
        }
        if (collapseItem != null) {
            collapseItem.setVisible(fabMode == 0);
        }
        if (audioItem != null) {
            // This item is shown only when audioOffered, and its check mark mirrors the setting
            // written by toggleAudio.
            audioItem.setVisible(audioOffered);
            audioItem.setChecked(settings.isPlayAudioEnabled());
        }
        MenuPopupHelper helper = new MenuPopupHelper(this, (MenuBuilder) fabMenuPopup.getMenu(), view);

        helper.setForceShowIcon(true);

        helper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fabMenuOpen = false;
            }
        });
        fabMenuOpen = true;
        helper.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("SA_NETWORK_INPUT", "dispatchKeyEvent: FLAG " + (event.getAction() == KeyEvent.ACTION_DOWN ? "KEYDOWN" : "KEYUP") + " keyCode: " + event.getKeyCode() + " scancode: " + event.getScanCode() + " repeat: " + event.getRepeatCount());
        // The framework's dispatch runs only when handleKeyEvent did not consume the key.
        return this.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
    public void onBackPressed() {
        // The framework's back handling never runs, so back never closes the activity directly;
        // leaving goes through the disconnect confirmation, and only in the states
        // confirmDisconnect accepts.
        confirmDisconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("SA_RENDERING","onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Any configuration change reruns the mapping and resends the orientation event, even when
        // the orientation is the same as before.
        this.onOrientationChanged(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setFullscreenFlags();
        if (settings.getPreferences() == null) {
            settings.attachContext(getApplicationContext());
        }
        activityContext = this;
        // This must be set before loadSettingsState, which calls offersAudio on it. It is null when
        // the intent lacks the extra.
        connectionInfo = this.getConnectionFromIntent();
        loadSettingsState();
        // A handler left by an earlier instance is stopped so it no longer delivers to that
        // activity.
        if (sessionHandler != null) {
            sessionHandler.stop();
            sessionHandler = null;
        }
        sessionHandler = new DisplayMessageHandler(this);
        displayView = new DisplayGlView(this, settings.getBitmapConfig(), (Integer) AndroidUtil.getRealScreenSize(this).first, (Integer) AndroidUtil.getRealScreenSize(this).second);
        connection = new ConnectionStateMachine(this);
        rootView = LayoutInflater.from(this).inflate(LayoutIds.surface_client, null);
        fpsView = rootView.findViewById(StringIds.surface_fps);
        orientationPreference = settings.getRotation();

        // Registered before setContentView and removed on its first call, so the session setup
        // below runs exactly once, after the first layout, when real sizes are known.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Screen size must come before FAB and keyboard setup, and initOskView must run
                // before the encoders, since they read touchLayout.
                initScreenSize();
                initFabMenu();
                initOskView();
                settings.setNativeResolution(screenWidth,screenHeight);
                settings.logSettings(activityContext);
                inputController = new ConnectionManager();
                inputController.attachHandler(sessionHandler);

                ClientIdentity identity = getServerInfo();
                streamSession = new AudioVideoConnection(inputController, identity, connectionInfo.getServer().getOsType(), SAActivityDisplay.this);
                if (audioOffered) {
                    streamSession.setAudioEnabled(settings.isPlayAudioEnabled());
                }
                viewController = new FrameStatsTracker(inputController, streamSession, displayView);
                viewController.startFrameBufferProcessor();

                // touchLayout is not attached yet, so these sizes are 0; the touch and hover
                // handlers supply the real size through setOffset on every event.
                touchEncoder = new TouchPacketBuilder(touchLayout.getWidth(), touchLayout.getHeight());
                touchEncoder.setMode(AppSettings.getInstance().getKtmTouchType());

                penEncoder = new InputPacketBuilder(touchLayout.getWidth(), touchLayout.getHeight());
                // Setup SonarPen if enabled
                if (sonarPenMode && (sonarPen = new SonarPen(SAActivityDisplay.this, SAActivityDisplay.this)).startSession(touchLayout, settings.isCursorEnabled())) {
                    sonarPen.resume();
                } else if (sonarPenMode) {
                    sonarPenMode = false;
                    AndroidUtil.showAppToast(SAActivityDisplay.this, "Could not initialize SonarPen!", Toast.LENGTH_SHORT);
                }
                keyboardEncoder = new MessageBuilder();
                // start connecting to the server
                String serverName = getServerAddress();
                // isAutoConnect reads the intent extra and requires it to be present. An auto
                // connect also arms one timer tick after getAutoConnectTimer() ms when that value is
                // positive.
                ConnectionStateMachine.ConnectionEvent connectEvent = isAutoConnect() ? ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER : ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_CONNECT_SERVER;
                sendMessage(256, connectEvent.ordinal(), serverName);
                if (isAutoConnect() && settings.getAutoConnectTimer() > 0) {
                    scheduleTimer(settings.getAutoConnectTimer());
                }

                // showReviewPrompt increments the retry count whenever it shows, so the prompt
                // appears only at exactly 3. It does not increment when the install check makes it
                // return early.
                if (settings.getRetryCount() == 3) {
                    showReviewPrompt();
                }
            }
        });

        // With auto-rotate on, the first accelerometer, if any, feeds onSensorChanged; otherwise
        // the activity is locked to landscape and the renderer to code 1.
        if (settings.isAutoRotate()) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            if (sensorManager != null && sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
                Sensor sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            displayView.setOrientation(1);
        }
        // messageView lives in the inflated layout, so it can be looked up only after
        // setContentView.
        setContentView(rootView);
        messageView = findViewById(StringIds.surface_status);
        if (messageView != null) {
            messageView.setTextColor(Color.WHITE);
            messageView.setBackgroundColor(Color.BLACK);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choosing an item closes the popup, so the open flag is cleared before dispatching.
        fabMenuOpen = false;
        int id = item.getItemId();

        if (id == StringIds.menu_keyboard) { // toggle osk
            toggleOskVisibility();
            return true;
        }
        if (id == StringIds.menu_exit) {
            confirmDisconnect();
            return true;
        }
        if (id == StringIds.menu_hidden) {
            toggleAudio();
            return true;
        }
        if (id == StringIds.menu_extend) {
            expandFab();
            return true;
        } else if (id == StringIds.menu_collapse) {
            collapseFab();
            return true;
        } else if (id == StringIds.menu_disconnect) {
            showDisconnectDialog();
            return true;
        } else if (id == StringIds.menu_stop) {
            showReconnectDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // paused is set first so input arriving during the rest of the pause sequence is dropped.
        paused = true;
        if (streamControlEnabled && streamSession != null) {
            // The PAUSE packet is queued only once stream control was enabled and the stream
            // session exists.
            streamSession.queuePacket(PacketFactory.buildDisplaySettingsPacket(ProtocolConstants.StreamState.PROTOCOL_SPCDSK_STREAM_STATE_PAUSE));
        }
        if (sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
        if (displayView != null) {
            this.displayView.onPause();
        }
        super.onPause();
        if (sonarPenMode && sonarPen != null) {
            sonarPen.pause();
        }
    }

    @Override
    public void onResume() {
        paused = false;
        if (streamControlEnabled && streamSession != null) {
            streamSession.queuePacket(PacketFactory.buildDisplaySettingsPacket(ProtocolConstants.StreamState.PROTOCOL_SPCDSK_STREAM_STATE_PLAY));
         }
        if (firstResume) {
            firstResume = false;
        }
        // The listener is registered again only when sensorManager was obtained, which happens
        // only with auto-rotate on.
        if (sensorManager != null && sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
            Sensor sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (displayView != null) {
            this.displayView.onResume();
        }
        // The fullscreen flags are reapplied before super.onResume, since other apps or dialogs
        // may have shown the bars meanwhile.
        this.setFullscreenFlags();
        super.onResume();
        if (sonarPenMode && sonarPen != null) {
            sonarPen.resume();
        }
        // firstResume is already false here, so a frame discard is set pending on every resume once
        // viewController exists.
        if (viewController != null && !firstResume) {
            viewController.setDiscardPending(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (!AndroidUtil.isAutoRotateEnabled(this)) {
            return;
        }
        // norm_of_g is the squared in-plane gravity; a reading is used only when z squared is at
        // most four times it, so readings with the device lying close to flat are ignored.
        float x = sensorEvent.values[0], y = sensorEvent.values[1], z = sensorEvent.values[2], norm_of_g = (x * x) + (y * y);
        int angle = -1;
        if ((norm_of_g * 4) >= z * z) {
            float osv = (float) Math.atan2(y, -x), deg = osv * (float) (180.0f / Math.PI);
            // Angle is 90 minus the gravity direction in degrees, normalized to 0 to 359. Example:
            // x 0 and y 9.8 gives atan2 90 and angle 0, which maps to 1; x 9.8 and y 0 gives 180,
            // then -90, then 270, which maps to 4.
            angle = 90 - Math.round(deg);
            while (angle >= 360) {
                angle -= 360;
            }
            while (angle < 0) {
                angle += 360;
            }
        }
        if (angle == -1) {
            return;
        }
        int newOrientation = 0;
        if (angle != lastAngle) {
            lastAngle = angle;

            // Bands: 0 to 34 and 326 to 359 map to 1, 56 to 125 to 2, 146 to 215 to 3, 236 to 305
            // to 4. Angles in the gaps return without change, which keeps the orientation from
            // flickering near band borders.
            if (angle >= 35 && angle <= 325) {
                if ((angle > 55 && angle <= 125)) {
                    newOrientation = orientationPreference == 1 ? 3 : 2;
                } else if (angle > 145 && angle <= 215) {
                    newOrientation = orientationPreference == 1 ? 4 : 3;
                } else if ((angle > 235 && angle <= 305)) {
                    newOrientation = orientationPreference == 1 ? 1 : 4;
                } else {
                    return;
                }
            } else {
                newOrientation = orientationPreference == 1 ? 2 : 1;
            }
        }
        // 0 means no new orientation, either from a repeated angle or from the start value.
        if (deviceOrientation != newOrientation && newOrientation != 0) {
            deviceOrientation = newOrientation;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("SA_NETWORK_INPUT","BEFORE onTouchEvent: Action: " + (event.getAction() == MotionEvent.ACTION_DOWN ? "TOUCHDOWN" : "TOUCHUP") + " X: " + event.getX() + " Y: " + event.getY() );
        // ACTION_CANCEL still passes while paused, so an ongoing gesture can end on the server.
        if (paused && event.getAction() != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        // Width and height are swapped when not landscape, and the server aspect ratio lets the
        // mapper reject points outside the rendered image; such events are consumed without
        // sending.
        TouchEventMapper mapper = new TouchEventMapper(event, serverOrientation, isLandscape() ? touchLayout.getWidth() : touchLayout.getHeight(), isLandscape() ? touchLayout.getHeight() : touchLayout.getWidth(), displayView.getServerAspectRatio());
        if (!mapper.update()) {
            Log.d("SA_INPUT_PEN","onTouchEvent SAMotionEvent out of bounds!");
            return true;
        }
        // Only the first pointer's tool type decides the route. A stylus goes out as pen input
        // when penMode; anything else goes out as touch input when touchMode.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && penMode) {
            if (connectionInfo.acceptsPenInput(settings)) {
                sendPenEvent(mapper);
            } else {
                connectionInfo.showPenUnavailableDialog(this);
                return true;
            }
        } else if (touchMode) {
            sendTouchEvent(mapper);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullscreenFlags();
        // On focus loss with the FAB popup open, the popup's window gets the immersive flags too,
        // since setFullscreenFlags only covers this activity's own window.
        if (!hasFocus && fabMenuOpen) {
            // apply the fullscreen flags to the most recently added window, the open popup menu
            applyWindowManagerUi();
        }
    }
}
