package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Video and audio each get their own TaskQueue, built with 1. Frame traffic goes through
 * connection, and audio and control through controlChannel.
 */
public class AudioVideoConnection {
    private final TaskQueue frameQueue;
    private final TaskQueue audioQueue;
    private final AudioReceiveTask controlChannel;
    private final DisplayReceiveTask connection;
    private final ClientIdentity settings;
    private final ProtocolConstants.ServerOsType serverOsType;
    private TaskLoopThread frameTask;
    private TaskLoopThread audioStarter;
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
                controlChannel.getCallback().onStart();
                return;
            }
        }

        HandshakeTask task = new HandshakeTask(host, false, controlChannel, settings);
        audioQueue.enqueue(task);
    }

    /**
     * Marks a user-requested disconnect, so the next disconnect(true) does not re-arm reconnect.
     * The reason itself goes out with sendAudioCommand.
     */
    void setDisconnectReason(int reason) {
        disconnecting = true;
    }

    /**
     * True from a successful sendAudioBuffer (receive loop started, identification queued) until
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
     * Each call replaces audioStarter with a new thread. On failure, onStart is called on the
     * callback before returning false.
     */
    boolean startAudioReceiver() {
        Log.d("SA_NETWORK_CONNECTION", "AudioStart enter");
        audioStarter = new TaskLoopThread();
        if (!audioStarter.startLoop(controlChannel)) {
            controlChannel.getCallback().onStart();
            Log.e("SA_NETWORK_CONNECTION", "SANetClient::Start m_ThreadTaskLoopNetReceiver.Start failed!\n");
            return false;
        }

        return true;
    }

    void startFrameConnection(String hostIp) {
        // If the frame queue fails to start, onDisconnected(false) is reported and no connect task
        // is queued.
        if (!frameQueue.start()) {
            connection.getCallback().onDisconnected(false);
            return;
        }

        ConnectTask task = new ConnectTask(hostIp, connection, settings);
        frameQueue.enqueue(task);
    }

    void disconnect(boolean retry) {
        Log.d("SA_NETWORK_CONNECTION", "Disconnect enter");
        connected = false;

        // Active stays true only when retry is requested and no disconnect is already in progress.
        // The disconnecting flag is then cleared.
        if (disconnecting || !retry)
            connection.setActive(false);
        else
            connection.setActive(true);

        if (disconnecting)
            disconnecting = false;

        // When frameTask has no loop yet, connection.start() runs instead of stopLoop.
        if (frameTask.getLoop() == null)
            connection.start();
        else
            frameTask.stopLoop();

        // The frame queue is stopped on every path.
        frameQueue.stop();
    }

    String getConnectionName() {
        return connection.getPacketReader().getHost();
    }

    public ProtocolConstants.ServerOsType getServerOsType() {
        return serverOsType;
    }

    /**
     * Replaces frameTask, starts the connection loop and queues the monitor identification packet.
     * Any failure reports onDisconnected(connected) and returns false.
     */
    boolean sendAudioBuffer(boolean connected) {
        frameTask = new TaskLoopThread();
        if (frameTask.startLoop(connection)) {
            ByteBuffer packet = PacketFactory.buildMonitorIdentificationPacket(false, activity);
            if (packet != null && queueAudioBuffer(packet)) {
                this.connected = true;
                return true;
            }
        }

        connection.getCallback().onDisconnected(connected);
        return false;
    }

    boolean queueAudioBuffer(ByteBuffer payload) {
        SendBufferTask displayInfo = connection.createDisplayInfo();
        // Without a task from createDisplayInfo, the payload is dropped and false tells the
        // caller.
        if (displayInfo == null)
            return false;

        displayInfo.setPendingBuffer(payload);
        frameQueue.enqueue(displayInfo);
        return true;
    }

    void sendAudioCommand(int reason) {
        SendBufferTask displayInfo = connection.createDisplayInfo();
        if (displayInfo == null)
            return;

        ByteBuffer data = PacketFactory.buildDisconnectPacket(reason);
        displayInfo.setPendingBuffer(data);
        frameQueue.enqueueTask(displayInfo, true);
    }

    /**
     * The disconnect reason goes out through the audio queue, not the frame queue.
     */
    void transmitDisconnectAudio(int reason) {
        Log.d("SA_NETWORK_CONNECTION", "TransmitDisconnectAudio enter");
        SendCommandTask task = new SendCommandTask(controlChannel, reason);
        audioQueue.enqueue(task);
    }

    public void destroy() {
        Log.d("SA_NETWORK_CONNECTION", "Destroy enter");
        // Only the audio queue is stopped here; the frame queue is stopped in disconnect.
        if (audioQueue != null)
            audioQueue.stop();
    }

    public AudioVideoConnection(ConnectionManager connManager, ClientIdentity settings, ProtocolConstants.ServerOsType serverOsType, Activity activity) {
        super();
        // Created here so that disconnect can call getLoop even before sendAudioBuffer has run.
        frameTask = new TaskLoopThread();
        connection = new DisplayReceiveTask(connManager, this);
        controlChannel = new AudioReceiveTask(connManager,  this);
        frameQueue = new TaskQueue(1);
        audioQueue = new TaskQueue(1);
        this.settings = settings;
        this.serverOsType = serverOsType;
        this.activity = activity;
    }
}
