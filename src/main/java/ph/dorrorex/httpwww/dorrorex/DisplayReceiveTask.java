/*
 * Reads display packets from a socket stream and dispatches them to the ConnectionManager. Each
 * execute reads a 128-byte header, validates it and reads any payload into the session state. It
 * then routes by header type: visibility to onDisplayUpdate, framebuffer to sendCommand, ping to
 * requestRendererClear with an echo reply queued on the session, display settings to onPause and
 * disconnect to onDisconnectedWithCode. Closing the stream unblocks a pending receive, and the
 * receiving flag decides whether onExit reports a disconnect.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.HeaderType;
import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.PingOption;

public class DisplayReceiveTask implements LoopTask {

    private SocketStream packetReader;
    /**
     * Set true only by requestExit and cleared in onEnter, so onExit reports a disconnect only
     * when the loop ended without an exit request.
     */
    private AtomicBoolean receiving = new AtomicBoolean(false);
    private ConnectionManager callback;
    /**
     * Passed to onDisconnected from onExit; true unless setActive changed it.
     */
    private boolean active = true;
    private AudioVideoConnection session;
    
    /**
     * Returns false only on a failed read or allocation; a rejected header still returns true so
     * the loop continues with the next packet.
     */
    private boolean readPacket(SessionState state) {
        final int READ_BUFFER_SIZE = 128;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        
        if (!packetReader.receive(buffer))
            return false;
        state.getPacket().setBytes(buffer);
        
        if (!validateHeader(state.getPacket())) {
            Log.e("SA_NETWORK_DISPLAY", "validatePacket failed!");
            // The payload of a dropped packet is skipped to keep the stream in step, and the zeroed
            // header (IDENTIFICATION) is not dispatched.
            if (state.getPacket().getPayloadLength() > 0 && !packetReader.receive(new byte[state.getPacket().getPayloadLength()]))
                return false;
            state.getPacket().setBytes(new byte[READ_BUFFER_SIZE]);
            return true;
        }

        // Only framebuffer headers can get here with a nonzero length, since validateHeader
        // rejects payloads on other types.
        int CountbyteDataFollowingHeader = state.getPacket().getPayloadLength();
        if (CountbyteDataFollowingHeader > 0) {
            try {
                byte[] buffer2 = new byte[CountbyteDataFollowingHeader];

                if (packetReader.receive(buffer2)) {
                    state.setBuffer(buffer2);
                } else {
                    return false;
                }
            } catch (OutOfMemoryError e) {
                Log.e("SA_NETWORK_DISPLAY", "OutOfMemoryError trying to allocate CountbyteDataFollowingHeader: " + CountbyteDataFollowingHeader);
                // The failed size is reported to onResolutionChanged before execute returns false.
                callback.onResolutionChanged(CountbyteDataFollowingHeader);
                return false;
            }
        }
        return true;
    }

    public static boolean validateHeader(PacketBuffer header) {
        HeaderType headerType = header.getHeaderType();
        if ((headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION) < 0) ||
                (headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) > 0) ||
                (headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) == 0))
        {
            Log.e("SA_NETWORK_DISPLAY", "Invalid header type! " + header.getHeaderTypeValue());
            return false;
        }

        // Only FRAMEBUFFER headers may announce a payload; any other type with a nonzero length is
        // rejected.
        if (header.getPayloadLength() > 0) {
            if (!headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER)) {
                Log.d("SA_NETWORK_DISPLAY", "Additional data is not allowed for Header type: " + headerType);
                return false;
            }
        }

        if (headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY)) {
            // Visibility must be exactly 0 or 1.
            if ((header.getVisibility() < 0) || (1 < header.getVisibility())) {
                Log.e("SA_NETWORK_DISPLAY", "Invalid Visibility parameters IsVisible:" + header.getVisibility());
                return false;
            }
        }
        else if (headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER)) {
            if (((header.getUpdateBottom() - header.getUpdateTop()) > header.getImageHeight()) &&
                ((header.getUpdateRight() - header.getUpdateLeft()) > header.getImageWidth()))
            {
                Log.e("SA_NETWORK_DISPLAY", "Invalid PartialUpdateRect!");
                return false;
            }

            // pitch must be positive
            if (header.getPitch() <= 0) {
                Log.e("SA_NETWORK_DISPLAY", "Invalid PitchInBytes!" + header.getPitch());
                return false;
            }

            // compression type must lie within the known range
            if ((ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_OFF.compareTo(header.getCompression()) > 0) ||
                (ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_MAX.compareTo(header.getCompression()) < 0))
            {
                Log.e("SA_NETWORK_DISPLAY", "Invalid Compression Type:" + header.getCompression());
                return false;
            }

            // For MJPEG and H264, quality must lie in 1..100, so 0 or 101 fail; the chroma
            // subsampling type must not be ordered before TJSAMP_444, and the fragment flag must
            // be 0 or 1.
            if (ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG.equals(header.getCompression()) ||
                ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264.equals(header.getCompression()))
            {
                if ((header.getQuality() <= 0) || (100 < header.getQuality()) ||
                    (ProtocolConstants.ChromaSubsampling.TJSAMP_444.compareTo(header.getChromaSubsamplingType()) > 0))
                {
                    Log.e("SA_NETWORK_DISPLAY", "Invalid Compression Info!");
                    return false;
                }

                if ((header.getFragmentFlag() < 0) || ( 1 < header.getFragmentFlag())) {
                    Log.e("SA_NETWORK_DISPLAY", "Invalid Fragment Info:" + header.getFragmentFlag());
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onEnter() {
        // The display reader runs at maximum thread priority, unlike the audio reader's normal
        // priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        receiving.set(false);
        return true;
    }

    SocketStream getPacketReader() {
        return packetReader;
    }

    ConnectionManager getCallback() {
        return callback;
    }

    ///Cleanup
    @Override
    public void onExit() {
        packetReader.close(); //to force unblock packetReader.receive
        if (!receiving.get())
            callback.onDisconnected(active);
    }

    @Override
    public void requestExit() {
        // Set before closing, so the receive failure that follows counts as a requested exit and
        // onExit skips onDisconnected.
        receiving.set(true);
        packetReader.close(); //to force unblock packetReader.receive
    }

    ///Receive packets every loop()
    @Override
    public boolean execute() {
        // A fresh SessionState per call, so a buffer from one packet never carries into the next.
        SessionState state = new SessionState();

        if (!readPacket(state)) {
            state.setBuffer(null);
            return false;
        }

        // Types that pass validation but match no branch below are read and ignored.
        HeaderType headerType = state.getPacket().getHeaderType();

        if (true == headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY)) {
            callback.onDisplayUpdate(state.getPacket());
        } else if (true == headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER)) {
            callback.sendCommand(state);
        } else if (true == headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING)) {
            callback.requestRendererClear();
            // Only an echo request gets a ping packet queued back on the session; other ping
            // options only clear the renderer.
            if (state.getPacket().getPingOption() == PingOption.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REQUEST.ordinal())
            {
                session.queuePacket(PacketFactory.buildPingPacket());
            }
        } else if (true == headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISPLAY_SETTINGS)) {
            callback.onPause();
        } else if (true == headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT)) {
            callback.onDisconnectedWithCode(false, state.getPacket().getDisconnectReason());
        }
        return true;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The returned task is given this task's own SocketStream, so the send and receive sides share
     * one stream object.
     */
    SendBufferTask createSendTask() {
        return new SendBufferTask(packetReader);
    }

    public DisplayReceiveTask(ConnectionManager callback, AudioVideoConnection session) {
        this.callback = callback;
        packetReader = new SocketStream();
        this.session = session;
    }
}
