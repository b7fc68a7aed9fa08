/*
 * Spreads queued tasks over a fixed pool of worker threads and counts pending tasks so callers can
 * wait until the queue drains. start creates and launches the workers. enqueue counts a task, adds
 * it to a shared concurrent queue and wakes every worker. Workers poll tasks and report each
 * finished task through onTaskDone. The idle gate's flag is set when the pending count reaches
 * zero. stop marks the queue as stopping, waits for that flag, then stops and joins each worker.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue
{
    boolean isRunning()
    {
        return running.get();
    }

    void onTaskDone()
    {
        // For example, two enqueues raise the count to 2; the first finished task leaves 1, and
        // the second reaches 0 and sets the idle flag.
        if( 0 >= pendingCount.decrementAndGet() )
            idleGate.setFlags( 1 );
    }

    public boolean start()
    {
        this.workers = new TaskQueueThread[this.workerCount];

        for( int index = 0; index < this.workerCount; ++index )
        {
            this.workers[index] = new TaskQueueThread();
        }

        // The queue starts out idle. An enqueue clears the flag, and it is set again when the last
        // pending task finishes or an enqueue is refused while stopping.
        idleGate.setFlags( 1 );

        boolean ok = true;

        for( TaskQueueThread worker : this.workers )
        {
            if( !worker.startWithQueue( this ) )
            {
                ok = false;
                break;
            }
        }
        // If any worker fails to start, every worker, including those never started, is asked to
        // stop and is joined, and the queue reports that it is not running.
        if( !ok )
        {
            for( TaskQueueThread worker : this.workers )
            {
                worker.requestStop();
                worker.join();
            }
        }

        stopping.set( false );
        running.set( ok );

        return ok;
    }

    public void stop()
    {
        // Repeated calls return at once, and so does a call made before start, because workers is
        // still null.
        if( stopping.get() )
            return;

        if( null == workers )
            return;

        stopping.set( true );

        waitForIdle();

        for( TaskQueueThread worker : this.workers )
        {
            worker.requestStop();
            worker.join();
        }

        running.set( false );
    }

    QueueTask pollTask()
    {
        return (QueueTask) tasks.poll();
    }

    public void enqueue( QueueTask task )
    {
        enqueueTask( task, false );
    }

    void enqueueTask( QueueTask task, boolean clear )
    {
        pendingCount.incrementAndGet();

        // While stopping, the task is refused: the increment is undone, and if nothing else is
        // pending the idle flag is set again so waitForIdle does not block.
        if( stopping.get() )
        {
            if( 0 >= pendingCount.decrementAndGet() )
                idleGate.setFlags( 1 );
        }
        else
        {
            idleGate.clearFlags( 1 );

            if( clear )
            {
                // Dropped tasks never run, so each leaves the pending count here.
                while( null != tasks.poll() )
                    pendingCount.decrementAndGet();
            }

            tasks.add( task );

            // Every worker is woken; whichever polls first takes the task, and the rest find the
            // queue empty.
            for( TaskQueueThread worker : workers )
            {
                worker.notifyTask();
            }
        }
    }

    public void waitForIdle()
    {
        // Once the queue is stopping and already idle, this returns without waiting.
        if( stopping.get() && idleGate.isFlagSet( 1 ) )
            return;

        try
        {
            idleGate.awaitFlags();
        }
        catch( InterruptedException error )
        {
            Log.e( "SA_THREAD_SYNC", "PSTaskQueue WaitForIdle Exception: " + error );
        }
    }

    public
    TaskQueue( int workerCount )
    {
        this.workerCount = workerCount;
    }

    private int workerCount;
    private ConcurrentLinkedQueue tasks = new ConcurrentLinkedQueue();
    private AtomicInteger pendingCount = new AtomicInteger();
    private AtomicBoolean running = new AtomicBoolean( false );
    private AtomicBoolean stopping = new AtomicBoolean();
    private final EventFlags idleGate = new EventFlags( 1 );
    private TaskQueueThread[] workers;

}
