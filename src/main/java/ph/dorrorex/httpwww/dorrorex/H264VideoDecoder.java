/*
 * Feeds H.264 packets to a MediaCodec that renders onto the host view's proxy decoder surface,
 * decoding one packet per execute call after setPacket has supplied it. execute rewrites the
 * buffer for macOS servers, extracts SPS/PPS, restarts the codec when they change, queues the
 * located frame slice and then waits for a single output buffer to render. The view's onStart and
 * onStop callbacks publish or clear the surface. The signal flags let startDecoder block until a
 * surface arrives or requestExit wakes it. Errors reach the listeners at most once per codec
 * instance, because releaseDecoder re-arms the error callback.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes one H.264 packet per execute call into the host's proxy decoder surface, restarting the
 * codec whenever the size or the SPS/PPS pair changes.
 */
public class H264VideoDecoder implements QueueTask, DisplayCallback {
    /**
     * Set by onStart and requestExit and awaited in startDecoder, which connects the view
     * callbacks to the decoding path.
     */
    private final EventFlags signalQueue = new EventFlags(3);
    private MediaCodec codec;
    private final WeakReference hostRef;
    private final ConnectionManager listener;
    private SessionState currentPacket = null;
    /**
     * True only between a successful codec.start and the next release; while it is false, execute
     * starts a new codec.
     */
    private final AtomicBoolean decoderStarted = new AtomicBoolean(false);
    /**
     * Suppresses repeated notifyError callbacks until releaseDecoder clears it.
     */
    private final AtomicBoolean callbackSent = new AtomicBoolean(false);
    /**
     * Never reset in this class, so once requestExit has run, every later execute returns false.
     */
    private final AtomicBoolean exitRequested = new AtomicBoolean(false);
    private  Surface surface =null;
    private int width =  0;
    private int height = 0;
    /**
     * Wall-clock time in microseconds (milliseconds × 1000), used to advance presentationTime by
     * the real gap between queued packets.
     */
    private long lastSampleTime = System.currentTimeMillis() * 1000;
    private long presentationTime = 0;
    /**
     * True after each start, which selects the bounded wait for the first output frame.
     */
    private boolean firstFrame = true;
    /**
     * Parameter sets the current codec was configured with; a different pair forces a restart.
     */
    private byte[] spsBytes = null;
    private byte[] ppsBytes = null;
    private final VideoStream.DecoderErrorListener frameCallback;
    private final ProtocolConstants.ServerOsType osType;


    /**
     * Registers this object as the host's display callback so that onStart and onStop arrive here;
     * the host must be non-null at construction.
     */
    public H264VideoDecoder(DisplayGlView host, ConnectionManager listener, VideoStream.DecoderErrorListener frameCallback, ProtocolConstants.ServerOsType osType) {
        this.hostRef = new WeakReference(host);
        ((DisplayGlView) this.hostRef.get()).setListener(this);
        this.listener = listener;
        this.frameCallback = frameCallback;
        this.osType = osType;
    }

    /**
     * The same resetConnection value goes to both listeners, and the sent flag is set only after
     * both calls.
     */
    private void notifyError(boolean resetConnection) {
        if(this.callbackSent.get()) return;

        VideoStream.DecoderErrorListener frameCallback = this.frameCallback;
        if (frameCallback != null) {
            frameCallback.onDecoderError(resetConnection);
        }

        ConnectionManager listener = this.listener;
        if (listener != null) {
            listener.onVisibilityChanged(resetConnection);
        }

        this.callbackSent.set(true);
    }

