/*
 * Does no extra work on events; handle defers to the base, which logs and returns the stored next
 * state.
 */
package ph.dorrorex.httpwww.dorrorex;

public class PassthroughEventHandler extends EventHandler {


    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        return super.handle(event);
    }


    public PassthroughEventHandler(ConnectionStateMachine.ConnectionState nextState) {
        super(nextState);
    }

}
