/*
 * Handles events for its state by deferring entirely to EventHandler.handle and returning that
 * state unchanged, with no extra work.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage that defers to the base handler.
 */
public class HotspotLostHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

        return super.handle(event);
    }

    public HotspotLostHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
