package ph.dorrorex.httpwww.dorrorex;

/**
 * Holds the handler and the per-event stages of one state.
 */
class StageRunner {

    private StageHandler handler;
    /**
     * Indexed by ConnectionEvent ordinal, so the array needs one entry per event in declaration
     * order. A short array or a null entry throws in runStage.
     */
    private EventHandler[] stages;
    private String name;

    public StageRunner(String name, StageHandler handler, EventHandler[] stages) {

        this.name = name;
        this.handler = handler;
        this.stages = stages;
    }

    /**
     * Executes the stage that belongs to the requested trigger.
     * @param trigger Connection event that started this stage.
     * @param event Data envelope containing session, payload, and Activity references.
     * @return The state calculated by the stage.
     */
    ConnectionStateMachine.ConnectionState runStage(ConnectionStateMachine.ConnectionEvent trigger, HandlerEvent event) {

        EventHandler stage = this.stages[trigger.ordinal()];
        return stage.handle(event);
    }

    /**
     * Passes the transition to the state's handler, if there is one.
     * @param data Handled event data.
     * @param nextState Next state that will be activated.
     * @param trigger Triggering event.
     */
    void notifyHandler(HandlerEvent data, ConnectionStateMachine.ConnectionState nextState, ConnectionStateMachine.ConnectionEvent trigger) {

        // A state built with a null handler gets no notification when it transitions.
        if (this.handler != null) {
            this.handler.handle(data, nextState, trigger);
        }
    }
}
