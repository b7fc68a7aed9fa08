/*
 * Has no fields or methods of its own and cannot be instantiated directly. The nested listener is
 * the only part callers use.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Holder for the video decoder's error callback type.
 */
public abstract class VideoStream {

    /**
     * Called by H264VideoDecoder when the codec fails; resetConnection is true when the codec
     * could not be started at all.
     */
    public interface DecoderErrorListener {

        void onDecoderError(boolean resetConnection);
    }
}
