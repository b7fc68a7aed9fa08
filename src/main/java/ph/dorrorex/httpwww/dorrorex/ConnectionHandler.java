package ph.dorrorex.httpwww.dorrorex;

public class ConnectionHandler extends EventHandler {
    public ConnectionHandler(ConnectionStateMachine.ConnectionState state){
        super(state);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        // The display is prepared before the base handler picks the next state.
        event.display.showDisplayContent();
        return super.handle(event);
    }
}
