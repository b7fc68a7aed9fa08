/*
 * Shows the display's content on every event, then lets the base handler choose the resulting
 * connection state.
 */
package ph.dorrorex.httpwww.dorrorex;

public class DisplayOnHandler extends EventHandler {
    public DisplayOnHandler(ConnectionStateMachine.ConnectionState state){
        super(state);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        event.display.showDisplayContent();
        return super.handle(event);
    }
}
