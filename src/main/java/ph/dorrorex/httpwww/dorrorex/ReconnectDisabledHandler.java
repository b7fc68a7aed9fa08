package ph.dorrorex.httpwww.dorrorex;

public class ReconnectDisabledHandler extends EventHandler {

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        // Disconnects without a retry before the base handler supplies the resulting state.
        event.session.disconnect(false);
        return super.handle(event);
    }

    public ReconnectDisabledHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
