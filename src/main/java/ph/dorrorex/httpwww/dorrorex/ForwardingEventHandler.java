/*
 * Behaves like its base class: each handled event is logged and the constructor's state is
 * returned.
 */
package ph.dorrorex.httpwww.dorrorex;

public class ForwardingEventHandler extends EventHandler {



    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }


    public ForwardingEventHandler(ConnectionStateMachine.ConnectionState nextState) {
        super(nextState);
    }

}
