package ph.dorrorex.httpwww.dorrorex;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

/**
 * Wrapper around Android's AudioTrack used for PCM audio playback.
 */
public class AudioRenderer {
    private AudioTrack track;

    /**
     * Creates the AudioTrack instance that the renderer will write to.
     * @return True when the track was successfully created.
     */
    public boolean initialize() {

        try {
            int minimum_buffer_size;

            // Both branches use this format: 48000 Hz stereo 16-bit is 4 bytes per frame, so
            // 192000 bytes per second.
            minimum_buffer_size = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            // setPerformanceMode needs API 26; older devices use the stream-type constructor with
            // the same format.
            if (android.os.Build.VERSION.SDK_INT >= 26)
            {
                SdkCompat.prepare();

                // Created through the helper so the Builder type is referenced only on this
                // branch.
                AudioTrack.Builder builder = AudioTrackFactory.newTrackBuilder();

                AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
                audioAttrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                audioAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
                AudioAttributes attr = audioAttrBuilder.build();
                builder.setAudioAttributes(attr);

                AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
                audioFormatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
                audioFormatBuilder.setSampleRate(48000);
                audioFormatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
                AudioFormat format = audioFormatBuilder.build();
                builder.setAudioFormat(format);

                builder.setBufferSizeInBytes(minimum_buffer_size);
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);

                track = builder.build();
            }
            else
            {
                // STREAM_MUSIC with the same rate, channels, encoding and buffer size, in
                // streaming mode.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minimum_buffer_size, AudioTrack.MODE_STREAM);
            }
        }
        catch (Exception e)
        {
            // On failure, track stays null if it was never set; render, play and stop then catch
            // the NullPointerException and return false.
            Log.e("SA_AUDIO", "SAAudioRenderer Initialize failed! - " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Writes PCM samples to the underlying AudioTrack.
     * @param rg_buffer Interleaved PCM data to push into the track.
     * @param send_bytes Number of bytes from the buffer that should be written.
     * @return True when the write did not throw.
     */
    public boolean render(byte[] rg_buffer, long send_bytes) {

        try {
            // send_bytes is narrowed to int, so values above Integer.MAX_VALUE wrap. The number of
            // bytes actually written is not checked.
            track.write(rg_buffer, 0, (int)send_bytes);
        }
        catch (Exception e)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Render failed! - " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Starts playback.
     * @return True when play() did not throw.
     */
    public boolean play() {

        try {
            // If the track was never created, this throws and is reported as false.
            track.play();
        }
        catch (Exception e)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Start failed! - " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Flushes any queued audio and stops playback.
     * @return True when playback stopped without an exception.
     */
    public boolean stop() {

        try {
            // flush and stop share one try, so if flush throws, stop is skipped.
            track.flush();
            track.stop();
        }
        catch (Exception e)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Stop failed! - " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Releases the underlying AudioTrack instance.
     */
    public void release() {

        // Nulling the field makes a second release a no-op; later render, play and stop return
        // false.
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
