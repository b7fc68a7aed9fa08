package ph.dorrorex.httpwww.dorrorex;

public class ConnectionHandler extends BaseRequestHandler {
    public ConnectionHandler(RequestHandler.ConnectionState state){
        super(state);
    }

    @Override
    public RequestHandler.ConnectionState handle(HandlerEvent event) {
        // The display is prepared before the base handler picks the next state.
        event.display.prepare();
        return super.handle(event);
    }
}
