/*
 * Adds no behaviour to EventHandler: handle only calls the inherited one, and the constructor
 * passes its state through.
 */
package ph.dorrorex.httpwww.dorrorex;

public class HotspotConnectedHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }

    public HotspotConnectedHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }

}
