/*
 * Disconnects the session, sends a graceful disconnect reason over audio when audio is enabled,
 * then returns whatever state EventHandler's handle yields.
 */
package ph.dorrorex.httpwww.dorrorex;

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.ClientDisconnectReason;

public class PowerSuspendHandler extends EventHandler {

    public PowerSuspendHandler(ConnectionStateMachine.ConnectionState defaultState) {
        super(defaultState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent evt) {
        evt.session.disconnect(true);
        // The reason is sent as its enum ordinal, so reordering ClientDisconnectReason changes the
        // value sent.
        if (evt.session.isAudioEnabled())
            evt.session.transmitDisconnectAudio(ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
        return super.handle(evt);
    }
}
