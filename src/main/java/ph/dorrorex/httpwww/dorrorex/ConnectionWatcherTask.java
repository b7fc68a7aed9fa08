/*
 * Watches a connection for silence: other code calls setTimestamp whenever it hears from the peer,
 * and each execute measures the time since then against timeoutDelta and then sleeps sleepMillis.
 * The timestamp is synchronized because it is written from other threads and read by the watcher
 * thread.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

public class ConnectionWatcherTask implements LoopTask {

    private long timestamp;
    private boolean stopped = false;
    private int sleepMillis;
    private int timeoutDelta;
    private ConnectionManager callback;
    private volatile Thread watcherThread;

    private synchronized long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean onEnter() {
        stopped = false;
        watcherThread = Thread.currentThread();
        setTimestamp(AndroidUtil.now());
        return true;
    }

    public synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void onExit() {
        setTimestamp(0);
    }

    @Override
    public void requestExit() {
        stopped = true;
        setTimestamp(0);
        Thread watcher = watcherThread;
        if (watcher != null)
            watcher.interrupt();
    }

    @Override
    public boolean execute() {
        Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Enter");
        // Checked before the elapsed time, since requestExit zeroes the timestamp and the delta
        // would otherwise look like a timeout.
        if (stopped)
            return false;

        // For example, with timeoutDelta 4000, an elapsed 2500 passes the halfway mark of 2000 and
        // calls onStart, while 4500 calls onDisconnected(true) and stops the watcher.
        int currDelta = (int) (AndroidUtil.now() - getTimestamp());
        Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() currDelta: " + currDelta);

        if (currDelta > timeoutDelta) {
            Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() currDelta > m_timeoutDelta!");
            callback.onDisconnected(true);
            return false;
        } else if (currDelta > (timeoutDelta / 2.0)) {
            callback.onStart();
        }
        
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Interrupted Sleep");
            if (stopped)
                return false;
        }
        Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Exit");

        return true;
    }

    public ConnectionWatcherTask(int sleepMillis, int timeoutDelta, ConnectionManager callback) {
        this.sleepMillis = sleepMillis;
        this.timeoutDelta = timeoutDelta;
        this.callback = callback;
    }
}
