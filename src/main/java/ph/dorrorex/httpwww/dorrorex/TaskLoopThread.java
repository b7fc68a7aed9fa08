package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

/**
 * Runs a Discoverable: waits on the signal gate, calls step until it returns false, then calls
 * stop.
 */
class TaskLoopThread extends ThreadBase
{
    Discoverable getLoop()
    {
        return loop;
    }

    void stopLoop()
    {
        if( null != loop )
        {
            loop.start();
        }

        signal.setMaskEnabled( true );
    }

    boolean startLoop( Discoverable run )
    {
        // Set before the thread starts so run always sees it.
        loop = run;

        if( false == super.startThread() )
            return false;

        return true;
    }

    @Override
    public void run()
    {
        Log.d( "SA_THREAD_SYNC", "run Entry");
        // If the loop is inactive from the start, step is never called, but stop still runs.
        boolean isActive = loop.isActive();

        while( true == isActive )
        {
            try
            {
                signal.awaitFlags();
            }
            catch( InterruptedException error )
            {
                Log.e( "SA_THREAD_SYNC","PSThreadTaskLoop run WaitForEvent Exception: " + error );
            }

            isActive = loop.isReady();
        }

        loop.stop();

        Log.d( "SA_THREAD_SYNC", "run Exit");
    }

    private Discoverable loop;
}
