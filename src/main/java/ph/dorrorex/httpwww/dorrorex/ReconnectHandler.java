/*
 * Handles a reconnect event by tearing the session down and starting it again under the same
 * connection name, then returns the state chosen by the base EventHandler.
 */
package ph.dorrorex.httpwww.dorrorex;

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.ClientDisconnectReason;

public class ReconnectHandler extends EventHandler {

    public ReconnectHandler(ConnectionStateMachine.ConnectionState defaultState) {
        super(defaultState);
    }

    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent evt) {
        // The audio side is told of a graceful disconnect first, before disconnect is called on
        // the session.
        if (evt.session.isAudioEnabled())
            evt.session.transmitDisconnectAudio(ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal());
        evt.session.disconnect(true);
        String name = evt.session.getConnectionName();
        evt.session.startFrameConnection(name);
        if (evt.session.isAudioEnabled())
            evt.session.startAudioConnection(name);
        return super.handle(evt);
    }
}
