/*
 * The loop sleeps on eventSignal until the frame source sets flag 2 or requestExit sets flag 1,
 * then takes queued SessionStates one at a time. A CLEAR state resets the MJPEG part counter. A
 * framebuffer state resizes the view and is decoded on a TaskQueue. Only when a whole frame has
 * been decoded does the task request a draw, send an ack and record the frame. frameCounter
 * persists across passes, so one four-part MJPEG frame can span several wakeups.
 */
package transport;

import android.util.Log;

import java.lang.ref.WeakReference;

import ph.dorrorex.httpwww.dorrorex.AppSettings;
import ph.dorrorex.httpwww.dorrorex.BitmapDecoder;
import ph.dorrorex.httpwww.dorrorex.LoopTask;
import ph.dorrorex.httpwww.dorrorex.DisplayGlView;
import ph.dorrorex.httpwww.dorrorex.EventFlags;
import ph.dorrorex.httpwww.dorrorex.H264VideoDecoder;
import ph.dorrorex.httpwww.dorrorex.PacketFactory;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants;
import ph.dorrorex.httpwww.dorrorex.SessionState;
import ph.dorrorex.httpwww.dorrorex.TaskQueue;

/**
 * Drains frame commands from the UsbConnectionManager and decodes them, as FrameBufferTask does for the
 * network session: H.264 through renderQueue, MJPEG across four slot decoders on mjpegQueue. Each
 * rendered frame is acked over the transport. onEnter sets up, execute runs one wait-and-drain
 * pass and requestExit asks the loop to end.
 */
public class RenderTask implements LoopTask
{
    private final H264VideoDecoder h264Task;
    /**
     * One decoder per MJPEG slot, matching the 4 given to mjpegQueue, so the parts of one frame
     * each use their own decoder.
     */
    private final BitmapDecoder[] mjpegSlots;
    private final TaskQueue mjpegQueue;
    /**
     * Built with 1 and only ever given the single H.264 decoder.
     */
    private final TaskQueue renderQueue;
    private final EventFlags eventSignal;
    /**
     * Held weakly, and every use checks for null before touching the view.
     */
    private final WeakReference<DisplayGlView> rendererRef;
    private final UsbConnectionManager frameSource;
    private final StreamTransport transport;

    private boolean stopped = false;
    /**
     * Counts MJPEG parts. frameCounter % 4 is the slot for the next part and is zero at a frame
     * boundary.
     */
    private int frameCounter = 0;

    public RenderTask( UsbConnectionManager frameSource, DisplayGlView displayView, StreamTransport transport )
    {
        eventSignal = new EventFlags( 3 );
        this.frameSource = frameSource;
        this.transport = transport;

        rendererRef = new WeakReference<>( displayView );
        renderQueue = new TaskQueue( 1 );
        // The USB link has no server OS report, so no stream rewriting is applied.
        h264Task = new H264VideoDecoder( displayView, null, frameSource,
                ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_UNKNOWN );
        mjpegQueue = new TaskQueue( 4 );

        mjpegSlots = new BitmapDecoder[4];
        for( int c = 0; c < mjpegSlots.length; ++c )
        {
            mjpegSlots[c] = new BitmapDecoder( displayView );
        }
    }

