/*
 * Sends an event's ByteBuffer payload through the session's packet queue, then lets the base
 * handler pick the next state.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

public class TouchInputHandler extends EventHandler {

    public TouchInputHandler(ConnectionStateMachine.ConnectionState defaultState) {
        super(defaultState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent evt) {
        ByteBuffer buffer = (ByteBuffer) evt.payload;
        // A null payload queues nothing, but the base handler still runs and decides the
        // transition.
        if (buffer != null)
            evt.session.queuePacket(buffer);

        return super.handle(evt);
    }
}
