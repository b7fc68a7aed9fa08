/*
 * Stateless static helpers that the app's activities and dialogs call for platform tasks:
 * permissions, toasts and snackbars, screen and inset metrics, a device id, codec checks, and text
 * for disconnect reasons and server OS types. No instance state is kept. The only shared member is
 * the precompiled hex pattern. Several helpers create a Handler in the calling thread, so they
 * must run on a thread with a Looper, normally the main thread. Platform failures are mostly
 * caught and logged, and the helper then returns a neutral default such as false, 0, an empty
 * string or a fallback value.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Declared abstract so it is not instantiated; every member is static.
 */
public abstract class AndroidUtil
{
    /**
     * True only when the permission is granted right now; a denied permission and a
     * never-requested one both give false.
     */
    static boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the review API for a review flow, which completes asynchronously; when that task
     * finishes, onReviewFlowComplete launches the flow on the given activity. Exceptions while
     * creating the manager or the request are logged and swallowed, so the caller never sees a
     * failure and simply gets no prompt.
     */
    static void promptAppStoreReview(final Context context, final Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(context);
            final Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(reviewRequest -> onReviewFlowComplete(manager, activity, reviewRequest));
        } catch (final Exception e) {
            Log.e("SA_SETTINGS", "SAUtil UtilPromptForGoogleAppStoreReview Exception: " + e, null);
        }
    }

    /**
     * Registers a detach receiver whose delayed action is a long toast with the usbDetached text.
     * The caller owns the returned receiver and must unregister it with the same context.
     */
    public static BroadcastReceiver registerUsbDetachNotice(final Context context) {
        Runnable showDisconnectToast = () -> showUsbDetachedToast(context);
        return registerUsbDetachReceiver(context, showDisconnectToast);
    }

    /**
     * Registers a receiver for accessory-detached broadcasts and returns it; each such broadcast
     * runs the given runnable about 2000 ms later. The receiver stays registered until the caller
     * unregisters it.
     */
    public static BroadcastReceiver registerUsbDetachReceiver(final Context context, final Runnable showDisconnectAfterDelay) {
        BroadcastReceiver accessoryDetachedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                // The filter adds only this action, but the check still keeps the runnable from
                // firing for any other intent delivered to this receiver.
                if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
                    // The Handler binds to the Looper of the thread running onReceive, so the
                    // delayed runnable runs on that same thread.
                    final Handler delayHandler = new Handler();
                    delayHandler.postDelayed(showDisconnectAfterDelay, 2000);
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        context.registerReceiver(accessoryDetachedReceiver, intentFilter);
        return accessoryDetachedReceiver;
    }

    /**
     * Adds or clears the keep-screen-on flag on this window only. Clearing a flag that was never
     * set leaves the window unchanged.
     */
    static void setKeepScreenOn(final Window window, final boolean shouldKeepOn) {
        if (window == null) {
            return;
        }

        if (shouldKeepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Uses the activity as the toast context; showToastOnUiThread routes here so the call happens
     * on the UI thread.
     */
    private static void showToast(final Activity activity, final String message, final int lengthType) {
        final Toast toast = Toast.makeText(activity, message, lengthType);
        toast.show();
    }

    /**
     * Action handler for the styled snackbar. The two display activities open their own disconnect
     * dialog and leave the snackbar to its timeout; any other activity just dismisses it.
     */
    private static void handleSnackbarAction(final Activity activity, final Snackbar snackbar, final View view) {
        if (activity instanceof SAActivityDisplay) {
            ((SAActivityDisplay) activity).showDisconnectDialog();
        } else if (activity instanceof SAActivityDisplayUsb) {
            ((SAActivityDisplayUsb) activity).showDisconnectDialog();
        } else {
            snackbar.dismiss();
        }
    }

    /**
     * Launches the review flow only if the request task succeeded; a failed request is dropped
     * without logging.
     */
    private static void onReviewFlowComplete(final ReviewManager manager,
                                             final Activity activity,
                                             final Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
            final ReviewInfo reviewInfo = (ReviewInfo) request.getResult();
            manager.launchReviewFlow(activity, reviewInfo);
        }
    }

    private static void showUsbDetachedToast(final Context context) {
        final Toast usbDetachedToast = Toast.makeText(context, R.string.usbDetached, Toast.LENGTH_LONG);
        usbDetachedToast.show();
    }

    /**
     * Posts the toast to the activity's UI thread so worker threads can call it. A null activity
     * is ignored.
     */
    static void showToastOnUiThread(final Activity activity, final String message, final int lengthType) {
        if (activity == null) {
            return;
        }

        final Runnable showToast = () -> showToast(activity, message, lengthType);
        activity.runOnUiThread(showToast);
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds. For example, 3725
     * gives 3725/3600 = 1 hour, 3725/60 = 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so
     * "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    static String formatDuration(final long durationInSeconds) {
        if (durationInSeconds == 0) {
            return "00:00:00";
        }

        final int hours = (int) (durationInSeconds / 3600);
        final int minutes = (int) (durationInSeconds / 60) % 60;
        final int duractionSeconds = (int) durationInSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, duractionSeconds);
    }

    static String getAboutMessage(final Context context) {
        String version = "";
        try {
            final PackageInfo manager = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = manager.versionName;
        } catch (final Exception e) {
            Log.e("SA_SETTINGS", "SAUtil GetAboutMessage Exception: " + e, null);
        }

        String about = "Android app v" + version + "\n\n";
        about += "Install date:\n";
        // Stays null unless the lookup below succeeds, which selects the "not available" branch.
        Date buildDate = null;
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime is milliseconds since the epoch; Date.toString later formats it in
            // the device's default time zone.
            buildDate = new Date(packageInfo.firstInstallTime);
        } catch (final Exception ignored) {
        }

        if (buildDate != null) {
            about += buildDate.toString();
        } else {
            about += "not available";
        }

        about += "\n\n\u00a9" + Calendar.getInstance().get(Calendar.YEAR);
        about += " Example Vendor Ltd";
        return about;
    }

    /**
     * Returns the full physical screen size as a raw Pair of Integer width and height, so callers
     * must cast each element. It starts from the display metrics and replaces them with
     * getRealSize when that reflective call works. It then swaps the pair outside landscape, and
     * on televisions with API 23 or newer it takes the widest supported mode.
     */
    static Pair getRealScreenSize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        int realWidth;
        int realHeight;

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        realWidth = metrics.widthPixels;
        realHeight = metrics.heightPixels;

        try {
            final Point realSize = new Point();
            // getRealSize is looked up by reflection. Any of the three reflective failures below
            // is logged, and the metrics size stays in use.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            realWidth = realSize.x;
            realHeight = realSize.y;
        } catch (final NoSuchMethodException e) {
            Log.e("SA_SETTINGS", "getRawWidth Invocation failed! NoSuchMethodException", null);
        } catch (final InvocationTargetException e) {
            Log.e("SA_SETTINGS", "getRawWidth Invocation failed! InvocationTargetException", null);
        } catch (final IllegalAccessException e) {
            Log.e("SA_SETTINGS", "getRawWidth Invocation failed! IllegalAccessException", null);
        }

        // outside landscape, width and height are swapped
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            final int temp = realHeight;
            realHeight = realWidth;
            realWidth = temp;
        }

        // Each mode wider than the current width replaces both values; for example, a television
        // listing 1920x1080 and 3840x2160 ends with 3840x2160.
        if (isTelevision(activity) && Build.VERSION.SDK_INT >= 23) {
            // take the widest supported display mode
            final Display.Mode[] modes = display.getSupportedModes();
            for (Display.Mode disp : modes) {
                if (disp.getPhysicalWidth() > realWidth) {
                    realWidth = disp.getPhysicalWidth();
                    realHeight = disp.getPhysicalHeight();
                }
            }
        }

        return new Pair(realWidth, realHeight);
    }

    /**
     * Returns a Base64 device-unique id. It tries four MediaDrm schemes in a fixed order and takes
     * the first that yields a non-empty id. A scheme the device lacks, or one that fails to
     * produce the property, throws; that is caught and the next scheme is tried. If none succeeds,
     * it falls back to the UUID held by AppSettings.
     */
    static String getDeviceId(Context context) {

        UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            MediaDrm wvDrm = new MediaDrm(widevineUuid);
            byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            String deviceId = Base64.encodeToString(widevineId, Base64.NO_WRAP);

            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }

        // Tried only when the scheme above threw or gave an empty id; the same holds for each
        // later scheme.
        UUID commonPsshUuid = new UUID(1186680826959645954L, -5988876978535335093L);
        try {
            MediaDrm commonDrm = new MediaDrm(commonPsshUuid);
            byte[] commonPsshId = commonDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            String deviceId = Base64.encodeToString(commonPsshId, Base64.NO_WRAP);

            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }

        UUID clearKeyUuid = new UUID(-2129748144642739255L, 8654423357094679310L);
        try {
            MediaDrm clearKeyDrm = new MediaDrm(clearKeyUuid);
            byte[] clearKeyId = clearKeyDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            String deviceId = Base64.encodeToString(clearKeyId, Base64.NO_WRAP);

            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }

        UUID playreadyUuid = new UUID(-7348484286925749626L, -6083546864340672619L);
        try {
            MediaDrm prDrm = new MediaDrm(playreadyUuid);
            byte[] playreadyId = prDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            String deviceId = Base64.encodeToString(playreadyId, Base64.NO_WRAP);

            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }

        // Reached only when every scheme above failed. The context is attached to the singleton
        // before getUuid is read from it.
        AppSettings settings = AppSettings.getInstance();
        settings.attachContext(context);

        return settings.getUuid();
    }

    /**
     * True only for a non-empty run of hex digits in either case: "1aF0" matches, while "" and
     * "0x1F" do not, because the pattern needs one or more digits and 'x' is not one.
     */
    public static boolean isHexString(String s) {
        return HEX_PATTERN.matcher(s).matches();
    }

    /**
     * Case-insensitive prefix test against the two listed prefixes; for example,
     * "OMX.hisi.video.decoder.avc" lowercases to start with "omx.hisi" and gives true.
     */
    public static boolean isHisiDecoder(String decoderName) {
        List<String> hisi = Arrays.asList("c2.hisi", "omx.hisi");
        for (String vendor: hisi) {
            if (decoderName.toLowerCase().startsWith(vendor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pairs with isHisiDecoder. The vendor key is set to 1 on the format, and it reaches a decoder
     * only through a later configure call with this format.
     */
    public static void enableHisiLowLatency(MediaFormat format) {
        format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
    }

    /**
     * The request code is always 1, so the activity's permission-result callback sees 1 for every
     * request made through here.
     */
    static void requestPermissions(final Activity activity, final String[] permissions) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * Letters, digits, spaces and whitespace are kept as they are, and a one-char string is copied
     * unchanged. Other chars above 255 are taken two at a time as a high and a low surrogate, and
     * each pair becomes "0x" plus the decimal code point. Remaining chars, including those up to
     * 255 and a trailing unpaired high char, are dropped. Example: D83D then DE00 gives code point
     * 128512 and the text "0x128512".
     */
    static String escapeJavaString(String str) {
        StringBuilder sb = new StringBuilder();
        // While split is true, the next char above 255 is held as a high surrogate; it flips back
        // once the low half is appended.
        boolean split = true;
        int highSurrogate = 0;

        try {
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);

                if ((Character.isLetterOrDigit(ch)) ||
                        (Character.isSpaceChar(ch)) ||
                        (Character.isWhitespace(ch)) ||
                        (str.toCharArray().length == 1)) {
                    sb.append(ch);
                } else {
                    String hex = String.valueOf(ch);

                    // Chars up to 255 that reach here append nothing; only chars above 255 take
                    // part in pairing.
                    if (ch > 255) {
                        hex = Integer.toHexString(ch);

                        if (split) {
                            split = false;
                            highSurrogate = Integer.parseInt(hex, 16);
                        } else {
                            split = true;
                            int lowSurrogate = Integer.parseInt(hex, 16);
                            // Character.toChars on a surrogate-range value returns that single
                            // char, so [0] is the original half and toCodePoint combines the pair.
                            sb.append("0x" + Character.toCodePoint(Character.toChars(highSurrogate)[0], Character.toChars(lowSurrogate)[0]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SA_NETWORK_INPUT", "SAUtil UtilEscapeJAvaString Exception: " + e, null);
        }

        return sb.toString();
    }

    /**
     * The int reason is compared against enum ordinals, so it depends on the declaration order of
     * ProtocolConstants.ServerDisconnectReason. Unmatched values give the unknown-reason text.
     */
    public static String getDisconnectReasonText(final Context context, final int reason) {
        int textId = R.string.disconnectReasonUnknown;
        if (reason == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_GRACEFUL_REGULAR.ordinal()) {
            textId = R.string.disconnectReasonGraceful;
        } else if (reason == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_NO_MEMORY.ordinal()) {
            textId = R.string.disconnectReasonNoMemory;
        } else if (reason == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_UNSPECIFIED.ordinal()) {
            textId = R.string.disconnectReasonUnspecified;
        } else if (reason == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODER_H264_INIT_FAILED.ordinal()) {
            textId = R.string.disconnectReasonEncoderInitFailed;
        } else if (reason == ProtocolConstants.ServerDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_SERVER_ERROR_ENCODING_H264_FAILED.ordinal()) {
            textId = R.string.disconnectReasonEncodingFailed;
        }
        return context.getString(textId);
    }

    /**
     * Turns text into an int code via escapeJavaString. Output containing "0x" has its first two
     * chars dropped and the rest parsed as decimal; otherwise the first char's value is returned.
     * For example, "A" gives 65, and the surrogate pair D83D DE00 gives "0x128512" and so 128512.
     * An empty result or trailing non-digits make parsing throw, which leaves the default 0.
     */
    static int parseErrorCode(final String str) {
        int result = 0;

        try {
            String input = escapeJavaString(str);
            if (input.contains("0x")) {
                // substring(2) assumes "0x" sits at the very start of the escaped text.
                String hex = input.substring(2);
                result = Integer.parseInt(hex);
            } else {
                result = (int) input.charAt(0);
            }
        } catch (Exception e) {
            // ignore any exception and just return result=0 per default
        }
        return result;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Reports whether the input-method (keyboard) inset is visible on the root view. It gives
     * false when the root view has no insets, as happens before it is attached.
     */
    static boolean hasSystemBarInset(final View view) {
        boolean result = false;
        final View rootView = view.getRootView();
        final WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootView);
        if (rootInsets != null) {
            result = rootInsets.isVisible(WindowInsetsCompat.Type.ime());
        }
        return result;
    }

    /**
     * The keyboard's bottom inset in pixels while it is visible, otherwise 0; it uses the same
     * root-view insets as hasSystemBarInset.
     */
    static int getBottomInset(final View view) {
        int result = 0;
        final View rootView = view.getRootView();
        final WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootView);
        if ((rootInsets != null) && rootInsets.isVisible(WindowInsetsCompat.Type.ime())) {
            result = rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        }
        return result;
    }

    /**
     * Shows the disconnect prompt as a styled snackbar 1500 ms after the call, unless a preferred
     * display index of 0 or more is set. The snackbar lasts 5000 ms, sits 45 px above its default
     * bottom margin, and sends its action through handleSnackbarAction.
     */
    public static void showStyledSnackbar(final View view, final Activity activity, final AppSettings settings) {
        if (settings.getPreferredDisplayIndex() >= 0) {
            return;
        }

        final String disconnectPrompt = activity.getString(R.string.disconnectPrompt);
        final String actionName = activity.getString(R.string.snackbarAction);

        final Snackbar snackbar = Snackbar.make(view, disconnectPrompt, 5000);
        snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.snackbarActionText));

        // The lambda captures the snackbar itself, so the action handler can dismiss it.
        snackbar.setAction(actionName, v -> handleSnackbarAction(activity, snackbar, v));
        final View snackbarView = snackbar.getView();
        // The cast requires the snackbar's view to carry FrameLayout params; the margin change is
        // applied by setting them back.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + 45);
        snackbarView.setLayoutParams(params);
        snackbarView.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.snackbarBackground));
        final TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextSize(25);
        textView.setGravity(17); // center horizontally and vertically
        final Handler handler = new Handler();
        // Showing is deferred 1500 ms; all the styling above is already in place by then.
        handler.postDelayed(snackbar::show, 1500);
    }

    static boolean isTelevision(final Context context) {
        if (Build.MODEL.contains("AFT")) {
            // AFT models count as televisions without asking the UI mode
            return true;
        }

        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode service counts as not a television.
        if (uiModeManager == null) {
            return false;
        }
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True only when the recorded installer package equals the string checked below. A null
     * installer, any other installer or a failed lookup gives false.
     */
    static boolean isInstalledFromPlayStore(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String applicationName = context.getPackageName();
            // The app's own package name is resolved through getApplicationInfo first, which is
            // the call that can raise NameNotFoundException.
            String installer = packageManager.getInstallerPackageName(packageManager.getApplicationInfo(applicationName, 0).packageName);
            if (installer == null)
                return false;
            return "com.android.vending".equals(installer);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("SA_SETTINGS", "SAUtil UtilIsAppInstalledFromGooglePlay Exception: " + e, null);
            return false;
        }
    }

    /**
     * Maps a server OS type to display text; any value without a case gives an empty string.
     */
    static String osTypeName(final ProtocolConstants.ServerOsType osType) {
        String text = "";
        switch (osType) {
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2008:
                text = "Windows Server R2 2008";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_7:
                text = "Windows 7";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2012:
                text = "Windows Server 2012";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_0:
                text = "Windows 8.0";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2012:
                text = "Windows Server R2 2012";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_1:
                text = "Windows 8.1";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2016:
                text = "Windows Server 2016";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_10:
                text = "Windows 10";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2022:
                text = "Windows Server 2022";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_11:
                text = "Windows 11";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_MACOS:
                text = "MacOS";
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * True only when the default AVC decoder picked by createDecoderByType reports the given size
     * as supported. Its MediaCodecInfo is found by matching names in the full codec list.
     * Non-positive sizes, no matching name, null video capabilities or any exception give false.
     * The decoder is released in finally whenever it was created.
     */
    public static boolean isAvcSizeSupported(int width, int height) {
        if (width > 0 && height > 0) {
            MediaCodec decoder = null;
            try {
                decoder = MediaCodec.createDecoderByType("video/avc");
                String decoderName = decoder.getName();
                MediaCodecInfo[] codecInfos = (new MediaCodecList(MediaCodecList.ALL_CODECS)).getCodecInfos();
                for (MediaCodecInfo info : codecInfos) {
                    if (decoderName.equals(info.getName())) {
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/avc");
                        MediaCodecInfo.VideoCapabilities vcaps = capabilities.getVideoCapabilities();
                        if (vcaps != null && vcaps.isSizeSupported(width, height)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // any exception means the size counts as unsupported
                return false;
            } finally {
                try {
                    if (decoder != null) {
                        decoder.release();
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * True only when the accelerometer-rotation system setting is exactly 1; a missing setting
     * counts as off.
     */
    static boolean isAutoRotateEnabled(final Context context) {
        boolean result = false;
        try {
            if (android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.ACCELEROMETER_ROTATION) == 1) {
                result = true;
            }
        } catch (android.provider.Settings.SettingNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Uses the application context rather than the activity as the toast context. Unlike
     * showToastOnUiThread, it neither checks for null nor switches threads.
     */
    static void showAppToast(final Activity activity, final String message, final int lengthType) {
        final Context context = activity.getApplicationContext();
        final Toast toast = Toast.makeText(context, message, lengthType);
        toast.show();
    }

    /**
     * Written after the methods, but still initialized when the class is initialized, before any
     * static method runs. \p{XDigit} covers 0-9, a-f and A-F.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("\\p{XDigit}+");
}
