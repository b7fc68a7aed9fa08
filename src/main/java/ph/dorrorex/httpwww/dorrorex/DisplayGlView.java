package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

/**
 * The GL view that shows the server's screen. GLRenderer draws one textured quad, rendered only on
 * request; MJPEG tiles are uploaded into its texture and H.264 frames arrive through the proxy
 * decoder surface (SurfaceTextureRenderer). Work that needs the GL context is queued to the GL
 * thread, so it runs in order with the draws.
 */
public class DisplayGlView extends GLSurfaceView {
    private final Bitmap.Config bitmapConfig;
    private final SurfaceTextureRenderer proxySurfaceDecoder;
    private final GLRenderer renderer;
    private DisplayCallback listener;
    private int frameWidth = -1;
    private int frameHeight = -1;

    public DisplayGlView(Context context, Bitmap.Config bitmapConfig, int width, int height) {
        super(context);
        this.bitmapConfig = bitmapConfig;
        setEGLContextClientVersion(2);
        proxySurfaceDecoder = new SurfaceTextureRenderer();
        renderer = new GLRenderer(bitmapConfig, width, height, proxySurfaceDecoder);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    /**
     * Resizes the frame texture, only when the size differs from the last one, because a new
     * texture starts blank.
     */
    public void resize(final int width, final int height) {
        synchronized (this) {
            if (width == frameWidth && height == frameHeight) {
                return;
            }
            frameWidth = width;
            frameHeight = height;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setSize(width, height);
            }
        });
    }

    public void setCompressionType(ProtocolConstants.CompressionType compressionType) {
        renderer.setProtocol(compressionType);
    }

    /**
     * Draws the current texture and blocks until the draw has happened (or the view is released).
     * On the network display screen each frame is counted on the FPS overlay.
     */
    public void requestFrame() {
        requestRender();
        renderer.awaitFrame();

        Context context = getContext();
        if (context instanceof SAActivityDisplay) {
            final SAFpsView fpsView = ((SAActivityDisplay) context).getFpsView();
            if (fpsView != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fpsView.recordFrame();
                    }
                });
            }
        }
    }

    /**
     * Uploads a decoded MJPEG tile at (x, y) of the frame texture. A null bitmap is ignored.
     */
    public void updateTile(final Bitmap bitmap, final int x, final int y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateTexture(bitmap, x, y);
            }
        });
    }

    /**
     * Sets the listener for the proxy decoder surface. If the surface already exists, onStart is
     * called at once.
     */
    public void setListener(DisplayCallback listener) {
        this.listener = listener;
        renderer.setDisplayCallback(listener);
        if (listener != null && proxySurfaceDecoder.getSurface() != null) {
            listener.onStart();
        }
    }

    public SurfaceTextureRenderer getProxySurfaceDecoder() {
        return proxySurfaceDecoder;
    }

    /**
     * Width over height of the last frame size, or -1 before the first one.
     */
    public float getServerAspectRatio() {
        return renderer.getAspectRatio();
    }

    /**
     * Sets the server orientation (1 landscape, 2 portrait, 3 landscape flipped, 4 portrait
     * flipped), which turns the image and refits it.
     */
    public void setOrientation(final int orientation) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOrientation(orientation);
            }
        });
        requestRender();
    }

    /**
     * Releases any thread blocked in requestFrame, now and later, and tells the listener the
     * surface is gone.
     */
    public void releaseResources() {
        renderer.releaseFrameWaits();
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Pausing drops the GL context, and with it the proxy decoder surface; the listener is told so
     * it does not keep decoding into it. onResume builds a new surface and reports it with onStart.
     */
    @Override
    public void onPause() {
        if (listener != null) {
            listener.onStop();
        }
        super.onPause();
    }
}
