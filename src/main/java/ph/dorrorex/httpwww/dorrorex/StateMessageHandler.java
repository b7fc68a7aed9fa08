/*
 * Shows a connection message on the event's display, except in the reconnecting-over-WLAN state.
 * For the auto-connect menu event, the string is formatted with the event payload; for any other
 * event it uses the session's connection name.
 */
package ph.dorrorex.httpwww.dorrorex;

public class StateMessageHandler extends StageHandler {

    @Override
    public void handle(HandlerEvent event, ConnectionStateMachine.ConnectionState state, ConnectionStateMachine.ConnectionEvent eventType) {
        String serverName = event.session.getConnectionName();

        if (ConnectionStateMachine.ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN != state) {
            String message;
            SAActivityDisplay activity;

            if (ConnectionStateMachine.ConnectionEvent.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER == eventType) {
                // For this event the payload must be a String, or the cast throws
                // ClassCastException.
                String payload = (String) event.payload;
                activity = event.display;
                message = activity.getApplicationContext().getString(R.string.AUTO_CONNECT_SERVER_MESSAGE, payload);

            } else {
                activity = event.display;
                message = activity.getApplicationContext().getString(R.string.DEFAULT_SERVER_MESSAGE, serverName);
            }

            activity.showMessage(message);
        }
    }

}
