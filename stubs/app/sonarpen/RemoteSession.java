// Stand-in for the SonarPen SDK (not served by any registry): the pen session, under the name the
// app's SonarPen wrapper uses, with only the members the wrapper calls. It keeps the session
// states and reports every change to its listener. It opens no audio device: the pen link comes
// up when the pen's button key reaches handleKeyEvent, or at once when started in manual mode.
package sonarpen;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class RemoteSession {
    /** start was called without an attached view. */
    public static final int EVENT_ERROR_NO_VIEW = -1;
    /** The session listens for the pen. */
    public static final int EVENT_LISTENING = 1;
    /** The pen link is up. */
    public static final int EVENT_CONNECTED = 2;
    /** A suspended session listens again. */
    public static final int EVENT_RESUMED = 3;
    /** The pen link went down. */
    public static final int EVENT_DISCONNECTED = 4;
    /** The session was closed. */
    public static final int EVENT_CLOSED = 5;
    /** The session was suspended. */
    public static final int EVENT_SUSPENDED = 6;

    private static final int STATE_IDLE = 0;
    private static final int STATE_LISTENING = 1;
    private static final int STATE_SUSPENDED = 2;
    private static final int STATE_CLOSED = 3;

    private SessionListener listener;
    private View view;
    private int state = STATE_IDLE;
    /** The pen link; it survives a suspension and is dropped by reconnect and disconnect. */
    private boolean linked = false;
    /** While set, the session delivers no pen input (isReady is false). */
    private boolean paused = false;
    /** Manual mode: the user declares the pen present, so the link is up without detection. */
    private boolean manualMode = false;

    public RemoteSession(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }

    public void attachListener(SessionListener sessionListener) {
        listener = sessionListener;
    }

    public void attachView(View attachedView) {
        view = attachedView;
    }

    /**
     * Starts listening on the attached view. Without a view the session stays as it was and
     * reports EVENT_ERROR_NO_VIEW.
     */
    public void start(boolean manual) {
        if (view == null) {
            notifyEvent(EVENT_ERROR_NO_VIEW);
            return;
        }
        manualMode = manual;
        state = STATE_LISTENING;
        notifyEvent(EVENT_LISTENING);
        if (manualMode) {
            setLinked(true);
        } else if (!linked && listener != null) {
            listener.onSessionIdle();
        }
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    /** Suspends the session; the pen link, if up, is kept for resume. */
    public void pause() {
        if (state == STATE_SUSPENDED) {
            return;
        }
        state = STATE_SUSPENDED;
        notifyEvent(EVENT_SUSPENDED);
    }

    /** A suspended session listens again. Any other state is left as it is. */
    public void resume() {
        if (state != STATE_SUSPENDED) {
            return;
        }
        state = STATE_LISTENING;
        notifyEvent(EVENT_RESUMED);
        if (!linked && listener != null) {
            listener.onSessionIdle();
        }
    }

    /**
     * Drops the pen link and listens again, so the pen is detected afresh (manual mode brings
     * the link straight back up).
     */
    public void reconnect() {
        setLinked(false);
        state = STATE_LISTENING;
        notifyEvent(EVENT_LISTENING);
        if (manualMode) {
            setLinked(true);
        } else if (listener != null) {
            listener.onSessionIdle();
        }
    }

    /** Drops the pen link and closes the session. A closed session can be started again. */
    public void disconnect() {
        if (state == STATE_CLOSED) {
            return;
        }
        setLinked(false);
        state = STATE_CLOSED;
        notifyEvent(EVENT_CLOSED);
    }

    /** True while the pen link is up. */
    public boolean isActive() {
        return linked;
    }

    /** True when pen input is delivered: listening, linked and not paused. */
    public boolean isReady() {
        return state == STATE_LISTENING && linked && !paused;
    }

    public boolean isSuspended() {
        return state == STATE_SUSPENDED;
    }

    /**
     * The pen's button arrives as the headset hook key. A listening session consumes it; the
     * first one proves the pen is plugged in and brings the link up. Other keys are not consumed.
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK
                || state != STATE_LISTENING) {
            return false;
        }
        if (!linked) {
            setLinked(true);
        }
        return true;
    }

    private void setLinked(boolean up) {
        if (linked == up) {
            return;
        }
        linked = up;
        notifyEvent(up ? EVENT_CONNECTED : EVENT_DISCONNECTED);
    }

    private void notifyEvent(int event) {
        if (listener != null) {
            listener.onSessionEvent(event);
        }
    }
}
