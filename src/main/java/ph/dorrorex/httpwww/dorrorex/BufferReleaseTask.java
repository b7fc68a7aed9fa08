package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

/**
 * Hands the event's packet buffer back to the session before the default handling runs. A null
 * payload skips that step.
 */
class BufferReleaseTask extends EventHandler {
	@Override
	public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {

		ByteBuffer packetBuffer = (ByteBuffer) event.payload;
		if (packetBuffer != null) {
			event.session.queueAudioBuffer(packetBuffer);
		}

		return super.handle(event);
	}

	public BufferReleaseTask(ConnectionStateMachine.ConnectionState state) {
		super(state);
	}
}
