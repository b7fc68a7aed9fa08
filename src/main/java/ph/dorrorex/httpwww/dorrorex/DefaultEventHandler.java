/*
 * Adds nothing to the base handler: handle logs and returns the state given to the constructor.
 */
package ph.dorrorex.httpwww.dorrorex;

public class DefaultEventHandler extends EventHandler {



    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

        return super.handle(event);
    }


    public DefaultEventHandler(ConnectionStateMachine.ConnectionState nextState) {
        super(nextState);
    }

}
