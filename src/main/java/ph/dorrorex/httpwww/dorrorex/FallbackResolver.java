package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds no behaviour; handling for the given state is left to EventHandler.
 */
public class FallbackResolver extends EventHandler
{
    @Override
    public ConnectionStateMachine.ConnectionState handle( HandlerEvent event )
    {
        return super.handle( event );
    }

    public FallbackResolver( ConnectionStateMachine.ConnectionState toResolve )
    {
        super( toResolve );
    }
}
