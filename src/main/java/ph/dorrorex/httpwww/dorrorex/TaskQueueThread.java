/*
 * A worker thread that sleeps on its wake gate until the owning TaskQueue signals new work, then
 * drains the shared queue. It runs each task in turn and reports every completion back to the
 * queue. requestStop sets the stop flag and wakes the thread so its loop can exit.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class TaskQueueThread extends ThreadBase
{
    void requestStop()
    {
        if( false == stopRequested.get() )
        {
            stopRequested.set( true );
            wakeGate.setFlags( 1 );
        }
    }

    boolean startWithQueue( TaskQueue owner )
    {
        taskQueue = owner;
        stopRequested.set( false );

        return super.startThread();
    }

    void notifyTask()
    {
        wakeGate.setFlags( 1 );
    }

    @Override
    public void run()
    {
        Thread.currentThread().setPriority( Thread.MAX_PRIORITY );

        while( false == stopRequested.get() )
        {
            try
            {
                int mask = wakeGate.awaitFlags();

                // The flag is cleared before polling, so a notify that arrives during the drain
                // sets it again and causes another pass.
                if( 1 == mask )
                {
                    wakeGate.clearFlags( 1 );

                    while( true )
                    {
                        QueueTask task = taskQueue.pollTask();
                        if( null == task )
                            break;

                        task.execute();

                        // Counted only after execute returns, so waitForIdle returns only once the
                        // task body has finished.
                        taskQueue.onTaskDone();
                    }
                }
            }
            catch( InterruptedException error )
            {
                Log.e( "SA_THREAD_SYNC", "PSThreadTaskQueue run Interrupt Exception: " + error );
            }
        }
    }

    private final EventFlags wakeGate = new EventFlags( 1 );
    private TaskQueue taskQueue;
    private AtomicBoolean stopRequested = new AtomicBoolean();
}
