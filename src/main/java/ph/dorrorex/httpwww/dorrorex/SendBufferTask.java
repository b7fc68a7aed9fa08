package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Task that sends the pending byte buffer over the socket stream.
 */
public class SendBufferTask implements QueueTask {
    /**
     * Holds at most one buffer; a second setPendingBuffer before sending replaces the first unsent
     * one.
     */
    private ByteBuffer pendingBuffer;
    private SocketStream stream;

    public SendBufferTask(SocketStream socketStream) {
        this.stream = socketStream;
    }

    /**
     * Assigns the next buffer that should be sent.
     * @param bytes Buffer that will be written to the socket on the next pass.
     */
    public void setPendingBuffer(ByteBuffer bytes) {
        pendingBuffer = bytes;
    }

    @Override
    public boolean execute() {

        // With nothing pending, nothing is sent and the task reports false.
        if (pendingBuffer == null) {
            return false;
        }

        boolean sent = this.stream.send(pendingBuffer.array());
        if (sent == false) {
            Log.e("SA_NETWORK_CONNECTION", "SATaskQueuedNetTransmit OnExecute() m_NetSocketStream.Send() false!");
        }

        PacketBuffer buffer = new PacketBuffer();
        buffer.setBytes(pendingBuffer.array());
        // Cleared even after a failed send, so that buffer is dropped, not retried.
        pendingBuffer = null;

        return sent;
    }
}
