/*
 * Tracks how long a session has been connected and keeps a dash-separated history of state and
 * event ordinals, and it owns the loop thread that runs a frame buffer processor. startTimer and
 * takeElapsedSeconds bracket the timing. addCodes appends one code to each history, and the
 * getters read the histories back. startFrameBufferProcessor and stopTasks start and end the
 * processor loop, which is created once in the constructor.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

public class FrameStatsTracker {
    private long startTimeMillis = 0;
    private String stateCodes = "";
    private String eventCodes = "";
    private FrameBufferTask frameProcessor;
    private TaskLoopThread processorTask = new TaskLoopThread();

    /**
     * Returns 0 if the timer was never started, and 1 for any time under a second, so a started
     * session reports at least 1. Otherwise it returns whole seconds, so 2500 ms gives 2. When
     * reset is true, the timer is cleared and the next startTimer begins again.
     */
    public long takeElapsedSeconds(boolean reset) {
        long result;

        if (0 == startTimeMillis)
            return 0;
        else if (System.currentTimeMillis() - startTimeMillis < 1000)
            result = 1;
        else if (startTimeMillis != 0)
            result = (System.currentTimeMillis() - startTimeMillis) / 1000;
        else
            result = 0;

        if (true == reset)
            startTimeMillis = 0;

        return result;
    }

    public void startTimer() {
        // Repeated calls keep the first start time until takeElapsedSeconds(true) clears it.
        if (0 == startTimeMillis)
            startTimeMillis = System.currentTimeMillis();
    }

    public String getEventCodes() {
        // At least one addCodes call must come first; an empty string makes charAt(-1) throw.
        if (eventCodes.charAt(eventCodes.length() - 1) == '-')
            return eventCodes.substring(0, eventCodes.length() - 1);

        return eventCodes;
    }

    public void addCodes(ConnectionStateMachine.ConnectionState state, ConnectionStateMachine.ConnectionEvent event) {
        // Ordinals 0 and 3 build "0-3-", which the getters trim to "0-3".
        stateCodes += state.ordinal() + "-";
        eventCodes += event.ordinal() + "-";
    }

    public String getStateCodes() {
        if (stateCodes.charAt(stateCodes.length() - 1) == '-')
            return stateCodes.substring(0, stateCodes.length() - 1);

        return stateCodes;
    }

    public void startFrameBufferProcessor() {
        // The processor is reset before each loop start; a failed start is only logged.
        frameProcessor.reset();
        if (!processorTask.startLoop(frameProcessor))
            Log.d("SA_THREAD_SYNC", "SAMvcModel m_ThreadTaskLoopedFrameBufferProcessor.Start() false!");
    }

    public void setDiscardPending(boolean discard) {
        frameProcessor.setDiscardPending(discard);
    }

    public void stopTasks() {
        processorTask.stopLoop();
        // join waits for the loop thread to end after it is asked to stop.
        processorTask.join();
    }

    public FrameStatsTracker(ConnectionManager netManager, AudioVideoConnection connection, DisplayGlView view) {
        frameProcessor = new FrameBufferTask(netManager, connection, view);
    }
}
