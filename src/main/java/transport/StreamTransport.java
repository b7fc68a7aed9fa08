/*
 * Wraps the accessory's file streams. receive keeps reading until the array is full. send writes
 * and flushes a whole array while holding the object lock. close shuts both streams, which is how
 * ControlTask ends a receive that is blocked.
 */
package transport;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The USB accessory link: one byte stream in each direction over the same descriptor. The control
 * task, the render task (acks) and every WriteTask share one instance, so sends are serialized.
 */
public class StreamTransport
{
    /**
     * Accessory reads go through a 16 KiB buffer: a read smaller than the USB transfer can lose the
     * rest of that transfer on some devices.
     */
    private static final int READ_BUFFER_SIZE = 16384;

    private final InputStream input;
    /**
     * Written directly without buffering, so each send reaches the descriptor as one write call.
     */
    private final OutputStream output;

    public StreamTransport( FileInputStream input, FileOutputStream output )
    {
        this.input = new BufferedInputStream( input, READ_BUFFER_SIZE );
        this.output = output;
    }

    /**
     * Blocks until data.length bytes have arrived. Returns false at end of stream or on an IO
     * error. An empty array returns true at once.
     */
    public boolean receive( byte[] data )
    {
        try
        {
            int nBytes;
            // Example: for a 128-byte array, reads of 100 and then 28 bytes take nBytesSoFar to
            // 100 and then 128, and the loop stops.
            for( int nBytesSoFar = 0; nBytesSoFar < data.length; nBytesSoFar += nBytes )
            {
                nBytes = input.read( data, nBytesSoFar, data.length - nBytesSoFar );

                // -1 means end of stream. A partly filled array is then reported as a failure.
                if( nBytes < 0 )
                {
                    return false;
                }
            }

            return true;
        }
        catch( IOException error )
        {
            Log.e( "SA_USB", "StreamTransport receive failed: " + error );
        }

        return false;
    }

    /**
     * Writes the whole array. Returns false on an IO error.
     */
    public synchronized boolean send( byte[] data )
    {
        try
        {
            // The lock is held across write and flush, so packets sent from different threads
            // never interleave on the stream.
            output.write( data );
            output.flush();
            return true;
        }
        catch( IOException error )
        {
            Log.e( "SA_USB", "StreamTransport send failed: " + error );
        }

        return false;
    }

    /**
     * Closes both streams; errors are logged and swallowed.
     */
    public void close()
    {
        try
        {
            input.close();
        }
        catch( IOException error )
        {
            Log.e( "SA_USB", "StreamTransport close input failed: " + error );
        }

        // The output is still closed when closing the input fails.
        try
        {
            output.close();
        }
        catch( IOException error )
        {
            Log.e( "SA_USB", "StreamTransport close output failed: " + error );
        }
    }
}
