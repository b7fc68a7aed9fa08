/*
 * Runs the app on Robolectric rather than on a device. Unlike a real launcher, it launches the
 * first launcher activity the package manager lists. Unlike Android, the main looper does not run
 * continuously: it runs only when idleFor advances it in 100 ms steps, each followed by a real 100
 * ms sleep, so queued work and clock time move forward in batches.
 */
package ph.dorrorex.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device and its launcher: Robolectric is the app's host here. It starts
 * the launcher activity that the manifest names, lets the app run for HOST_SECONDS seconds (default
 * 8) so discovery can list the servers that answer, then writes what the screen shows to
 * target/screen.png and prints the texts of the visible views. Started by scripts/start.sh.
 * An activity the app starts is started as Android would, and its screen is the one captured.
 * With HOST_USB_PORT set (the server's --usb-port), the server's USB accessory is attached, with
 * permission, and linked to that port (ShadowUsbLink). HOST_PREFS ("key=value key=value") writes
 * settings before the launch (true/false as booleans, others as strings), as a user who saved them
 * earlier would have, e.g. "connectionModeKey=1 secondaryAddressKey=10.77.0.1" for the saved
 * auto-connect by IP. HOST_GRANT lists permissions that user granted, e.g.
 * android.permission.RECORD_AUDIO for SonarPen (audioActiveKey=true).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowUsbLink.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pair : System.getenv().getOrDefault("HOST_PREFS", "").trim().split("\\s+")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    prefs.putBoolean(key, Boolean.parseBoolean(value));
                } else {
                    prefs.putString(key, value);
                }
                System.out.println("host: setting " + pair);
            }
        }
        prefs.commit();
        for (String permission : System.getenv().getOrDefault("HOST_GRANT", "").trim().split("\\s+")) {
            if (!permission.isEmpty()) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                System.out.println("host: permission " + permission + " granted");
            }
        }
        String usbPort = System.getenv("HOST_USB_PORT");
        if (usbPort != null) {
            ShadowUsbLink.setPort(Integer.parseInt(usbPort));
            UsbAccessory accessory = new UsbAccessory("dorrorex", "Stub PC", "Stub PC (dorrorex)", "1.0", "", "stub");
            UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
            shadowOf(usb).setAttachedUsbAccessory(accessory);
            shadowOf(usb).grantPermission(accessory);
            System.out.println("host: USB accessory \"" + accessory.getDescription() + "\" attached, link to port " + usbPort);
        }
        System.out.println("host: launching " + info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        long end = System.currentTimeMillis() + Long.parseLong(System.getenv().getOrDefault("HOST_SECONDS", "8")) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("host: starting " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // Unlike Android, the previous activity is not paused or stopped here; the new one
                // only replaces it as the activity whose screen is captured at the end.
                activity = Robolectric.buildActivity(nextType, next).setup().get();
            }
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: screen of " + activity.getClass().getSimpleName() + " written to " + png);
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("host: " + indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
