/*
 * Forwards an event's ByteBuffer payload, when present, to the session's packet queue, then
 * returns the connection state chosen by the base EventHandler.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

class PenInputHandler extends EventHandler {
	@Override
	public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

		ByteBuffer packetBuffer = (ByteBuffer) event.payload;
		if (packetBuffer != null) {
			event.session.queuePacket(packetBuffer);
		}

		return super.handle(event);
	}

	public PenInputHandler(ConnectionStateMachine.ConnectionState state) {
		super(state);
	}
}
