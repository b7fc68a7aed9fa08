package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

public class BufferHandler extends BaseRequestHandler {

    @Override
    public ConnectionState handle(HandlerEvent event) {
        // The payload must be a ByteBuffer or the cast throws. A null payload is skipped, but the
        // base handling still runs.
        ByteBuffer request = (ByteBuffer) event.payload;
        if (request != null) {
            event.session.sendBuffer(request);
        }

        return super.handle(event);
    }

    public BufferHandler(ConnectionState state) {
        super(state);
    }
}
