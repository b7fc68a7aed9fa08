package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

/**
 * Task that connects the audio socket and sends the identification packet.
 */
class HandshakeTask implements QueueTask {
    private final String address;
    private final boolean useFlag;
    private final AudioReceiveTask receiveTask;
    private final ClientIdentity identity;
    /**
     * ConnectTask connects to the same port number, written there as a literal.
     */
    static private final short speaker_rx_port = 28252;

    /**
     * Creates a new handshake task.
     * @param address Address of the audio stream host.
     * @param useFlag Flag stored with the task; not read by it.
     * @param receiveTask Receive task that owns the packet reader.
     * @param identity Passed on when configuring the packet reader.
     */
    public HandshakeTask(String address, boolean useFlag, AudioReceiveTask receiveTask, ClientIdentity identity) {

        this.address = address;
        this.useFlag = useFlag;
        this.receiveTask = receiveTask;
        this.identity = identity;
    }

    /**
     * Connects, sends the identification packet and, on success, starts the audio receiver.
     * On any failure the receive task's callback is run.
     * @return Always false.
     */
    @Override
    public boolean execute() {

        // Connect
        this.receiveTask.getPacketReader().configure(address, speaker_rx_port, identity);

        // configure must run first so connect uses this address, port and identity.
        boolean connected = this.receiveTask.getPacketReader().connect();
        if (!connected) {

            // The callback's own return value is discarded; this task still reports false.
            receiveTask.getCallback().onStart();
            return false;
        }

        // Send identification packet
        ByteBuffer identification = PacketFactory.buildIdentificationPacket();
        if (this.receiveTask.getPacketReader().send(identification.array())) {

            // The only sign of success is the started audio receiver; the method still returns false
            // below.
            receiveTask.getSession().startAudioReceiver();

        } else {

            receiveTask.getCallback().onStart();
            return false;
        }

        // Both success and failure end here or earlier with false, so the result cannot tell them
        // apart.
        return false;
    }
}
