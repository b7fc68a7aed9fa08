package ph.dorrorex.httpwww.dorrorex;

public class PassThroughHandler2 extends EventHandler {

    public PassThroughHandler2(ConnectionStateMachine.ConnectionState defaultState) {
        super(defaultState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent evt) {
        return super.handle(evt);
    }
}
