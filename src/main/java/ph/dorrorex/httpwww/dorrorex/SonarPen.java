/*
 * Wraps an optional RemoteSession and acts as its SessionListener. startSession creates the
 * session, registers this object and the view, then starts it. The control methods and queries
 * forward to the session; they do nothing or return false while no session exists. Session events
 * are handled on the UI thread, where they show toasts and update the connected flag kept by
 * ConnectionControl. The context must be an Activity, because onSessionEvent casts it.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import sonarpen.RemoteSession;
import sonarpen.SessionListener;

class SonarPen implements SessionListener {
    private final ConnectionControl callbacks;

    private final Context context;

    private RemoteSession session;

    public void setPaused(boolean paused) {
        if (session != null) {
            session.setPaused(paused);
        }
    }

    /**
     * Returns false without touching the view if the session cannot be created. Each call builds a
     * new RemoteSession and replaces the reference to any earlier one.
     */
    public boolean startSession(View view, boolean manual) {
        if (!createSession()) {
            return false;
        }

        session.attachListener(this);
        session.attachView(view);
        session.start(manual);
        return true;
    }

    /**
     * Any exception from the RemoteSession constructor is caught and reported as false. In that
     * case the session field keeps its previous value.
     */
    public boolean createSession() {
        try {
            session = new RemoteSession(context);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public boolean isRunning() {
        return (session == null) ? false : session.isActive();
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return (session == null) ? false : session.handleKeyEvent(keyEvent);
    }

    public boolean isReady() {
        return (session == null) ? false : session.isReady();
    }

    public boolean isSuspended() {
        return (session == null) ? false : session.isSuspended();
    }

    @Override
    public void onSessionIdle() {}

    public void pause() {
        if (session != null) {
            session.pause();
        }
    }

    public void resume() {
        if (session != null) {
            session.resume();
        }
    }

    public void reconnect() {
        if (session != null) {
            session.reconnect();
        }
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    public SonarPen(Context context, ConnectionControl connectionControl) {
        this.context = context;
        callbacks = connectionControl;
    }

    /**
     * Returns early when no ConnectionControl was supplied. Otherwise the switch runs on the UI
     * thread, because it shows toasts and changes the connected flag.
     */
    @Override
    public void onSessionEvent(final int event) {
        if (callbacks == null) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                switch (event) {
                    // Event 2 shows the connected toast and sets the flag only on its first
                    // report. A repeat while already connected does nothing.
                    case 2:
                        if (callbacks.isConnected()) {
                            return;
                        }

                        AndroidUtil.showAppToast((Activity) context,
                                                 context.getString(R.string.MSG_CONNECTED),
                                                 Toast.LENGTH_SHORT);

                        callbacks.setConnected(true);
                        return;
                    // Events 3 and 6, and any code not listed, are ignored.
                    case 3:
                    case 6:
                    default:
                        return;
                    // Events 4 and 5 toast and clear the flag only while connected, so a repeat
                    // after a disconnect stays silent.
                    case 4:
                    case 5:
                        if (callbacks.isConnected()) {
                            AndroidUtil.showAppToast((Activity) context,
                                                     context.getString(R.string.MSG_DISCONNECTED),
                                                     Toast.LENGTH_SHORT);

                            callbacks.setConnected(false);
                        }
                        return;
                    // Codes -3, -2, -1, 7 and 8 fall out of the switch instead of returning, so
                    // they reach the error handling below.
                    case -3:
                    case -2:
                    case -1:
                    case 7:
                    case 8:
                }

                // Only the error codes above get here, since every other case returns inside the
                // switch. For example, event 7 always shows the error toast, and clears the flag
                // only if it was set.
                AndroidUtil.showAppToast((Activity) context,
                                         context.getString(R.string.MSG_ERROR),
                                         Toast.LENGTH_SHORT);

                if (!callbacks.isConnected()) {
                    return;
                }

                callbacks.setConnected(false);
            }

        });
    }
}
