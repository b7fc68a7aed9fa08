package ph.dorrorex.httpwww.dorrorex;

/**
 * Checkable that starts the network connection and reports the outcome to the receive task's callback.
 */
public class ConnectTask implements Checkable {
    private String address;
    private DisplayReceiveTask session;
    private ClientIdentity listener;

    /**
     * Creates a new connect task that will attempt to contact the provided host.
     * @param host Remote host to connect to.
     * @param connection Receive task whose packet reader and callback are used.
     * @param listener Passed on when configuring the packet reader.
     */
    public ConnectTask(String host, DisplayReceiveTask connection, ClientIdentity listener) {

        this.address = host;
        this.session = connection;
        this.listener = listener;
    }

    @Override
    public boolean isReady() {

        // The same port as HandshakeTask's speaker_rx_port.
        this.session.getPacketReader().configure(this.address, 28252, this.listener);

        boolean connected = this.session.getPacketReader().connect2();
        if (!connected) {

            // On failure, onDisconnected gets false when the reader has a fatal alert and true
            // otherwise.
            this.session.getCallback().onDisconnected(!this.session.getPacketReader().hasFatalAlert());
            return false;
        }

        this.session.getCallback().onConnected();
        // True only after the callback's onConnected has run; every failure path returns false.
        return true;
    }
}
