/*
 * Robolectric tests that drive the settings and input-device preference screens the way a user
 * would, then check that each pick lands in AppSettings and in the identification packet from
 * PacketFactory. A test launches the app through AppRun, selects a menu item on the connect
 * screen, takes the intent that screen started and builds that activity. The helpers click header
 * rows, list rows and dialog buttons, and run the main looper after each click so listeners,
 * dialogs and toasts have finished before the asserts. Some static state lives on in the same JVM
 * between tests, so freshProcess resets it by reflection before every test.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and input-device screens, reached from the connect screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set by fromMenu or by a direct launch. next() and identification() read it, so a test must
     * launch the app before calling either one.
     */
    private SAActivityConnect connect;

    /** Each test starts as a new process would: no settings singleton yet, first resume ahead. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // Static fields keep their values between tests in one JVM. Clearing the singleton here
        // means no test sees settings that an earlier test left behind.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field firstResume = SAActivityConnect.class.getDeclaredField("firstResume");
        firstResume.setAccessible(true);
        firstResume.set(null, true);
        // One test turns debug mode on and another reaches it with logo taps. Resetting it here
        // keeps the extended page hidden at the start of every test.
        AppSettings.debugEnabled = false;
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Launches the app, picks {@code item} in the connect screen's menu and starts what it asked for. */
    private <T extends Activity> ActivityController<T> fromMenu(int item, Class<T> type) {
        connect = AppRun.launch();
        // The menu handler must report the item as handled; otherwise the test stops here, before
        // it looks for a started activity.
        assertTrue(connect.onOptionsItemSelected(new RoboMenuItem(item)));
        return next(type);
    }

    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be taken only once. The class check fails fast if the menu opened some
        // other screen.
        Intent next = shadowOf(connect).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its header list and
        // first page exist when the call returns.
        return Robolectric.buildActivity(type, next).setup();
    }

    private static void idle() {
        // Runs every task posted to the main looper. Click handlers, dialog callbacks and toasts
        // have then happened before the next assert reads their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> headerPages(PreferenceActivity activity) {
        // Collects the fragment class name of each header row in adapter order. page() uses the
        // same positions, so an index found here is also the row to click.
        List<String> pages = new ArrayList<>();
        ListAdapter headers = activity.getListAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            pages.add(((PreferenceActivity.Header) headers.getItem(i)).fragment);
        }
        return pages;
    }

    private static <F extends Fragment> F shown(PreferenceActivity activity, Class<F> page) {
        // Commits the pending fragment switch at once. Otherwise the page chosen by a header click
        // would not be attached yet when the fragments are scanned.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return page.cast(f);
            }
        }
        // Returns null when no fragment of that class is attached; tests assert against this to
        // prove that a page is or is not shown.
        return null;
    }

    /** Clicks the header of {@code page}, as the header list does, and returns the page shown. */
    private static <F extends PreferenceFragment> F page(PreferenceActivity activity, Class<F> page) {
        // The header's position is found from the fragment class name. onHeaderClick is then
        // called with that row, as a tap on the header list would call it.
        int i = headerPages(activity).indexOf(page.getName());
        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(i), i);
        return shown(activity, page);
    }

    /** Clicks the page's list row of the preference under {@code keyId}; returns the preference. */
    @SuppressWarnings("unchecked")
    private static <P extends Preference> P click(PreferenceFragment page, int keyId) {
        Preference pref = page.findPreference(key(keyId));
        PreferenceScreen screen = page.getPreferenceScreen();
        ListView list = page.getView().findViewById(android.R.id.list);
        // Scans the root adapter for the same preference object, compared by identity, so the row
        // index matches what the ListView shows. If the key is not on the page, nothing is
        // clicked.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == pref) {
                // performItemClick counts the list's header views in its position, so they are
                // added to the adapter index.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        idle();
        // The caller's target type picks the cast. A wrong type fails with a ClassCastException
        // where the result is assigned, not here.
        return (P) pref;
    }

    /** Opens a list preference and picks the entry labelled {@code entry}. */
    private static ListPreference choose(PreferenceFragment page, int keyId, String entry) {
        ListPreference list = click(page, keyId);
        // The label's index in the entries is also its row in the preference's list dialog;
        // clickOnItem selects that row and the dialog closes.
        int index = java.util.Arrays.asList(list.getEntries()).indexOf(entry);
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(index);
        idle();
        return list;
    }

    private static void ok(DialogPreference pref) {
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(EditTextPreference pref, String text) {
        // The text is set even when it is empty and then confirmed, so a test can check how the
        // preference handles an empty entry.
        pref.getEditText().setText(text);
        ok(pref);
    }

    private static EditText field(DialogPreference pref, int id) {
        // The lookup goes through the preference's current dialog, so it works only while that
        // dialog is open.
        return pref.getDialog().findViewById(id);
    }

    private static String toast() {
        // Only the latest toast is returned. An earlier toast from the same step cannot be seen
        // through this helper.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The identification packet the next display session sends (little-endian fields). */
    private ByteBuffer identification() {
        ByteBuffer packet = PacketFactory.buildMonitorIdentificationPacket(false, connect);
        // flip makes the written bytes readable. Callers then read fields at absolute byte
        // offsets, which must fall inside the written length.
        packet.flip();
        return packet.order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---- job 1: headers and pages ------------------------------------------------------------

    @Test
    public void settingsPagesStoreWhatTheNextSessionSends() {
        SAActivitySettings settings = fromMenu(R.id.action_settings, SAActivitySettings.class).get();
        AppSettings app = AppSettings.getInstance();
        // With debug off, the settings screen offers six headers, and the extended page is not
        // among them.
        assertEquals(6, headerPages(settings).size());
        assertFalse(headerPages(settings).contains(SAActivitySettings.ExtendedPreferenceFragment.class.getName()));

        PreferenceFragment compression = page(settings, SAActivitySettings.CompressionPreferenceFragment.class);
        // The summaries show the default labels before anything has been changed.
        assertEquals("Best available", compression.findPreference(key(R.string.compressionKey)).getSummary());
        assertEquals("YUV 4:2:0 (smallest)", compression.findPreference(key(R.string.colorDepthKey)).getSummary());
        // choose returns the list preference, so its summary shows the label just picked.
        assertEquals("MJPEG", choose(compression, R.string.compressionKey, "MJPEG").getSummary());
        assertEquals("YUV 4:4:4 (best colour)", choose(compression, R.string.colorDepthKey, "YUV 4:4:4 (best colour)").getSummary());
        assertEquals("60 fps", choose(compression, R.string.fpsKey, "60 fps").getSummary());
        type(click(compression, R.string.imageCompressionKey), "75");
        // The packet is built from the stored settings. Offset 28 holds the chroma ordinal as an
        // int, 32 the quality (75), 36 the compression ordinal as a short and 44 the frame rate
        // (60) as a short.
        ByteBuffer id = identification();
        assertEquals(ProtocolConstants.ChromaSubsampling.TJSAMP_444.ordinal(), id.getInt(28));
        assertEquals(75, id.getInt(32));
        assertEquals(ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG.ordinal(), id.getShort(36));
        assertEquals(60, id.getShort(44));

        PreferenceFragment audio = page(settings, SAActivitySettings.AudioPreferenceFragment.class);
        click(audio, R.string.audioAllowedKey);
        click(audio, R.string.touchEnabledKey);
        // AppSettings is read straight after the clicks, so each check box writes its value as
        // soon as it changes; there is no separate save step.
        assertFalse(app.isAudioAllowed());
        assertTrue(app.isPlayAudioEnabled());
        click(page(settings, SAActivitySettings.RotationPreferenceFragment.class), R.string.autoRotateKey);
        assertTrue(app.isAutoRotate());
        PreferenceFragment menu = page(settings, SAActivitySettings.MenuPreferenceFragment.class);
        click(menu, R.string.displayMenuKey);
        click(menu, R.string.autoPersistKey);
        assertFalse(app.isDisplayMenu());
        assertTrue(app.isFpsCounterShown());

        PreferenceFragment connection = page(settings, SAActivitySettings.ConnectionPreferenceFragment.class);
        click(connection, R.string.autoConnectKey);
        click(connection, R.string.syncKey);
        // Both connection check boxes start checked, so one click on each leaves both settings
        // off.
        assertFalse(app.isNetworkEnabled());
        assertFalse(app.isSyncEnabled());
        choose(connection, R.string.connectionModeKey, "By host name");
        type(click(connection, R.string.lastIpKey), "studio-pc");
        // The host-name mode and the typed host both reach AppSettings without leaving the page.
        assertEquals(ProtocolConstants.NameDisplayMode.HOSTNAME, app.getConnectionMode());
        assertEquals("studio-pc", app.getLastIp());

        // The extended page is offered only once debug mode is on (seventh logo tap).
        for (int i = 0; i < 7; i++) {
            // The seventh tap on the logo turns debug mode on; fewer taps leave the extended
            // header hidden.
            connect.onImageMainClicked(null);
        }
        connect.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // A second settings screen is started from the menu after debug mode came on, and the
        // extended header is looked up on that new screen.
        SAActivitySettings debug = next(SAActivitySettings.class).get();
        PreferenceFragment extended = page(debug, SAActivitySettings.ExtendedPreferenceFragment.class);
        // The bitmap format's default summary reads 16-bit, before it is switched to ARGB 8888.
        assertEquals("16-bit (RGB 565)", extended.findPreference(key(R.string.bitmapConfigKey)).getSummary());
        choose(extended, R.string.bitmapConfigKey, "32-bit (ARGB 8888)");
        type(click(extended, R.string.bitrateMinKey), "4000");
        assertEquals(android.graphics.Bitmap.Config.ARGB_8888, app.getBitmapConfig());
        // The value typed under bitrateMinKey is what getConnectionCheckInterval returns.
        assertEquals(4000, app.getConnectionCheckInterval());
    }

    // ---- job 2: resolution dialog ------------------------------------------------------------

    private static String resolution(PreferenceFragment page, String width, String height) {
        // Each call opens the dialog again, fills both fields and confirms. The latest toast is
        // returned as the outcome, whether the size was saved or refused.
        DialogPreference pref = click(page, R.string.resolutionKey);
        field(pref, R.id.resolution_width).setText(width);
        field(pref, R.id.resolution_height).setText(height);
        ok(pref);
        return toast();
    }

    /**
     * xhdpi has density 2, so a 960 x 540 dp screen is 1920 x 1080 px. That is the native size in
     * the default summary, in the spinner and in the largest-size message.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void resolutionDialogOffersFittingModesAndSavesAValidSize() {
        SAActivitySettings settings = fromMenu(R.id.action_settings, SAActivitySettings.class).get();
        PreferenceFragment page = page(settings, SAActivitySettings.ResolutionPreferenceFragment.class);
        Preference pref = page.findPreference(key(R.string.resolutionKey));
        assertEquals("1920 x 1080", pref.getSummary());

        DialogPreference dialog = click(page, R.string.resolutionKey);
        Spinner modes = dialog.getDialog().findViewById(R.id.resolution_spinner);
        // Row 1 is the native size and row 2 is the smallest, 320 x 240.
        assertEquals("1920 x 1080 (native)", modes.getAdapter().getItem(1));
        assertEquals("320 x 240", modes.getAdapter().getItem(2));
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            all.add(modes.getAdapter().getItem(i));
        }
        // A 1280 x 720 mode is offered with a leading asterisk. 2560 x 1440 is larger than this
        // screen and is left out.
        assertTrue(all.contains("*1280 x 720"));
        assertFalse(all.contains("2560 x 1440"));
        // The spinner's listener is called directly with the row of "*1280 x 720", as a selection
        // would call it. It writes the mode's numbers into the width and height fields.
        modes.getOnItemSelectedListener().onItemSelected(modes, null, all.indexOf("*1280 x 720"), 0);
        assertEquals("1280", field(dialog, R.id.resolution_width).getText().toString());
        assertEquals("720", field(dialog, R.id.resolution_height).getText().toString());
        ok(dialog);
        assertEquals("Resolution saved.", toast());
        assertEquals("1280 x 720", pref.getSummary());
        ByteBuffer id = identification();
        // Width and height are sent at byte offsets 52 and 88 of the identification packet.
        assertEquals(1280, id.getInt(52));
        assertEquals(720, id.getInt(88));

        // Four refusals in turn: an empty width, an odd width (1281), a width over the screen's
        // (2000) and a width under 320 (300).
        assertEquals("Please enter a width and a height.", resolution(page, "", "720"));
        assertEquals("Width and height must be even numbers.", resolution(page, "1281", "720"));
        assertEquals("The largest size is 1920 x 1080 (this screen).", resolution(page, "2000", "1080"));
        assertEquals("The smallest size is 320 x 240", resolution(page, "300", "240"));
        // After the four refusals the size saved earlier, 1280 x 720, is still in place.
        assertEquals(1280, AppSettings.getInstance().getSavedWidth());
        assertEquals(720, AppSettings.getInstance().getSavedHeight());
    }

    // ---- job 3: automatic-connection IP dialog -----------------------------------------------

    @Test
    public void automaticConnectIpDialogSavesAValidAddress() {
        SAActivitySettings settings = fromMenu(R.id.action_settings, SAActivitySettings.class).get();
        PreferenceFragment connection = page(settings, SAActivitySettings.ConnectionPreferenceFragment.class);
        // The mode is switched to IP first; the address preference is enabled only in that mode.
        choose(connection, R.string.connectionModeKey, "By IP address");
        Random rnd = new Random();
        String[] parts = new String[4];
        for (int i = 0; i < 4; i++) {
            parts[i] = Integer.toString(1 + rnd.nextInt(254));
        }
        String address = String.join(".", parts);

        DialogPreference ip = click(connection, R.string.secondaryAddressKey);
        int[] ids = {R.id.ipOctet1, R.id.ipOctet2, R.id.ipOctet3, R.id.ipOctet4};
        for (int i = 0; i < 4; i++) {
            field(ip, ids[i]).setText(parts[i]);
        }
        ok(ip);
        assertEquals("IP address saved.", toast());
        // The four octets are stored joined by dots, and the mode stays on IP.
        assertEquals(address, AppSettings.getInstance().getSecondaryAddress());
        assertEquals(ProtocolConstants.NameDisplayMode.IP, AppSettings.getInstance().getConnectionMode());

        // click returns the same preference object, so the dialog reopened here is read through
        // ip. Its fields are refilled with the saved octets.
        click(connection, R.string.secondaryAddressKey);
        for (int i = 0; i < 4; i++) {
            assertEquals(parts[i], field(ip, ids[i]).getText().toString());
        }
        // Blanking one octet makes the address invalid. It is refused with a toast, and the
        // address saved before is kept.
        field(ip, R.id.ipOctet3).setText("");
        ok(ip);
        assertEquals("This is not a valid IP address.", toast());
        assertEquals(address, AppSettings.getInstance().getSecondaryAddress());
    }

    // ---- job 4: encoding page on request, result, USB detach ---------------------------------

    @Test
    public void displayAsksForTheEncodingPageAndBackReturnsOk() {
        connect = AppRun.launch();
        // Result code 771 makes the connect screen open settings directly on the compression page,
        // as the next two lines check.
        connect.onActivityResult(100, 771, null);
        SAActivitySettings settings = next(SAActivitySettings.class).get();
        assertTrue(shown(settings, SAActivitySettings.CompressionPreferenceFragment.class) != null);

        settings.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        // Running the main looper 2100 ms ahead passes the delay before the detach toast. Exactly
        // one toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(key(R.string.usbDetached), toast());

        // The first back press leaves the screen open; only the second one finishes it, with
        // RESULT_OK.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    // ---- job 5: input devices ----------------------------------------------------------------

    private static DialogPreference sonarPen(PreferenceFragment pen) {
        // The SonarPen dialog belongs to the preference under audioActiveKey. Every call clicks
        // that row, so the dialog is opened again and its texts are current.
        return click(pen, R.string.audioActiveKey);
    }

    private static String text(DialogPreference pref, int id) {
        return ((TextView) pref.getDialog().findViewById(id)).getText().toString();
    }

    private static void press(DialogPreference pref, int id) {
        pref.getDialog().findViewById(id).performClick();
        idle();
        // Each SonarPen button is expected to close its dialog; a dialog still showing fails the
        // test here.
        assertFalse(pref.getDialog() != null && pref.getDialog().isShowing());
    }

    @Test
    public void inputDevicePagesDriveTouchModeAndSonarPen() {
        SAActivityInputDevices devices = fromMenu(R.id.action_input_devices, SAActivityInputDevices.class).get();
        AppSettings app = AppSettings.getInstance();
        PreferenceFragment touch = page(devices, SAActivityInputDevices.TouchPreferenceFragment.class);
        assertEquals("Touch points", touch.findPreference(key(R.string.ktmTouchTypeKey)).getSummary());
        // Picking "Gestures" stores touch type 1.
        assertEquals("Gestures", choose(touch, R.string.ktmTouchTypeKey, "Gestures").getSummary());
        assertEquals(1, app.getKtmTouchType());
        click(touch, R.string.ktmMouseKey);
        assertFalse(app.isKtmMouse());

        PreferenceFragment pen = page(devices, SAActivityInputDevices.PenPreferenceFragment.class);
        // Pen support starts checked: the first click unchecks it and turns pen input off, and the
        // second click turns it back on for the rest of the test.
        assertFalse(((CheckBoxPreference) click(pen, R.string.audioSupportedKey)).isChecked());
        assertFalse(app.isPenInputEnabled());
        click(pen, R.string.audioSupportedKey);

        DialogPreference dialog = sonarPen(pen);
        assertEquals("SonarPen\n\nDisabled (not connected)", text(dialog, R.id.sonarpen_status_text));
        assertEquals("Enable SonarPen", text(dialog, R.id.sonarpen_enable_button));
        // Enabling without the microphone permission requests RECORD_AUDIO from the input-devices
        // screen.
        press(dialog, R.id.sonarpen_enable_button);
        String[] asked = shadowOf(devices).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // The result is delivered with request code 1. With both entries denied, SonarPen stays
        // disabled and a toast says so.
        devices.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone access denied. SonarPen needs it.", toast());
        assertFalse(app.isSonarPenEnabled());

        // The shadow application is granted the permission before the result arrives, so a check
        // of the granted state agrees with the result given. Only the first of the two entries
        // needs to be granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        devices.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone access granted.", toast());
        assertTrue(app.isSonarPenEnabled());

        sonarPen(pen);
        assertEquals("SonarPen\n\nEnabled (not connected)", text(dialog, R.id.sonarpen_status_text));
        assertEquals("Pen option: off", text(dialog, R.id.sonarpen_option_button));
        // The option button turns the cursor on. Reopening the dialog shows the new label.
        press(dialog, R.id.sonarpen_option_button);
        assertTrue(app.isCursorEnabled());
        sonarPen(pen);
        assertEquals("Pen option: on", text(dialog, R.id.sonarpen_option_button));
        // The connect and disconnect buttons are checked only to close the dialog.
        press(dialog, R.id.sonarpen_connect_button);
        sonarPen(pen);
        press(dialog, R.id.sonarpen_disconnect_button);

        sonarPen(pen);
        // The help button starts a VIEW intent whose data is the string resource
        // sonarpen_help_url. Its click goes without press(), which would also check that the
        // dialog closed.
        dialog.getDialog().findViewById(R.id.sonarpen_help_button).performClick();
        Intent help = shadowOf(devices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(key(R.string.sonarpen_help_url), help.getDataString());

        sonarPen(pen);
        assertEquals("Disable SonarPen", text(dialog, R.id.sonarpen_enable_button));
        // Once SonarPen is enabled, the enable button turns it off and shows a toast.
        press(dialog, R.id.sonarpen_enable_button);
        assertEquals("SonarPen disabled.", toast());
        assertFalse(app.isSonarPenEnabled());
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    /** Leaving the connection page with a mode whose address is empty turns the mode off. */
    @Test
    public void connectionModeWithoutAnAddressIsTurnedOffOnLeaving() {
        ActivityController<SAActivitySettings> controller = fromMenu(R.id.action_settings, SAActivitySettings.class);
        PreferenceFragment connection = page(controller.get(), SAActivitySettings.ConnectionPreferenceFragment.class);
        Preference host = connection.findPreference(key(R.string.lastIpKey));
        Preference ip = connection.findPreference(key(R.string.secondaryAddressKey));
        // With the mode off, both the host-name and IP preferences start disabled; choosing a mode
        // enables only its own preference.
        assertFalse(host.isEnabled() || ip.isEnabled());
        choose(connection, R.string.connectionModeKey, "By IP address");
        assertTrue(ip.isEnabled());
        assertFalse(host.isEnabled());

        // Switching to another page leaves the connection page. Because the IP mode has no
        // address, the mode is set back to OFF and the missing-IP toast is shown.
        page(controller.get(), SAActivitySettings.AudioPreferenceFragment.class);
        assertEquals(ProtocolConstants.NameDisplayMode.OFF, AppSettings.getInstance().getConnectionMode());
        assertEquals(key(R.string.ipMissingMessage), toast());

        connection = page(controller.get(), SAActivitySettings.ConnectionPreferenceFragment.class);
        // The list stores OFF as "0", so the page built again shows the mode off.
        assertEquals("0", ((ListPreference) connection.findPreference(key(R.string.connectionModeKey))).getValue());
        choose(connection, R.string.connectionModeKey, "By host name");
        // Pausing the activity also runs the check, this time for host-name mode with no host.
        controller.pause();
        assertEquals(ProtocolConstants.NameDisplayMode.OFF, AppSettings.getInstance().getConnectionMode());
        assertEquals(key(R.string.hostnameMissingMessage), toast());
    }

    /** A direct request for the extended page (EXTRA_SHOW_FRAGMENT) is refused unless debug is on. */
    @Test
    public void extendedPageIsRefusedOutsideDebugMode() {
        connect = AppRun.launch();
        Intent direct = new Intent(connect, SAActivitySettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SAActivitySettings.ExtendedPreferenceFragment.class.getName());
        try {
            Robolectric.buildActivity(SAActivitySettings.class, direct).setup();
            // This AssertionError is not an IllegalArgumentException, so the catch below does not
            // swallow it, and the test fails if the page opens.
            throw new AssertionError("extended page opened without debug mode");
        } catch (IllegalArgumentException expected) {
            // PreferenceActivity refuses a fragment that isValidFragment does not list.
        }
        AppSettings.debugEnabled = true;
        // With debug on, the same direct intent opens the extended page.
        SAActivitySettings debug = Robolectric.buildActivity(SAActivitySettings.class, direct).setup().get();
        assertTrue(shown(debug, SAActivitySettings.ExtendedPreferenceFragment.class) != null);
    }

    /**
     * Bad input is refused and the saved value kept: an emptied number field, an octet over 255
     * (cleared as it is typed) and an address with missing parts.
     */
    @Test
    public void badInputIsRefusedAndTheSavedValueKept() {
        SAActivitySettings settings = fromMenu(R.id.action_settings, SAActivitySettings.class).get();
        PreferenceFragment compression = page(settings, SAActivitySettings.CompressionPreferenceFragment.class);
        // Confirming an empty quality field is refused. The stored value and the packet's offset
        // 32 both keep 60.
        type(click(compression, R.string.imageCompressionKey), "");
        assertEquals(60, AppSettings.getInstance().getImageCompression());
        assertEquals(60, identification().getInt(32));

        PreferenceFragment connection = page(settings, SAActivitySettings.ConnectionPreferenceFragment.class);
        choose(connection, R.string.connectionModeKey, "By IP address");
        DialogPreference ip = click(connection, R.string.secondaryAddressKey);
        field(ip, R.id.ipOctet1).setText("256");
        // "256" is cleared at once because it is over 255, so the field reads empty.
        assertEquals("", field(ip, R.id.ipOctet1).getText().toString());
        field(ip, R.id.ipOctet1).setText("10");
        field(ip, R.id.ipOctet2).setText("1");
        // Two octets alone do not make an address, so it is refused. The address stays empty, as
        // nothing was saved in this test.
        ok(ip);
        assertEquals("This is not a valid IP address.", toast());
        assertEquals("", AppSettings.getInstance().getSecondaryAddress());
    }
}
