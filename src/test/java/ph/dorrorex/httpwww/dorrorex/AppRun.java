/*
 * Robolectric helper that starts the app through its real entry points and keeps the main looper
 * in step with wall time. launch resolves the launcher activity from the manifest and builds it.
 * startNext turns the intent an activity asked to start into a built activity. idle and until run
 * the main looper in short real-time steps, so messages that background threads post during
 * discovery and display sessions are dispatched with their real delays. Tests call launch first,
 * then startNext for each screen change, and until whenever they wait on work done off the main
 * thread.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app from the launcher entry of its manifest, as Android would, and runs
 * the main looper in real time while the app's own threads talk to the stand-in server.
 */
final class AppRun {
    private AppRun() {
    }

    /** Launches the manifest's launcher activity and returns it once created, started and resumed. */
    static SAActivityConnect launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws when the manifest declares no launcher activity
        // for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The resolved intent is built as SAActivityConnect, so the launcher entry is expected to
        // name that class; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(SAActivityConnect.class, launch).setup().get();
    }

    /**
     * Starts the activity that {@code from} asked Android to start last, as Android would. Before
     * the network display screen, display frames are paused: its status text bounces without end,
     * and unpaused frames would then run without end and the looper would never be idle.
     */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        if (type == SAActivityDisplay.class) {
            ShadowChoreographer.setPaused(true);
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing intent and an intent for another class both fail the same way.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper for {@code millis} of real time, its clock kept in step with real time. */
    static void idle(long millis) {
        long clock = System.currentTimeMillis();
        long end = clock + millis;
        do {
            try {
                // Sleeping first gives background threads time to post before the looper is
                // advanced.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            // Advances the looper clock by exactly the real time elapsed, e.g. a 23 ms sleep
            // advances it 23 ms, so delayed messages fire when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        } while (clock < end);
    }

    /** Runs the main looper until {@code condition} holds or {@code timeoutMillis} pass; returns the condition. */
    static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition that already holds returns true without running the looper; the timeout is
        // checked only between steps, so the wait can overrun by about one idle(50).
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }
}
