package ph.dorrorex.httpwww.dorrorex;

/**
 * Told when the proxy decoder surface appears (onStart, from SurfaceTextureRenderer.init on the GL
 * thread) and when it goes away (onStop, from DisplayGlView on pause and release).
 */
public interface DisplayCallback {

    void onStart();

    void onStop();
}
