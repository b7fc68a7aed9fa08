package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

/**
 * Sends a single command packet over the audio socket and then starts the receive task.
 */
class SendCommandTask implements QueueTask {
    private final AudioReceiveTask connection;
    private final int command;


    public SendCommandTask(AudioReceiveTask connection, int command) {
        this.connection = connection;
        this.command = command;
    }

    @Override
    public boolean execute() {

        // The send result is ignored, so the receive task starts whether or not the packet went
        // out.
        ByteBuffer disconnect = PacketFactory.buildDisconnectPacket(this.command);
        this.connection.getPacketReader().send(disconnect.array());
        this.connection.requestExit();
        return true;
    }
}
