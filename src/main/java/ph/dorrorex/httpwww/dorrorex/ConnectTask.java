package ph.dorrorex.httpwww.dorrorex;

/**
 * QueueTask that starts the network connection and reports the outcome to the receive task's callback.
 */
public class ConnectTask implements QueueTask {
    private String address;
    private DisplayReceiveTask receiveTask;
    private ClientIdentity identity;

    /**
     * Creates a new connect task that will attempt to contact the provided host.
     * @param host Remote host to connect to.
     * @param receiveTask Receive task whose packet reader and callback are used.
     * @param identity Passed on when configuring the packet reader.
     */
    public ConnectTask(String host, DisplayReceiveTask receiveTask, ClientIdentity identity) {

        this.address = host;
        this.receiveTask = receiveTask;
        this.identity = identity;
    }

    @Override
    public boolean execute() {

        // The same port as HandshakeTask's speaker_rx_port.
        this.receiveTask.getPacketReader().configure(this.address, 28252, this.identity);

        boolean connected = this.receiveTask.getPacketReader().connect();
        if (!connected) {

            // On failure, onDisconnected gets false when the reader has a fatal alert and true
            // otherwise.
            this.receiveTask.getCallback().onDisconnected(!this.receiveTask.getPacketReader().hasFatalAlert());
            return false;
        }

        this.receiveTask.getCallback().onConnected();
        // True only after the callback's onConnected has run; every failure path returns false.
        return true;
    }
}
