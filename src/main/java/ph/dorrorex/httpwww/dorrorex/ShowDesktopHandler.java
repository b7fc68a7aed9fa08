package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds nothing; the result is whatever EventHandler.handle returns.
 */
public class ShowDesktopHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }

    public ShowDesktopHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }

}
