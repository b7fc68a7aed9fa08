// Stand-in for the SonarPen SDK (not served by any registry): the session callback interface,
// under the name the app's SonarPen wrapper uses.
package sonarpen;

/**
 * Receives the state changes of a {@link RemoteSession}. Both calls arrive on the thread that
 * made the state change.
 */
public interface SessionListener {
    /** The session is listening and no pen link is up. */
    void onSessionIdle();

    /** A state change, one of the RemoteSession.EVENT_* codes. */
    void onSessionEvent(int event);
}
