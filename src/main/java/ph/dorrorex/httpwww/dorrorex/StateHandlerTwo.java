/*
 * Passes its initial state to EventHandler and returns the base handle result without change.
 */
package ph.dorrorex.httpwww.dorrorex;

public class StateHandlerTwo extends EventHandler {
    public StateHandlerTwo(ConnectionStateMachine.ConnectionState initialState) {
        super(initialState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }
}
