package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

/**
 * Base handler that always returns the next state fixed at construction. Subclasses run their side
 * effects first, then call super.handle.
 */
class EventHandler {


    private ConnectionStateMachine.ConnectionState listener;

    /**
     * Handle method - to be overridden by children as necessary
     *
     * @param event HandlerEvent representing the event to handle
     * @return ConnectionState representing the new state the FSTM should be set to
     */
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        Log.d("SA_FSTM", "FSTM event handler called");
        return this.listener;
    }

    public EventHandler(ConnectionStateMachine.ConnectionState nextState) {
        this.listener = nextState;
    }

}
