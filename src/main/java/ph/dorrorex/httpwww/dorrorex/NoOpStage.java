package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage handler that intentionally performs no work.
 */
public class NoOpStage extends StageHandler {
    /**
     * Ignores every argument, so the transition has no visible effect.
     */
    @Override
    public void handle(HandlerEvent payload, ConnectionStateMachine.ConnectionState nextState, ConnectionStateMachine.ConnectionEvent trigger) {

        // No operation
    }
}
