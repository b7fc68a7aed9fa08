package ph.dorrorex.httpwww.dorrorex;

/**
 * Base class for the handler that runs when a state transition happens.
 */
abstract class StageHandler {

    /**
     * Receives the next state after it has been chosen and cannot change it.
     */
    public abstract void handle(HandlerEvent payload, ConnectionStateMachine.ConnectionState nextState, ConnectionStateMachine.ConnectionEvent trigger);
}
