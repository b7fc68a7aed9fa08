/*
 * Receives audio packets from a socket stream and plays their payloads through an AudioRenderer.
 * Each execute call reads one fixed 128-byte header and checks that it is an audio header. It then
 * reads the payload whose length the header gives and hands it to the renderer. Headers of any
 * other type have their payload read and thrown away. The renderer exists only between onEnter and
 * onExit, and closing the stream in requestExit or onExit unblocks a pending receive so the task
 * can end.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.HeaderType;

class AudioReceiveTask implements LoopTask {

    private final SocketStream packetReader;
    private AudioRenderer audioPlayer;
    private final ConnectionManager callback;
    private final AudioVideoConnection session;
    
    private boolean readPacket(SessionState state) {
        // Every packet starts with a header of exactly 128 bytes; its payload, if any, follows and
        // is read separately.
        final int READ_BUFFER_SIZE = 128;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        if (!packetReader.receive(buffer))
            return false;
        state.getPacket().setBytes(buffer);

        if (!validateHeader(state.getPacket())) {
            Log.e("SA_AUDIO", "validate Packet failed!");
            // The payload of a dropped packet is skipped to keep the stream in step.
            if (state.getPacket().getPayloadLength() > 0 && !packetReader.receive(new byte[state.getPacket().getPayloadLength()]))
                return false;
            return true;
        }

        // The payload size comes from the header: a header giving 512 yields one 512-byte read
        // into a new array that becomes the state buffer.
        int count = state.getPacket().getPayloadLength();
        if (count > 0) {
            try {
                byte[] buffer2 = new byte[count];
                if (packetReader.receive(buffer2)) {
                    state.setBuffer(buffer2);
                } else {
                    return false;
                }
            } catch (OutOfMemoryError e) {
                // A payload length too large to allocate makes execute return false rather than
                // trying to step over the payload.
                Log.e("SA_AUDIO", "OutOfMemoryError trying to allocate audio data of size: " + count);
                return false;
            }
        }
        return true;
    }

    private boolean validateHeader(PacketBuffer header) {
        HeaderType headerType = header.getHeaderType();

        // Types ordered before IDENTIFICATION, or at or past MAX, are rejected before the audio
        // check.
        if ((headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION) < 0)
                || (headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) > 0)
                || (headerType.compareTo(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) == 0)) {
            Log.e("SA_AUDIO", "Invalid header type! " + header.getHeaderTypeValue());
            return false;
        }

        // only audio headers are accepted
        return headerType.equals(HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO);
    }

    @Override
    public boolean onEnter() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        // audioPlayer is assigned only here, so onEnter must run before execute or onExit use it.
        audioPlayer = new AudioRenderer();
        audioPlayer.initialize();
        audioPlayer.play();
        return true;
    }

    public AudioVideoConnection getSession() {
        return session;
    }

    public SocketStream getPacketReader() {
        return packetReader;
    }

    @Override
    public void onExit() {
        audioPlayer.stop();
        audioPlayer.release();
        packetReader.close(); //to force unblock packetReader.receive
        callback.onStop();
    }

    @Override
    public void requestExit() {
        packetReader.close(); //to force unblock packetReader.receive
    }

    @Override
    public boolean execute() {
        SessionState state = new SessionState();
        if (!readPacket(state)) {
            state.setBuffer(null);
            return false;
        }
        // The buffer stays null for a header with no payload or a dropped packet, and then nothing
        // is rendered.
        if (state.getBuffer() != null)
            audioPlayer.render(state.getBuffer(), state.getBuffer().length);
        return true;
    }

    public ConnectionManager getCallback() {
        return callback;
    }

    public AudioReceiveTask(ConnectionManager callback, AudioVideoConnection session) {
        this.callback = callback;
        this.packetReader = new SocketStream();
        this.session = session;
    }
}
