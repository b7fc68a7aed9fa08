/*
 * Sends one pending buffer over a StreamTransport each time the writer queue runs the task.
 * setData stores the buffer, execute sends it and clears it, and the return value tells the queue
 * whether anything went out.
 */
package transport;

import android.util.Log;

import java.nio.ByteBuffer;

import ph.dorrorex.httpwww.dorrorex.QueueTask;

/**
 * Task that sends the pending packet over the USB transport; run by the activity's writer queue.
 */
public class WriteTask implements QueueTask
{
    /**
     * Holds at most one buffer; a second setData before sending replaces the first unsent one.
     */
    private ByteBuffer data;
    private final StreamTransport transport;

    public WriteTask( StreamTransport transport )
    {
        this.transport = transport;
    }

    public void setData( ByteBuffer data )
    {
        this.data = data;
    }

    @Override
    public boolean execute()
    {
        // With nothing pending, nothing is sent and the task reports false.
        if( data == null )
        {
            return false;
        }

        // array() passes the whole backing array regardless of position and limit; a direct or
        // read-only buffer makes it throw.
        boolean sent = transport.send( data.array() );
        if( !sent )
        {
            Log.e( "SA_USB", "WriteTask execute send false!" );
        }

        // Cleared even after a failed send, so that buffer is dropped, not retried.
        data = null;

        return sent;
    }
}
