/*
 * Handles a graceful client disconnect. The session first disconnects with false. If audio is
 * enabled, it then transmits the ordinal of the regular graceful client disconnect reason, and the
 * base handler returns the next state.
 */
package ph.dorrorex.httpwww.dorrorex;

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.ClientDisconnectReason;

public class GracefulDisconnectHandler extends EventHandler {

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        event.session.disconnect(false);
        if (event.session.isAudioEnabled())
            event.session.transmitDisconnectAudio(ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR
                    .ordinal());

        return super.handle(event);
    }

    public GracefulDisconnectHandler(ConnectionStateMachine.ConnectionState state) {
        super(state);
    }
}
