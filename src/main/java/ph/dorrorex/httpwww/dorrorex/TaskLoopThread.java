package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

/**
 * Runs a LoopTask: waits on the signal gate, calls execute until it returns false, then calls
 * onExit.
 */
class TaskLoopThread extends ThreadBase
{
    LoopTask getLoop()
    {
        return loop;
    }

    void stopLoop()
    {
        if( null != loop )
        {
            loop.requestExit();
        }

        signal.setMaskEnabled( true );
    }

    boolean startLoop( LoopTask run )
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
        // If onEnter returns false, execute is never called, but onExit still runs.
        boolean keepRunning = loop.onEnter();

        while( true == keepRunning )
        {
            try
            {
                signal.awaitFlags();
            }
            catch( InterruptedException error )
            {
                Log.e( "SA_THREAD_SYNC","PSThreadTaskLoop run WaitForEvent Exception: " + error );
            }

            keepRunning = loop.execute();
        }

        loop.onExit();

        Log.d( "SA_THREAD_SYNC", "run Exit");
    }

    private LoopTask loop;
}
