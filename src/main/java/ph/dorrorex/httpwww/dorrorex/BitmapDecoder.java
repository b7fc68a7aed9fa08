/*
 * Decodes a packet's byte buffer into a Bitmap in the host view's preferred config, then passes
 * the bitmap and the packet's update-left and update-top position to the host's updateTile.
 * setPacket must be given a packet before execute runs, because execute reads the packet's buffer
 * without a null check.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;

/**
 * Decodes an MJPEG tile from the packet and passes it to the host with the tile position.
 */
public class BitmapDecoder implements QueueTask {
    private SessionState packet;
    private Bitmap.Config bitmapConfig;
    /**
     * Held weakly, so if the view has been collected, a finished decode skips the tile update.
     */
    private WeakReference hostRef;

    public void setPacket(SessionState packet) {
        if(packet == null) return;
        // Only a different packet has its packet and buffer references cleared, so passing the
        // current packet again leaves it usable.
        if(this.packet != null && this.packet != packet) {
            this.packet.setPacket(null);
            this.packet.setBuffer(null);
            this.packet = null;
        }

        this.packet = packet;
    }

  @Override
    public boolean execute() {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = this.bitmapConfig;
            try {
                bitmap = BitmapFactory.decodeByteArray(this.packet.getBuffer(), 0, this.packet.getBuffer().length, options);
            } catch (Throwable e) {
                // the finally block hands the missing bitmap to the host
                return false;
            }
        } finally {
            // This also runs on the early return, so the host receives a null bitmap when decoding
            // throws.
            DisplayGlView host = ((DisplayGlView) this.hostRef.get());
            if(host != null) host.updateTile(bitmap, this.packet.getPacket().getUpdateLeft(), this.packet.getPacket().getUpdateTop());
        }

        return true;
    }

    public BitmapDecoder(DisplayGlView host) {
        this.bitmapConfig = host.getBitmapConfig();
        this.hostRef = new WeakReference(host);
    }
}
