package ph.dorrorex.httpwww.dorrorex;

public class DisplayHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        boolean active = true;
        // Marks the display active before the inherited transition runs.
        event.session.sendAudioBuffer(active);
        return super.handle(event);
    }
    public DisplayHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }
}
