/*
 * Records why a session ends and, while the peer is still connected, tells it, before the
 * inherited EventHandler handling runs. A payload, when present, must be an Integer reason code;
 * null picks the graceful client reason's ordinal.
 */
package ph.dorrorex.httpwww.dorrorex;

public class DisconnectHandler extends EventHandler {
    @Override
    public ConnectionStateMachine.ConnectionState handle(HandlerEvent event) {
        Object payload = event.payload;
        int reason;
        // without a payload the disconnect is treated as a regular client-side one
        if (payload == null) {
            reason = ProtocolConstants.ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR.ordinal();
        } else {
            // A payload of any other type throws ClassCastException here.
            reason = (Integer)payload;
        }

        // Stored even when the session is no longer connected, so the reason is kept without a
        // packet being sent.
        event.session.setDisconnectReason(reason);
        if (event.session.isConnected()) {
            event.session.sendDisconnectPacket(reason);
        }
        return super.handle(event);
    }

    public DisconnectHandler(ConnectionStateMachine.ConnectionState stateEnter) {
        super(stateEnter);
    }

}
