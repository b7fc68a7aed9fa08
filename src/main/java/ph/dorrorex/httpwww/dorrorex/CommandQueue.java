/*
 * Keeps SessionState commands in a lock-free concurrent queue, where poll returns null when the
 * queue is empty. Once a sink is attached, every enqueue sets the sink's flags, so the sink is
 * raised whenever new work arrives.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandQueue {
    private ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
    private EventFlags sink;
    private int sinkFlags;

    public void clear() {
        queue.clear();
    }

    /**
     * A null argument is ignored and any earlier sink stays in place. Otherwise the flags are set
     * at once, which also signals commands queued before the attach.
     */
    public void attachSink(EventFlags eventFlags, int flags) {
        if (eventFlags == null) {
            return;
        }

        sink = eventFlags;
        sinkFlags = flags;
        eventFlags.setFlags(flags);
    }

    public void enqueue(SessionState sessionState) {
        queue.add(sessionState);
        if (sink != null) {
            sink.setFlags(sinkFlags);
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public SessionState poll() {
        return (SessionState) queue.poll();
    }

}
