package ph.dorrorex.httpwww.dorrorex;

import android.media.AudioTrack;

/**
 * Helper that isolates AudioTrack.Builder creation so it is only referenced on API 26 and later.
 */
public abstract class AudioTrackFactory {

    /**
     * Creates a new AudioTrack.Builder.
     * @return A new AudioTrack.Builder instance ready for configuration.
     */
    public static AudioTrack.Builder newTrackBuilder() {

        // AudioTrack.Builder exists only from API 23, so callers must check the SDK level before
        // calling.
        return new AudioTrack.Builder();
    }
}
