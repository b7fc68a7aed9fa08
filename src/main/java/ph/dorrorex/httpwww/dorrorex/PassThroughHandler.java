package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds nothing; only the constructor's state argument distinguishes it.
 */
public class PassThroughHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }
    public PassThroughHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }
}
