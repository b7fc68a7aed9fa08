package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage handler that shows a status message on the display Activity.
 */
public class ShowMessageHandler extends StageHandler {
    /**
     * Shows the statusMessage resource string on the display Activity.
     * @param payload Handler event payload with access to the Activity display.
     * @param next Next state (unused).
     * @param trigger Triggering event.
     */
    @Override
    public void handle(HandlerEvent payload, ConnectionStateMachine.ConnectionState next, ConnectionStateMachine.ConnectionEvent trigger) {
        SAActivityDisplay display = payload.display;
        // The text is resolved through the application context; the next state and trigger are
        // never read.
        display.showMessage(display.getApplicationContext().getString(R.string.statusMessage));
    }
}
