package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds no behaviour; handling for the given state is left to EventHandler.
 */
public class FallbackResolver extends EventHandler
{
    @Override
    public StateMachine.ConnectionState handle( HandlerEvent event )
    {
        return super.handle( event );
    }

    public FallbackResolver( StateMachine.ConnectionState toResolve )
    {
        super( toResolve );
    }
}
