/*
 * When a session ends, this builds the end-of-session title and message from the state that was
 * left. It shows a toast and tears down the connection, sends an audio disconnect if audio is on,
 * and then hands everything to finishSession.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.widget.Toast;

public class StatusDisplayUpdater extends StageHandler {
    @Override
    public void handle(HandlerEvent event, ConnectionStateMachine.ConnectionState state, ConnectionStateMachine.ConnectionEvent connEvent) {
        boolean finished = true;
        // Passing true reads the connected time and clears it, so the next session starts timing
        // from zero.
        long elapsedSeconds = event.display.getViewController().takeElapsedSeconds(true);
        String title;
        String message;

        // The session was ended from the menu, so finished stays true.
        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER == state) {
            title = event.display.getApplicationContext().getString(R.string.session_ended_title);
            message = event.display.getApplicationContext().getString(R.string.server_disconnected_message)
                    + "\n" + event.display.getApplicationContext().getString(R.string.connection_duration_label)
                    + AndroidUtil.formatDuration(elapsedSeconds);
            AndroidUtil.showAppToast(event.display, event.display.getApplicationContext().getString(R.string.disconnected_toast), Toast.LENGTH_SHORT);
        } else if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER == state) {
            AndroidUtil.showAppToast(event.display, event.display.getApplicationContext().getString(R.string.connection_failed_toast), Toast.LENGTH_SHORT);
            title = event.display.getApplicationContext().getString(R.string.connection_failed_title);
            message = event.display.getApplicationContext().getString(R.string.connection_failed_message);
            // A failed connection attempt is passed on with finished set to false.
            finished = false;
            // While still connecting, no disconnect is sent
            event.display.finishSession(title, message, finished, elapsedSeconds);
            // Returning here skips disconnect and the audio disconnect command.
            return;
        } else if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == state
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == state
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN == state
                || ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN == state) {
            title = event.display.getApplicationContext().getString(R.string.session_ended_title);
            // The message puts the state and event histories (for example "0-3") in front of the
            // duration, so the sequence that led to the end can be seen.
            message = event.display.getApplicationContext().getString(R.string.state_history_label) + event.display.getViewController().getStateCodes()
                    + event.display.getApplicationContext().getString(R.string.event_history_label) + event.display.getViewController().getEventCodes()
                    + event.display.getApplicationContext().getString(R.string.connection_duration_label) + AndroidUtil.formatDuration(elapsedSeconds);
            AndroidUtil.showAppToast(event.display, event.display.getApplicationContext().getString(R.string.disconnected_toast), Toast.LENGTH_SHORT);
            // Connected and WLAN-lost endings also pass finished as false, unlike a server
            // disconnect.
            finished = false;
        } else {
            // Any other state falls through with empty texts and finished still true.
            title = "";
            message = "";
        }

        // Passing true keeps the display channel active for a reconnect, unless
        // setDisconnectReason marked the disconnect as requested by the user, in which case the
        // channel is deactivated.
        event.session.disconnect(true);

        // The audio command goes out only when audio was enabled, and it is queued on the audio
        // task queue.
        if (event.session.isAudioEnabled())
            event.session.transmitDisconnectAudio(ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());

        event.display.finishSession(title, message, finished, elapsedSeconds);
    }
}
