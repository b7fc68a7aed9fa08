package ph.dorrorex.httpwww.dorrorex;

/**
 * Stage that sends a packet built from the integer payload before deferring to the base handler.
 */
public class OrientationChangeHandler extends EventHandler {
    /**
     * Reads the integer from the event payload, sends it over the session, and returns the base handler's result.
     * @param event Handler event containing the payload and active session reference.
     * @return State returned by the base handler.
     */
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

        // The payload must be a boxed Integer: null unboxes with a NullPointerException, another
        // type fails the cast.
        int rotation = (int)event.payload;
        // The packet is sent before the base handler decides the next state.
        event.session.queuePacket(PacketFactory.buildRotationPacket(rotation));
        return super.handle(event);
    }

    public OrientationChangeHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
