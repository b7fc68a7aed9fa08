/*
 * Passes a byte-buffer payload from a handler event to the session's packet queue, then lets the
 * base handler pick the resulting connection state.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

public class BufferHandler extends EventHandler {

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        // Any other payload type makes this cast throw ClassCastException. A null payload skips
        // queueing but still reaches the base handler.
        ByteBuffer request = (ByteBuffer) event.payload;
        if (request != null) {
            event.session.queuePacket(request);
        }

        return super.handle(event);
    }

    public BufferHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
