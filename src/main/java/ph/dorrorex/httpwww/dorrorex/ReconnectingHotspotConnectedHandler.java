/*
 * An EventHandler bound to the state given at construction. handle passes each event on unchanged,
 * so the base class supplies both the state and the transitions.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds no behaviour; handling for the given state is left to EventHandler.
 */
public class ReconnectingHotspotConnectedHandler extends EventHandler
{
    @Override
    public ConnectionStateMachine.ConnectionState handle( HandlerEvent event )
    {
        return super.handle( event );
    }

    public ReconnectingHotspotConnectedHandler( ConnectionStateMachine.ConnectionState toResolve )
    {
        super( toResolve );
    }
}
