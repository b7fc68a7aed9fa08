/*
 * Handles a connect event. The payload is read as the server address, the frame stream and, if
 * enabled, the audio stream start there, and a connected message is shown before the base state is
 * returned.
 */
package ph.dorrorex.httpwww.dorrorex;

public class NotifyEventHandler extends EventHandler {



    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        // A non-String payload throws ClassCastException here.
        String address = (String) event.payload;

        event.session.startFrameConnection(address);
        if (event.session.isAudioEnabled()) {
            event.session.startAudioConnection(address);
        }

        String msg = event.display.getApplicationContext().getString(R.string.connectedPrefix) + address;
        event.display.showMessage(msg);
        return super.handle(event);
    }

    public NotifyEventHandler(ConnectionStateMachine.ConnectionState nextState) {
        super(nextState);
    }


}
