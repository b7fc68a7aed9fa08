// Stand-in for the device's GL surface and GPU: under Robolectric a GLSurfaceView never gets a
// surface, so its GL thread never calls the renderer (no frame is drawn, and code that waits for a
// draw waits forever). This shadow keeps the renderer that setRenderer hands it and runs one
// thread of its own, as the real GL thread does: once the view is laid out it calls
// onSurfaceCreated and onSurfaceChanged (view size) once, then runs queueEvent runnables and an
// onDrawFrame per requestRender, in the order they were asked for. GLES20/GLUtils calls are native
// and do nothing under Robolectric, so "drawing" only runs the renderer's own code.
package ph.dorrorex.stub;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(GLSurfaceView.class)
public class ShadowGlSurface extends ShadowGLSurfaceView {
    private static final Runnable DRAW = () -> { };

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        Thread thread = new Thread(this::run, "stub-gl-" + view.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // The mode is only stored. A real GLSurfaceView in RENDERMODE_CONTINUOUSLY, its default,
        // keeps calling onDrawFrame, but this shadow draws once per requestRender in either mode.
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        jobs.add(DRAW);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        jobs.add(r);
    }

    private void run() {
        try {
            // the surface exists once the view has been laid out in a window
            while (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
                Thread.sleep(10);
            }
            // The GL10 and EGLConfig arguments are null here, where Android passes real objects.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            while (true) {
                Runnable job = jobs.take();
                if (job == DRAW) {
                    renderer.onDrawFrame(null);
                } else {
                    job.run();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
