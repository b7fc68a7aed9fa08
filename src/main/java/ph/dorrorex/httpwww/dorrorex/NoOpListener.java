/*
 * A stage handler whose handle method ignores the event, the state and the connection event it is
 * given.
 */
package ph.dorrorex.httpwww.dorrorex;

public class NoOpListener extends StageHandler
{
    @Override
    public void handle( HandlerEvent event, ConnectionStateMachine.ConnectionState state, ConnectionStateMachine.ConnectionEvent connectionEvent )
    {
    }
}
