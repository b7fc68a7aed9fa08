package ph.dorrorex.httpwww.dorrorex;

public class GracefulDisconnectHandler extends BaseRequestHandler {

    @Override
    public ConnectionState handle(HandlerEvent event) {
        // Auto-reconnect is switched on before disconnecting. connectTo runs only if the session
        // still reports connected after the disconnect call.
        event.session.setAutoReconnect(true);

        if (event.session.isConnected()) {
            event.session.disconnectWithReason(ClientDisconnectReason.PROTOCOL_SPCDSK_SMPL_DISCONNECT_REASON_CLIENT_GRACEFUL_REGULAR
                    .ordinal());
        }

        // The current name is written back unchanged before any reconnect uses it.
        String serverName = event.session.getServerName();
        event.session.setServerName(serverName);

        if (event.session.isConnected()) {
            event.session.connectTo(serverName);
        }

        return super.handle(event);
    }

    public GracefulDisconnectHandler(ConnectionState state) {
        super(state);
    }
}
