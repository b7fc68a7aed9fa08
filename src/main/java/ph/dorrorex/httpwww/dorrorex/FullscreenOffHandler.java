/*
 * Adds no behaviour of its own: both the constructor and handle defer to EventHandler, whose
 * result is returned unchanged.
 */
package ph.dorrorex.httpwww.dorrorex;

public class FullscreenOffHandler extends EventHandler {

    public FullscreenOffHandler(ConnectionStateMachine.ConnectionState defaultState) {
        super(defaultState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent evt) {
        return super.handle(evt);
    }
}
