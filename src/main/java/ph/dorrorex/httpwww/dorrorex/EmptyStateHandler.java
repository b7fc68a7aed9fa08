/*
 * A StageHandler whose handle ignores all its arguments and does nothing.
 */
package ph.dorrorex.httpwww.dorrorex;

public class EmptyStateHandler extends StageHandler {
    @Override
    public void handle(HandlerEvent event, ConnectionStateMachine.ConnectionState connectionState, ConnectionStateMachine.ConnectionEvent connectionEvent) {}
}
