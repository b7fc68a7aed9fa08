/*
 * Each execute reads a 128-byte header and its payload into a fresh SessionState and routes it by
 * header type. Visibility, ping and settings events go to UsbConnectionManager callbacks.
 * FRAMEBUFFER and AUDIO states are handed on for the render and audio tasks, and DISCONNECT ends
 * the loop. exitRequested is written by requestExit and sendDisconnect on other threads. onExit
 * reads it to decide whether the session ended unexpectedly.
 */
package transport;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import ph.dorrorex.httpwww.dorrorex.LoopTask;
import ph.dorrorex.httpwww.dorrorex.DisplayReceiveTask;
import ph.dorrorex.httpwww.dorrorex.PacketBuffer;
import ph.dorrorex.httpwww.dorrorex.PacketFactory;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.HeaderType;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.PingOption;
import ph.dorrorex.httpwww.dorrorex.SAActivityDisplayUsb;
import ph.dorrorex.httpwww.dorrorex.SessionState;

/**
 * Runs the USB link's receive side: sends the monitor identification, then reads one packet per
 * loop and dispatches it. onEnter sets up, execute receives, requestExit ends the loop and onExit cleans
 * up; a link that ends without an exit request finishes the session.
 */
public class ControlTask implements LoopTask
{
    private final UsbConnectionManager callback;
    private final StreamTransport transport;
    private final SAActivityDisplayUsb display;
    /**
     * Atomic because requestExit and sendDisconnect run on threads other than the loop thread that
     * reads it in onExit.
     */
    private final AtomicBoolean exitRequested = new AtomicBoolean( false );

    public ControlTask( UsbConnectionManager callback, StreamTransport transport, SAActivityDisplayUsb display )
    {
        this.callback = callback;
        this.transport = transport;
        this.display = display;
    }

    private boolean readPacket( SessionState state )
    {
        // Every packet starts with a fixed 128-byte header. The payload length stored in that
        // header decides how much is read next.
        final int READ_BUFFER_SIZE = 128;
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        // A failed or short read means the link has ended, so the loop stops.
        if( !transport.receive( buffer ) )
            return false;
        state.getPacket().setBytes( buffer );

        if( !validateHeader( state.getPacket() ) )
        {
            Log.e( "SA_USB", "validatePacket failed!" );
            // The payload of a dropped packet is skipped to keep the stream in step, and the
            // zeroed header (IDENTIFICATION) is not dispatched.
            if( state.getPacket().getPayloadLength() > 0 && !transport.receive( new byte[state.getPacket().getPayloadLength()] ) )
                return false;
            state.getPacket().setBytes( new byte[READ_BUFFER_SIZE] );
            return true;
        }

        // With a zero payload length, nothing more is read and the state gets no new buffer.
        int countBytesFollowingHeader = state.getPacket().getPayloadLength();
        if( countBytesFollowingHeader > 0 )
        {
            try
            {
                // The length comes from the received header. If the allocation runs out of memory,
                // the error is caught, reported through onPayloadTooLarge, and the loop ends.
                byte[] buffer2 = new byte[countBytesFollowingHeader];

                if( transport.receive( buffer2 ) )
                {
                    state.setBuffer( buffer2 );
                }
                else
                {
                    return false;
                }
            }
            catch( OutOfMemoryError e )
            {
                Log.e( "SA_USB", "OutOfMemoryError trying to allocate countBytesFollowingHeader: " + countBytesFollowingHeader );
                callback.onPayloadTooLarge( countBytesFollowingHeader );
                return false;
            }
        }
        return true;
    }

    /**
     * The checks of DisplayReceiveTask. The one link also carries audio, so AUDIO packets may carry
     * data as FRAMEBUFFER packets do.
     */
    private boolean validateHeader( PacketBuffer header )
    {
        return header.getHeaderType().equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO ) ||
               DisplayReceiveTask.validateHeader( header );
    }

    /**
     * Sends the monitor identification first; a link that cannot take it ends at once.
     */
    @Override
    public boolean onEnter()
    {
        // Runs at maximum thread priority, since this single reader feeds every other task on the
        // link.
        Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
        return transport.send( PacketFactory.buildMonitorHeaderPacket( false ).array() );
    }

    ///Cleanup
    @Override
    public void onExit()
    {
        // After requestExit these are closed a second time; StreamTransport.close only logs any
        // error.
        transport.close();
        callback.close();
        // Without an exit request the link itself ended (read failure or server disconnect).
        if( !exitRequested.get() )
        {
            // true marks the end as unexpected, in contrast to the false that sendDisconnect
            // passes.
            display.runOnUiThread( () -> display.finishSession( true ) );
        }
    }

    @Override
    public void requestExit()
    {
        exitRequested.set( true );
        callback.close();
        // Closing the transport makes the blocked receive fail. readPacket then returns false,
        // execute returns false, and the loop goes on to onExit.
        transport.close(); //to force unblock transport.receive
    }

    ///Receive packets every loop()
    @Override
    public boolean execute()
    {
        // A new SessionState per packet, because FRAMEBUFFER and AUDIO states are passed to other
        // threads and must not be overwritten by the next read.
        SessionState state = new SessionState();

        if( !readPacket( state ) )
        {
            state.setBuffer( null );
            return false;
        }

        HeaderType headerType = state.getPacket().getHeaderType();

        if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY ) )
        {
            // Any nonzero visibility value counts as visible.
            callback.onDisplayUpdate( state.getPacket().getVisibility() != 0 );
        }
        else if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER ) )
        {
            callback.sendCommand( state );
        }
        else if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING ) )
        {
            // Every ping asks for a renderer clear. Only the ECHO_REQUEST option, compared by enum
            // ordinal, is answered with a ping packet.
            callback.requestRendererClear();
            if( state.getPacket().getPingOption() == PingOption.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REQUEST.ordinal() )
            {
                transport.send( PacketFactory.buildPingPacket().array() );
            }
        }
        else if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISPLAY_SETTINGS ) )
        {
            // Only the event is reported; the packet itself is not passed on.
            callback.onStreamSettings();
        }
        else if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO ) )
        {
            callback.queueAudio( state );
        }
        else if( headerType.equals( HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT ) )
        {
            // The server ends the session; stop() then finishes it with this reason.
            final int reason = state.getPacket().getDisconnectReason();
            // The reason is copied to a final local because the lambda runs later on the UI
            // thread.
            display.runOnUiThread( () -> display.setDisconnectReason( reason ) );
            // exitRequested stays false here, so onExit also calls finishSession(true).
            return false;
        }
        // Valid header types not listed above are read in full and then ignored.
        return true;
    }

    /**
     * Sends the client's disconnect packet, then finishes the session; the activity's flags
     * already chose the result code. Called off the UI thread.
     */
    public void sendDisconnect( int reason )
    {
        // Set first, so a link the server drops in answer is not reported as unexpected.
        exitRequested.set( true );
        // StreamTransport.send is synchronized, so this cannot interleave with the render task's
        // acks. Its result is ignored, and the session is finished either way.
        transport.send( PacketFactory.buildDisconnectPacket( reason ).array() );
        display.runOnUiThread( () -> display.finishSession( false ) );
    }
}
