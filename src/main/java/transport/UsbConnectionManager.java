/*
 * Connects the threads of one USB display session through two queues and a set of UI-thread
 * callbacks. The control task pushes frame commands with sendCommand or requestRendererClear, and
 * the render task pulls them with takeCommand once the EventFlags it registered through attachSink
 * are raised. Audio packets take the same route through queueAudio, takeAudio and attachAudioSink.
 * The closed flag and the audio sink are shared across threads, so close and attachAudioSink may
 * run in either order and flag 1 still ends up set. The remaining methods are called from worker
 * tasks and post their view changes to the UI thread.
 */
package transport;

import java.util.concurrent.atomic.AtomicBoolean;

import ph.dorrorex.httpwww.dorrorex.CommandQueue;
import ph.dorrorex.httpwww.dorrorex.EventFlags;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants;
import ph.dorrorex.httpwww.dorrorex.R;
import ph.dorrorex.httpwww.dorrorex.SAActivityDisplayUsb;
import ph.dorrorex.httpwww.dorrorex.SAFpsView;
import ph.dorrorex.httpwww.dorrorex.SessionState;
import ph.dorrorex.httpwww.dorrorex.VideoStream;

/**
 * Links the USB session's tasks: it carries frame commands from the control task to the render
 * task, and audio packets to the auxiliary task, and runs the activity's reactions on the UI
 * thread. The USB counterpart of ConnectionManager and DisplayMessageHandler.
 */
public class UsbConnectionManager implements VideoStream.DecoderErrorListener
{
    private final SAActivityDisplayUsb display;
    /**
     * Frame commands; takeCommand is the only reader.
     */
    private final CommandQueue commandQueue = new CommandQueue();
    private final CommandQueue audioQueue = new CommandQueue();
    /**
     * Set only by close; attachAudioSink reads it so that a sink attached after close still
     * receives flag 1.
     */
    private final AtomicBoolean closed = new AtomicBoolean( false );
    /**
     * Null until attachAudioSink runs; queueAudio treats null as "no consumer". It is volatile so
     * the control task sees a sink that another thread attached.
     */
    private volatile EventFlags audioSink;

    public UsbConnectionManager( SAActivityDisplayUsb display )
    {
        this.display = display;
    }

    // region Frame commands (control task -> render task)

    void sendCommand( SessionState sessionState )
    {
        commandQueue.enqueue( sessionState );
    }

    /**
     * The command carries only the clear option, so the render task handles it among the frame
     * commands that arrive through the same queue.
     */
    void requestRendererClear()
    {
        SessionState command = new SessionState();
        command.setStateType( ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_CLEAR );

        commandQueue.enqueue( command );
    }

    SessionState takeCommand()
    {
        return commandQueue.poll();
    }

    /**
     * The render task's EventFlags and the bit to raise on them go to the command queue; the audio
     * path does the same with bit 2.
     */
    void attachSink( EventFlags eventFlags, int flags )
    {
        commandQueue.attachSink( eventFlags, flags );
    }

    // endregion

    // region Audio packets (control task -> auxiliary task)

    void queueAudio( SessionState sessionState )
    {
        // Without an auxiliary task nothing drains the queue, so audio is dropped.
        if( audioSink != null )
        {
            audioQueue.enqueue( sessionState );
        }
    }

    SessionState takeAudio()
    {
        return audioQueue.poll();
    }

    /**
     * Flag 2 is set for each queued packet and flag 1 once the session is closed, also when it
     * closed before the sink was attached.
     */
    void attachAudioSink( EventFlags eventFlags )
    {
        audioSink = eventFlags;
        audioQueue.attachSink( eventFlags, 2 );

        // Covers a close that ran before this call: it found audioSink null and raised nothing, so
        // flag 1 is raised here instead.
        if( closed.get() )
        {
            eventFlags.setFlags( 1 );
        }
    }

    /**
     * Marks the session closed and releases the auxiliary task. Later calls do nothing.
     */
    void close()
    {
        // getAndSet returns the previous value, so only the first call goes on; every later call
        // returns here.
        if( closed.getAndSet( true ) )
        {
            return;
        }

        // Read once into a local, so the null check and setFlags act on the same sink even if
        // attachAudioSink runs meanwhile.
        EventFlags sink = audioSink;
        if( sink != null )
        {
            sink.setFlags( 1 );
        }
    }

    // endregion

    // region Activity reactions (UI thread)

    /**
     * Display on shows the touch layer (which also reports the orientation); display off shows
     * the status text.
     */
    void onDisplayUpdate( final boolean visible )
    {
        display.runOnUiThread( () ->
        {
            if( visible )
            {
                display.showTouchLayer();
            }
            else
            {
                display.showStatusText( display.getString( R.string.statusMessage ) );
            }
        } );
    }

    /**
     * The server sent its display settings; pause/play packets may be sent from now on.
     */
    void onStreamSettings()
    {
        display.runOnUiThread( display::markStreamStarted );
    }

    /**
     * A payload too large to allocate; the link is dropped after this.
     */
    void onPayloadTooLarge( final int size )
    {
        display.runOnUiThread( () -> display.showErrorToast( size ) );
    }

    void recordFrame()
    {
        // getFpsView may return null, and then the frame is not counted.
        display.runOnUiThread( () ->
        {
            SAFpsView fpsView = display.getFpsView();
            if( fpsView != null )
            {
                fpsView.recordFrame();
            }
        } );
    }

    /**
     * Reported by the H.264 decoder: true when the decoder could not start, false when decoding
     * failed.
     */
    @Override
    public void onDecoderError( final boolean initFailed )
    {
        display.runOnUiThread( () -> display.showErrorDialog( initFailed ) );
    }

    // endregion
}