    /**
     * Returns false on an interrupt, an exit request, a missing surface or missing SPS/PPS, or a
     * codec failure; only the codec creation, configuration and start failures notify the
     * listeners.
     */
    private boolean startDecoder() {
        // A codec left from an earlier start, running or not, is released first so two codecs
        // never hold the output surface at once.
        if(this.codec != null) {
            this.releaseDecoder();
        }

        try {
            // Waits for onStart (flag 2) or requestExit (flag 1) only while no surface exists; a
            // restart after an SPS/PPS or size change finds the surface already there.
            if(this.surface == null)
                this.signalQueue.awaitFlags();
        } catch (InterruptedException e) {
            return false;
        }

        // flag 1 signals an exit request, flag 2 a surface change
        if(this.signalQueue.isFlagSet(1)) {
            this.signalQueue.clearFlags(1);
            return false;
        }

        // Clearing the surface flag means a later wait, made while no surface exists, blocks until
        // a fresh onStart.
        this.signalQueue.clearFlags(2);
        firstFrame = true;
        if(this.surface == null) {
            Log.e("SA_RENDERING", "Surface is not ready for H264 decoding");
            return false;
        }

        MediaFormat format = MediaFormat.createVideoFormat( MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);

        byte[] sps = spsBytes;
        byte[] pps = ppsBytes;
        if(sps == null || pps == null) {
            Log.e("SA_RENDERING", "SPS/PPS is not available for H264 decoding");
            return false;
        }
        // csd-0 and csd-1 are the codec-specific-data keys from which MediaCodec reads the AVC SPS
        // and PPS.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            // Low latency is requested only on Android 11 and later, and only when this codec
            // reports the feature.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MediaCodecInfo.CodecCapabilities cap = this.codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if(cap.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                    format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency, true);
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                }
            }


            // Adds AndroidUtil's extra low-latency format setting when it recognises the codec
            // name.
            if(AndroidUtil.isHisiDecoder(this.codec.getCodecInfo().getName())) {
                AndroidUtil.enableHisiLowLatency(format);
            }
            // Re-reads the surface from the host instead of using the surface field.
            codec.configure(format,
                    ((DisplayGlView) this.hostRef.get()).getProxySurfaceDecoder().getSurface(),
                    null, 0);
            codec.start();

            // Set after start, so execute restarts any codec that failed before this point.
            decoderStarted.set(true);
            Log.i("SA_RENDERING", "Media Codec Started: "+format);
        } catch (IOException e) {
            Log.e("SA_RENDERING", "Failed to start decoder - " + e.getMessage());
            this.notifyError(true);
            return false;
        } catch (IllegalStateException e) {
            Log.e("SA_RENDERING", "Decoder is in an illegal state - " + e.getMessage());
            this.notifyError(true);
            return false;
        } catch (IllegalArgumentException e) {
            Log.e("SA_RENDERING", "Invalid arguments for decoder - " + e.getMessage());
            this.notifyError(true);
            return false;
        }
        return true;
    }

    /**
     * The surface is stored before flag 2 is raised, so a startDecoder woken by the flag finds it
     * set.
     */
    @Override
    public void onStart() {
       this.surface = ((DisplayGlView) this.hostRef.get()).getProxySurfaceDecoder().getSurface();
       this.signalQueue.setFlags(2);
    }

    /**
     * With the surface cleared, the next startDecoder blocks again until onStart provides a new
     * one.
     */
    @Override
    public void onStop() {
       this.surface = null;
       this.releaseDecoder();
    }

    public void requestExit() {
        // The exit flag is set before waking and releasing, so execute and the output loop return
        // false instead of decoding again.
        this.exitRequested.set(true);
        this.signalQueue.setFlags(1);
        this.releaseDecoder();
    }

    @Override
    public boolean execute() {
        // A packet whose buffer is missing cannot be decoded, which also covers a packet cleared
        // by a later setPacket.
        if(currentPacket == null || currentPacket.getBuffer() == null) {
            Log.e("SA_RENDERING", "m_CurrentPacket == null !");
            return false;
        }

        if(this.exitRequested.get()) {
            Log.d("SA_RENDERING", "Ignoring OnExecute request due to exit request");
            return false;
        }

        byte[] buffer = currentPacket.getBuffer();

        if(osType == ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_MACOS) {
            // For macOS servers the stream is rewritten before any parsing, so the SPS/PPS and the
            // slice come from the rewritten bytes.
            buffer = RbspRewriter.rewriteStream(buffer);
        }

        NalUnitParser.ParameterSets paramSets = NalUnitParser.extractParameterSets(buffer);

        // A restart happens only when both sets are present and differ from the stored pair;
        // packets without SPS/PPS reuse the running codec. On the first keyframe the stored pair
        // is null, so the new pair is recorded and the release does nothing because no codec
        // exists yet.
        if (paramSets.sps != null && paramSets.pps != null && !(java.util.Arrays.equals(spsBytes, paramSets.sps) && java.util.Arrays.equals(ppsBytes, paramSets.pps))) {
            spsBytes = paramSets.sps;
            ppsBytes = paramSets.pps;
            this.releaseDecoder();
        }

        // This covers first use, a release caused by a size or parameter change, onStop, and an
        // earlier start that failed.
        if(codec == null || !decoderStarted.get()) {
            if(!this.startDecoder()) {
                Log.e("SA_RENDERING", "Failed to start H264 decoder");
                return false;
            }
        }

        // Only the slice that findFrameSlice locates is queued, not the whole packet.
        NalUnitParser.FrameSlice sliceParam = NalUnitParser.findFrameSlice(buffer);
        if (sliceParam == null) {
            Log.e("SA_RENDERING", "Failed to find First Slice!");
            return false;
        }

        ByteBuffer[] inputBuffers;
        int inputBufferIndex;
        try {
            inputBuffers = codec.getInputBuffers();
            // A timeout of -1 blocks until the codec frees an input buffer.
            inputBufferIndex = codec.dequeueInputBuffer(-1);
        } catch (Exception e) {
            Log.e("SA_RENDERING", "Failed to dequeue input buffer - " + e.getMessage());
            this.notifyError(false);
            return false;
        }
        if (inputBufferIndex < 0) {
            Log.e("SA_RENDERING", "No input buffer available");
            return false;
        }
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        inputBuffer.put(sliceParam.data, sliceParam.offset, sliceParam.length);
        try {
            // The packet is queued with the current presentationTime, and the clock then advances
            // by the wall time since the previous queue. Example: lastSampleTime 1,000,000 µs and
            // now 1,040,000 µs move presentationTime forward by 40,000.
            codec.queueInputBuffer(inputBufferIndex, 0, sliceParam.length, presentationTime, 0);
            presentationTime += (System.currentTimeMillis() * 1000) - lastSampleTime;
            lastSampleTime = System.currentTimeMillis() * 1000;
        } catch (Exception e) {
            Log.e("SA_RENDERING", "Failed to queueInputBuffer - " + e.getMessage());
            this.notifyError(false);
            return false;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = -1;

        // Buffer-change and format-change notices retry the wait. A real index leaves the loop
        // through the loop condition. A timeout or an exception breaks out with a negative index,
        // which leads to the failure branch below.
        while (outputBufferIndex < 0) {
            try {
                if (this.exitRequested.get()) {
                    return false;
                }
                // The first frame after a start gets a 100 ms sleep and then at most a 100 ms
                // wait, so a codec that has not yet produced output does not block forever; later
                // frames block indefinitely.
                if(firstFrame) {
                    Thread.sleep(100);
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
                } else {
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, -1);
                }
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codec.getOutputBuffers();
                    continue;
                }
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    codec.getOutputFormat();
                    continue;
                }
                if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    firstFrame = false;
                    continue;
                }
                // no frame within the timeout: give up waiting
                firstFrame = false;
            } catch (Exception e) {
                Log.e("SA_RENDERING", "Failed to dequeue output buffer - " + e.getMessage());
                this.notifyError(false);
            }
            break;
        }

        if (outputBufferIndex >= 0) {
            try {
                // Passing true renders the decoded frame to the configured surface instead of
                // discarding it.
                codec.releaseOutputBuffer(outputBufferIndex, true);
            } catch (Exception e) {
                Log.e("SA_RENDERING", "Failed to get output buffer - " + e.getMessage());
                this.notifyError(false);
                return false;
            }
            return true;
        } else {
            Log.e("SA_RENDERING", "No output buffer available after waiting");
            return false;
        }
    }

    /**
     * Null is ignored. The old packet's references are cleared. A size change releases the codec
     * so the next execute reconfigures at the new size; the first packet only records it.
     */
    public void setPacket(final SessionState packet) {
        if(packet == null) return;

        if(this.currentPacket != null) {
            this.currentPacket.setPacket(null);
            this.currentPacket.setBuffer(null);
            this.currentPacket = null;
        }

        int width = packet.getPacket().getImageWidth();
        int height = packet.getPacket().getImageHeight();
        if(this.width ==  0 && this.height == 0) {
            this.width = width;
            this.height = height;
        } else {
            if(this.width != width || this.height != height) {
                this.releaseDecoder();
                this.width = width;
                this.height = height;
            }
        }

        this.currentPacket = packet;
    }

    /**
     * Does nothing when no codec exists, so the calls from onStop, requestExit, setPacket and
     * execute do not conflict.
     */
    public void releaseDecoder() {
        if(codec == null) return;
        // Re-arms notifyError so the next codec instance can report its own failure.
        this.callbackSent.set(false);
        try {
            // Cleared before stop, so execute restarts even if stop throws.
            decoderStarted.set(false);
            codec.stop();
        } catch (Exception e) {
            Log.e("SA_RENDERING", "Failed to stop decoder - " + e.getMessage());
        }
        // Released even when stop failed, so the next start never drops a live codec.
        codec.release();
        codec = null;
    }
}
