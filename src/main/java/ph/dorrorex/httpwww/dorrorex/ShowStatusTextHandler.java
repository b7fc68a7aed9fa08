package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage handler that shows a status message with the connected host.
 */
public class ShowStatusTextHandler extends StageHandler {
    /**
     * Builds the status string by combining the hostStatusPrefix resource with the session's host name.
     * @param payload Handler event containing session and Activity references.
     * @param next Next state (unused).
     * @param trigger Triggering event.
     */
    @Override
    public void handle(HandlerEvent payload, ConnectionStateMachine.ConnectionState next, ConnectionStateMachine.ConnectionEvent trigger) {
        String hostName = payload.session.getConnectionName();
        SAActivityDisplay display = payload.display;
        String base = display.getApplicationContext().getString(R.string.hostStatusPrefix);
        // No separator is added between the prefix and the host, so any spacing must be in the
        // resource; a null host appears as the text null.
        display.showMessage(base + hostName);
    }
}
