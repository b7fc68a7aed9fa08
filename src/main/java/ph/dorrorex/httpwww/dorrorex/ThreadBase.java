/*
 * Base for the worker threads. It owns one thread that runs this object and a one-bit signal gate
 * that subclasses wait on. startThread sets the signal before starting, so the first wait passes
 * at once. suspend clears the signal and wake sets it again. Each of these returns false when the
 * thread is not in the expected alive state.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

abstract class ThreadBase implements Runnable
{
    boolean wake()
    {
        if( false == thread.isAlive() )
            return false;

        signal.setFlags( 1 );

        return true;
    }

    private boolean waitThread( int msDelay )
    {
        if( false == thread.isAlive() )
            return false;

        try
        {
            // -1 means wait with no time limit; any other value caps the wait in milliseconds.
            if( -1 == msDelay )
            {
                thread.join();
            }
            else
            {
                thread.join( msDelay );
            }
        }
        catch( InterruptedException error )
        {
            Log.e( "SA_THREAD_SYNC", "PSThreadBase Wait Exception: " + error );
            return false;
        }

        return true;
    }

    boolean startThread()
    {
        if( true == thread.isAlive() )
            return false;

        signal.setFlags( 1 );

        thread.start();

        return true;
    }

    boolean suspend()
    {
        if( false == thread.isAlive() )
            return false;

        signal.clearFlags( 1 );

        return true;
    }

    boolean join()
    {
        return waitThread( -1 );
    }

    final EventFlags signal = new EventFlags( 1 );
    private final Thread thread;

    {
        thread = new Thread( this );
    }
}
