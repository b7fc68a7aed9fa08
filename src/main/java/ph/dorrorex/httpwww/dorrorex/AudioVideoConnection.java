package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Video and audio each get their own TaskQueue, built with 1. Frame traffic goes through
 * displayChannel, and audio and control through audioChannel.
 */
public class AudioVideoConnection {
    private final TaskQueue frameQueue;
    private final TaskQueue audioQueue;
    private final AudioReceiveTask audioChannel;
    private final DisplayReceiveTask displayChannel;
    private final ClientIdentity identity;
    private final ProtocolConstants.ServerOsType serverOsType;
    private TaskLoopThread displayReceiver;
    private TaskLoopThread audioReceiver;
    private boolean audioEnabled = false;
    private boolean disconnecting;
    private boolean connected = false;
    private final Activity activity;

    /**
     * Starts the audio queue only if it is not running yet. If starting fails, the callback's
     * onStart (failure toast) is called and no handshake is queued.
     */
    void startAudioConnection(String host) {
        Log.d("SA_NETWORK_CONNECTION", "AudioConnect enter");

        if (!audioQueue.isRunning()) {
            if (!audioQueue.start()) {
                Log.e("SA_NETWORK_CONNECTION", "AudioConnect m_TaskQueueNetAudioTransmitter.Start failed!\n");
                audioChannel.getCallback().onStart();
                return;
            }
        }

        HandshakeTask task = new HandshakeTask(host, false, audioChannel, identity);
        audioQueue.enqueue(task);
    }

    /**
     * Marks a user-requested disconnect, so the next disconnect(true) does not re-arm reconnect.
     * The reason itself goes out with sendDisconnectPacket.
     */
    void setDisconnectReason(int reason) {
        disconnecting = true;
    }

    /**
     * True from a successful startDisplayReceiver (receive loop started, identification queued) until
     * disconnect.
     */
    boolean isConnected() {
        return connected;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean state) {
        audioEnabled = state;
    }

    /**
     * Each call replaces audioReceiver with a new thread. On failure, onStart is called on the
     * callback before returning false.
     */
    boolean startAudioReceiver() {
        Log.d("SA_NETWORK_CONNECTION", "AudioStart enter");
        audioReceiver = new TaskLoopThread();
        if (!audioReceiver.startLoop(audioChannel)) {
            audioChannel.getCallback().onStart();
            Log.e("SA_NETWORK_CONNECTION", "SANetClient::Start m_ThreadTaskLoopNetReceiver.Start failed!\n");
            return false;
        }

        return true;
    }

    void startFrameConnection(String hostIp) {
        // If the frame queue fails to start, onDisconnected(false) is reported and no connect task
        // is queued.
        if (!frameQueue.start()) {
            displayChannel.getCallback().onDisconnected(false);
            return;
        }

        ConnectTask task = new ConnectTask(hostIp, displayChannel, identity);
        frameQueue.enqueue(task);
    }

    void disconnect(boolean retry) {
        Log.d("SA_NETWORK_CONNECTION", "Disconnect enter");
        connected = false;

        // Active stays true only when retry is requested and no disconnect is already in progress.
        // The disconnecting flag is then cleared.
        if (disconnecting || !retry)
            displayChannel.setActive(false);
        else
            displayChannel.setActive(true);

        if (disconnecting)
            disconnecting = false;

        // When displayReceiver has no loop yet, displayChannel.requestExit() runs instead of stopLoop.
        if (displayReceiver.getLoop() == null)
            displayChannel.requestExit();
        else
            displayReceiver.stopLoop();

        // The frame queue is stopped on every path.
        frameQueue.stop();
    }

    String getConnectionName() {
        return displayChannel.getPacketReader().getHost();
    }

    public ProtocolConstants.ServerOsType getServerOsType() {
        return serverOsType;
    }

    /**
     * Replaces displayReceiver, starts the display receive loop and queues the monitor identification packet.
     * Any failure reports onDisconnected(reconnect) and returns false.
     */
    boolean startDisplayReceiver(boolean reconnect) {
        displayReceiver = new TaskLoopThread();
        if (displayReceiver.startLoop(displayChannel)) {
            ByteBuffer packet = PacketFactory.buildMonitorIdentificationPacket(false, activity);
            if (packet != null && queuePacket(packet)) {
                this.connected = true;
                return true;
            }
        }

        displayChannel.getCallback().onDisconnected(reconnect);
        return false;
    }

    boolean queuePacket(ByteBuffer payload) {
        SendBufferTask sendTask = displayChannel.createSendTask();
        // Without a task from createSendTask, the payload is dropped and false tells the
        // caller.
        if (sendTask == null)
            return false;

        sendTask.setPendingBuffer(payload);
        frameQueue.enqueue(sendTask);
        return true;
    }

    void sendDisconnectPacket(int reason) {
        SendBufferTask sendTask = displayChannel.createSendTask();
        if (sendTask == null)
            return;

        ByteBuffer data = PacketFactory.buildDisconnectPacket(reason);
        sendTask.setPendingBuffer(data);
        frameQueue.enqueueTask(sendTask, true);
    }

    /**
     * The disconnect reason goes out through the audio queue, not the frame queue.
     */
    void transmitDisconnectAudio(int reason) {
        Log.d("SA_NETWORK_CONNECTION", "TransmitDisconnectAudio enter");
        SendCommandTask task = new SendCommandTask(audioChannel, reason);
        audioQueue.enqueue(task);
    }

    public void destroy() {
        Log.d("SA_NETWORK_CONNECTION", "Destroy enter");
        // Only the audio queue is stopped here; the frame queue is stopped in disconnect.
        if (audioQueue != null)
            audioQueue.stop();
    }

    public AudioVideoConnection(ConnectionManager connManager, ClientIdentity identity, ProtocolConstants.ServerOsType serverOsType, Activity activity) {
        super();
        // Created here so that disconnect can call getLoop even before startDisplayReceiver has run.
        displayReceiver = new TaskLoopThread();
        displayChannel = new DisplayReceiveTask(connManager, this);
        audioChannel = new AudioReceiveTask(connManager,  this);
        frameQueue = new TaskQueue(1);
        audioQueue = new TaskQueue(1);
        this.identity = identity;
        this.serverOsType = serverOsType;
        this.activity = activity;
    }
}
