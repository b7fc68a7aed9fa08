package ph.dorrorex.httpwww.dorrorex;

public class ReconnectDisabledHandler extends BaseRequestHandler {

    @Override
    public ConnectionState handle(HandlerEvent event) {
        // Turns auto-reconnect off before the base handler supplies the resulting state.
        event.session.setAutoReconnect(false);
        return super.handle(event);
    }

    public ReconnectDisabledHandler(ConnectionState state) {
        super(state);
    }
}