    private boolean handleFrame( SessionState state )
    {
        boolean packetResult = false;
        if( !state.getPacket().getHeaderType()
                .equals( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER ) )
        {
            // Non-framebuffer packets drop their buffer and produce no ack.
            state.setBuffer( null );
            return false;
        }

        DisplayGlView displayView = rendererRef.get();
        // If the view has been collected, the frame is dropped and no ack is sent.
        if( displayView == null )
        {
            return false;
        }

        ProtocolConstants.CompressionType compressionType = state.getPacket().getCompression();
        // Resized on every frame, so a resolution change in the header takes effect at once.
        displayView.resize( state.getPacket().getImageWidth(), state.getPacket().getImageHeight() );
        displayView.setCompressionType( compressionType );

        if( compressionType == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264 )
        {
            // The one decoder instance is reused; setPacket loads this state into it before it is
            // queued.
            h264Task.setPacket( state );
            renderQueue.enqueue( h264Task );
            // Waits for decoding to finish so the requested frame draws the decoded image.
            renderQueue.waitForIdle();
            displayView.requestFrame();
            packetResult = true;
        }
        else if( compressionType == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG )
        {
            // MJPEG frames arrive whole (part flag 0) or in four parts, each decoded in its own
            // slot; a four-part frame is rendered after its fourth part.
            int currentSlot = ( frameCounter % 4 );
            int partFlag = state.getPacket().getFragmentFlag();

            mjpegSlots[currentSlot].setPacket( state );
            mjpegQueue.enqueue( mjpegSlots[currentSlot] );
            if( partFlag == 0 )
            {
                // A whole frame uses the current slot without advancing the counter, so the next
                // frame reuses that slot.
                mjpegQueue.waitForIdle();
                displayView.requestFrame();
                packetResult = true;
            }
            else
            {
                // Example: parts arriving with the counter at 0, 1, 2 and 3 use slots 0 to 3.
                // After the fourth part the counter is 4, and 4 % 4 = 0 starts the next frame at
                // slot 0.
                frameCounter++;
                // Only the part in slot 3 completes a frame. Parts 0 to 2 return false and send no
                // ack.
                if( 3 == currentSlot )
                {
                    mjpegQueue.waitForIdle();
                    displayView.requestFrame();
                    packetResult = true;
                }
            }
        }
        // An unrecognised compression type also returns false, so it gets no ack.
        return packetResult;
    }

    private void sendAck()
    {
        // One flow-control ack per completed frame; the send result is ignored.
        transport.send( PacketFactory.buildFlowControlAckPacket().array() );
    }

    @Override
    public boolean onEnter()
    {
        DisplayGlView displayView = rendererRef.get();
        if( displayView != null )
        {
            // The view starts at the configured native size until the first frame header resizes
            // it.
            displayView.resize( AppSettings.getInstance().getNativeWidth(), AppSettings.getInstance().getNativeHeight() );
        }
        // Registers the signal with 2 as the flag the source sets when commands are queued.
        frameSource.attachSink( eventSignal, 2 );
        // Both queues are started here, before any execute can enqueue a decoder.
        mjpegQueue.start();
        renderQueue.start();
        return true;
    }

    @Override
    public void onExit()
    {
        Log.d( "SA_USB", "RenderTask stop Entry" );
        mjpegQueue.stop();
        renderQueue.stop();
        Log.d( "SA_USB", "RenderTask stop Exit" );
    }

    @Override
    public void requestExit()
    {
        // Signals exit: stopped is set, the decoder is told to exit and flag 1 wakes execute.
        stopped = true;
        h264Task.requestExit();

        eventSignal.setFlags( 1 );
    }

    @Override
    public boolean execute()
    {
        SessionState state;

        try
        {
            eventSignal.awaitFlags();
        }
        catch( InterruptedException e )
        {
            // An interrupt is only logged; the flag checks below still decide whether the loop
            // continues.
            Log.e( "SA_USB", "RenderTask execute awaitFlags Exception: " + e );
        }

        // Exit (flag 1) takes priority over pending commands (flag 2).
        if( eventSignal.isFlagSet( 1 ) )
        {
            return false;
        }

        if( eventSignal.isFlagSet( 2 ) )
        {
            eventSignal.clearFlags( 2 );
            // Drain pending commands until the queue is empty or the task is stopped.
            while( ( state = frameSource.takeCommand() ) != null && !stopped )
            {
                if( state.getStateType() == ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_CLEAR )
                {
                    // A clear in the middle of an MJPEG sequence sends one ack for the unfinished
                    // frame before the counter is reset.
                    if( ( frameCounter % 4 ) != 0 )
                    {
                        sendAck();
                    }
                    // Example: after two parts the counter is 2, and 2 % 4 != 0, so one ack is
                    // sent and the counter returns to 0.
                    frameCounter = 0;
                }
                else if( handleFrame( state ) )
                {
                    sendAck();
                    // recordFrame is called only for completed frames, so it stays in step with
                    // the acks.
                    frameSource.recordFrame();
                }
            }
        }

        return true;
    }
}
