/*
 * Turns connection lifecycle calls into Android Handler messages and keeps a queue of SessionState
 * commands that another consumer drains through hasCommands and takeCommand. The message tag goes
 * in what: 256 carries a ConnectionEvent ordinal in arg1, and 512, 768, 1024, 1280 (Boolean in
 * obj) and 1536 (error code in arg1) come from onStart, onResolutionChanged, onPause,
 * onVisibilityChanged and onDisconnectedWithCode. attachHandler must run first, because it creates
 * the queue and the ConnectionWatcherTask that the other methods dereference. The watcher's loop
 * runs from connect to disconnect, and commands and display updates refresh its timestamp.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Handler;
import android.os.Message;

import ph.dorrorex.httpwww.dorrorex.ConnectionStateMachine.ConnectionEvent;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.HeaderType;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.RendererOption;

public class ConnectionManager {
    private Handler handler;

    private ConnectionWatcherTask watcher;
    private TaskLoopThread watcherThread;
    private CommandQueue commandQueue;

    /**
     * The message is built before the handler check. With no handler attached, it is dropped
     * silently.
     */
    private void sendMessage(int messageTag, int arg, Object obj) {
        Message msg = new Message();
        msg.what = messageTag;
        msg.arg1 = arg;
        msg.obj = obj;

        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void enqueueThreadCommand(RendererOption commandType) {
        SessionState command = new SessionState();
        command.setStateType(commandType);

        commandQueue.enqueue(command);
    }

    void onStart() {
        sendMessage(512, 0, null);
    }

    SessionState takeCommand() {
        return commandQueue.poll();
    }

    boolean hasCommands() {
        return !commandQueue.isEmpty();
    }

    /**
     * Each call replaces the queue, so commands or a sink attached before it are lost. attachSink
     * must therefore come after this call.
     */
    public void attachHandler(Handler handler) {
        this.handler = handler;

        commandQueue = new CommandQueue();
        watcherThread = new TaskLoopThread();

        watcher = new ConnectionWatcherTask(AppSettings.getInstance().getConnectionCheckInterval(),
                                        AppSettings.getInstance().getConnectionTimeout(),
                                        this);
    }

    void attachSink(EventFlags eventFlags, int flags) {
        commandQueue.attachSink(eventFlags, flags);
    }

    void onStop() {}

    void onConnected() {
        sendMessage(256,
                    ConnectionEvent.SA_FSTM_EVENT_SERVER_CONNECTED.ordinal(),
                    null);

        // Each connect creates a new loop thread but reuses the same watcher. The timestamp is
        // reset only after the loop has started.
        watcherThread = new TaskLoopThread();
        watcherThread.startLoop(watcher);

        watcher.setTimestamp(AndroidUtil.now());
    }

    void onDisconnected(boolean success) {
        // Pending commands are discarded, so the disconnect-clear command is the only one left for
        // the consumer. For example, onDisconnected(false) then posts 256 with the RECONNECT_OFF
        // ordinal.
        watcherThread.stopLoop();
        commandQueue.clear();
        enqueueThreadCommand(RendererOption.SA_THREAD_RENDERER_OPTION_DISCONNECT_CLEAR);

        ConnectionEvent disconnectEvent = success
                ? ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON
                : ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF;

        sendMessage(256, disconnectEvent.ordinal(), null);
    }

    void onDisconnectedWithCode(boolean success, int errorCode) {
        // This is posted before the disconnect event, so the handler receives the error code ahead
        // of it.
        sendMessage(1536,
                    errorCode,
                    null);

        onDisconnected(success);
    }

    void onVisibilityChanged(boolean isVisible) {
        sendMessage(1280,
                    0,
                    (Boolean) isVisible);
    }

    void onResolutionChanged(int resolutionChange) {
        sendMessage(768,
                    resolutionChange,
                    null);
    }

    void sendCommand(SessionState sessionState) {
        watcher.setTimestamp(AndroidUtil.now());
        commandQueue.enqueue(sessionState);
    }

    void onDisplayUpdate(PacketBuffer packetBuffer) {
        watcher.setTimestamp(AndroidUtil.now());

        // Packets other than visibility updates report the header type limit as their event value
        int eventValue = HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX.ordinal();
        // A visibility of 0 gives VISIBILITY_OFF. Any other value, such as 2, gives VISIBILITY_ON.
        if (HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY == packetBuffer.getHeaderType()) {
            ConnectionEvent visibilityEvent = (packetBuffer.getVisibility() == 0)
                    ? ConnectionEvent.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF
                    : ConnectionEvent.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON;

            eventValue = visibilityEvent.ordinal();
        }

        sendMessage(256,
                    eventValue,
                    null);
    }

    void requestRendererClear() {
        watcher.setTimestamp(AndroidUtil.now());
        enqueueThreadCommand(RendererOption.SA_THREAD_RENDERER_OPTION_CLEAR);
    }

    void onPause() {
        sendMessage(1024,
                    0,
                    null);
    }

}
