/*
 * Starts the frame stream at the address carried as the String payload, plus the audio stream when
 * the session enables it, then returns the base handler's next state.
 */
package ph.dorrorex.httpwww.dorrorex;

public class SessionEventHandler extends EventHandler {



    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        String address = (String) event.payload;

        event.session.startFrameConnection(address);
        if (event.session.isAudioEnabled()) {
            event.session.startAudioConnection(address);
        }

        return super.handle(event);
    }

    public SessionEventHandler(ConnectionStateMachine.ConnectionState nextState) {
        super(nextState);
    }


}
