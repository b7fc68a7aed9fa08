/*
 * Gives the base EventHandler its state at construction and forwards every event unchanged. All
 * transitions for this stage are decided in EventHandler.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage that defers to the base handler.
 */
public class WifiLostReconnectHandler extends EventHandler {
    /**
     * Adds no behaviour of its own; the next state comes entirely from the base handler.
     */
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

        return super.handle(event);
    }

    public WifiLostReconnectHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
