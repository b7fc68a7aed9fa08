package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds no behaviour. The next state comes from the base handler for the state given at
 * construction.
 */
public class PassThroughHandler extends BaseRequestHandler {

    @Override
    public ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }

    public PassThroughHandler(ConnectionState state) {
        super(state);
    }
}
