package ph.dorrorex.httpwww.dorrorex;

public class DisplayHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        // Starts receiving the display before the inherited transition runs.
        event.session.startDisplayReceiver(true);
        return super.handle(event);
    }
    public DisplayHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }
}
