/*
 * A pass-through EventHandler. The constructor gives the entry state to the base class, and handle
 * returns whatever the base computes for each event.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds nothing; only the constructor's state argument distinguishes it.
 */
public class ReconnectingHotspotLostHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }
    public ReconnectingHotspotLostHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }
}
