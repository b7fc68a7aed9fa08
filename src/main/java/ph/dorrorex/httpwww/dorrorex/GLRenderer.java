/*
 * Draws one textured quad with OpenGL ES 2.0 for a GLSurfaceView, scaled so the picture keeps the
 * width-to-height ratio given at construction. onSurfaceCreated builds the shader program, the
 * vertex, index and texture-coordinate buffers, and the texture. setSize recreates the texture,
 * updateTexture copies bitmaps into it, and setOrientation and updateLayout rebuild the coordinate
 * buffers. Each onDrawFrame draws the quad, first handing the texture to the decoder surface when
 * the protocol is H264, then sets a flag in frameSync that awaitFrame waits on and clears. Methods
 * that issue GL calls need the GL context current on the calling thread.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLRenderer
        implements GLSurfaceView.Renderer {
    /**
     * Pixel format of the blank bitmap that defines the texture's storage in createTexture.
     */
    private final Bitmap.Config bitmapConfig;
    private final SurfaceTextureRenderer proxySurfaceDecoder;
    /**
     * Width-to-height ratio last passed to updateLayout; -1 until the first layout.
     */
    private float aspectRatio;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private FloatBuffer texCoordBuffer;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int orientation;
    private int width;
    private int height;
    private ProtocolConstants.CompressionType protocol;
    /**
     * Ratio of the width and height given to the constructor; updateLayout fits the quad to this
     * ratio.
     */
    private final float idealAspect;
    private final EventFlags frameSync;
    /**
     * Static, so shared by every instance; only ever set to the six indices of the quad's two
     * triangles.
     */
    private static short[] indices;
    private static float[] texCoords;
    /**
     * One slot holding the GL texture name; 0 means no texture yet, and drawFrame and
     * updateTexture then do nothing.
     */
    private final int[] textureIds;

    public void setDisplayCallback(DisplayCallback callback) {
        this.proxySurfaceDecoder.setFrameListener(callback);
    }

    /**
     * Shrinks one half-extent of the full-screen quad so the picture keeps idealAspect, leaving
     * the other at 1, the full clip-space range. Example: with idealAspect 16/9 ≈ 1.778, a 4:3
     * view and orientation 1, 1.333 < 1.778, so xOffset = 1.333 / 1.778 = 0.75 and the quad spans
     * x from -0.75 to 0.75. A height of 0 gives an infinite or NaN ratio, not an exception; with 0
     * by 0 every comparison is false and both offsets stay 1.
     */
    public void updateLayout(int width, int height) {
        float xOffset = 1.0f;
        float yOffset = 1.0f;
        float aspectRatio = (float)width / (float)height;
        this.aspectRatio = aspectRatio;
        // orientations 2 and 4 (portrait) shrink the opposite axis of the quad
        if (aspectRatio < this.idealAspect) {
            if (this.orientation == 4 || this.orientation == 2) {
                yOffset = aspectRatio / this.idealAspect;
                xOffset = 1.0f;
            } else {
                xOffset = aspectRatio / this.idealAspect;
                yOffset = 1.0f;
            }
        } else if (aspectRatio > this.idealAspect) {
            if (this.orientation != 4 && this.orientation != 2) {
                yOffset = this.idealAspect / aspectRatio;
                xOffset = 1.0f;
            } else {
                xOffset = this.idealAspect / aspectRatio;
                yOffset = 1.0f;
            }
        }
        // Corners in the order top-left, bottom-left, bottom-right, top-right, three floats each;
        // the indices split the quad into triangles 0-1-2 and 0-2-3.
        float[] vCoords = new float[]{-xOffset, yOffset, 0.0f, -xOffset, -yOffset, 0.0f, xOffset, -yOffset, 0.0f, xOffset, yOffset, 0.0f};
        indices = new short[]{0, 1, 2, 0, 2, 3};
        this.updateVertexBuffer(vCoords);
        // The pointer is set again because updateVertexBuffer replaced the buffer GL was reading.
        GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    /**
     * texCoords is static, so the chosen orientation's coordinates are shared by every renderer.
     * The layout is redone because orientations 2 and 4 pick the other axis to shrink.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Orientation 1, and any value other than 2, 3 and 4, uses the default coordinates.
        switch (orientation) {
            default: {
                texCoords = GlUtil.defaultTexCoords;
                break;
            }
            case 4: {
                texCoords = GlUtil.texCoords4;
                break;
            }
            case 3: {
                texCoords = GlUtil.texCoords3;
                break;
            }
            case 2: {
                texCoords = GlUtil.texCoords2;
            }
        }
        this.updateTexCoordsBuffers(texCoords);
        // Points the texture-coordinate attribute at the newly allocated buffer.
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
        this.updateLayout(this.width, this.height);
    }

    public void setProtocol(ProtocolConstants.CompressionType protocol) {
        this.protocol = protocol;
    }

    /**
     * Records the frame size, then reallocates the texture at that size and refits the quad; this
     * issues GL calls, so the GL context must be current.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.createTexture(width, height);
        this.updateLayout(width, height);
    }

    public void releaseFrameWaits() {
        this.frameSync.setMaskEnabled(true);
    }

    /**
     * Copies the bitmap into the existing texture with its top-left corner at (x, y); the region
     * must lie inside the size set by setSize, since texSubImage2D cannot grow the texture.
     */
    public void updateTexture(Bitmap bitmap, int x, int y) {
        if (bitmap == null || this.textureIds[0] == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The bitmap is recycled here, so the caller must not use it after this call.
        bitmap.recycle();
    }

    /**
     * Waits in frameSync.awaitFlags, then clears flag 1, which onDrawFrame sets after each frame;
     * an interrupt is only logged, and the flag is still cleared.
     */
    public void awaitFrame() {
        try {
            this.frameSync.awaitFlags();
        }
        catch (InterruptedException ex) {
            Log.d("SA_RENDERING", "SAGLRender waitForRenderComplete Interrupt Exception: " + ex);
        }
        this.frameSync.clearFlags(1);
    }

    private void createTexture(int width, int height) {
        // A zero width or height skips creation, so no texture exists until both sizes are known.
        if (width == 0 || height == 0) {
            return;
        }
        // Deletes the previous texture so that repeated resizes do not each leave one behind.
        if (this.textureIds[0] != 0) {
            GLES20.glDeleteTextures(1, this.textureIds, 0);
        }
        GLES20.glGenTextures(1, this.textureIds, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // A blank bitmap of the full size defines the storage that later texSubImage2D calls write
        // into; it is recycled once uploaded.
        Bitmap bitmap = Bitmap.createBitmap(width, height, this.bitmapConfig);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
    }

    /**
     * Draws the six indices as two triangles with the program and attribute pointers already
     * bound; the attributes are enabled only for the draw, and the texture is unbound afterwards.
     */
    private void drawFrame() {
        if (this.textureIds[0] == 0) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glDisableVertexAttribArray(this.texCoordHandle);
    }

    /**
     * The attribute names looked up below must match those declared in the vertex shader source.
     */
    private void initShaders() {
        String vs = "attribute vec2 position;attribute vec2 texCoord;varying vec2 pass_texCoord;void main() {  gl_Position = vec4(position,0.0,1.0);  pass_texCoord = texCoord;}";
        String fs = "precision mediump float;varying vec2 pass_texCoord;uniform sampler2D s_texture;void main() {  gl_FragColor = texture2D( s_texture, pass_texCoord);}";
        this.program = GlUtil.createProgram(vs, fs);
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "position");
        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "texCoord");
    }

    private void createBuffers() {
        // Starts with the full clip-space quad from -1 to 1 on both axes; updateLayout narrows it
        // later.
        float vCoords[] = new float[]{-1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
        GLRenderer.indices = new short[]{0, 1, 2, 0, 2, 3};
        this.updatePositionBuffers(vCoords, indices);
        this.updateTexCoordsBuffers(texCoords);
    }

    private void updateTexCoordsBuffers(float[] texCoords) {
        // Four bytes per float. The buffer is direct and in native byte order because GL reads it
        // from native memory, and position 0 makes GL start at the first coordinate.
        ByteBuffer byteUV = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteUV.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = byteUV.asFloatBuffer();
        this.texCoordBuffer.put(texCoords);
        this.texCoordBuffer.position(0);
    }

    private void updateVertexBuffer(float[] vCoords) {
        ByteBuffer byteVertices = ByteBuffer.allocateDirect(vCoords.length * 4);
        byteVertices.order(ByteOrder.nativeOrder());
        this.vertexBuffer = byteVertices.asFloatBuffer();
        this.vertexBuffer.put(vCoords);
        this.vertexBuffer.position(0);
    }

    private void updatePositionBuffers(float[] vCoords, short[] indices) {
        this.updateVertexBuffer(vCoords);
        // Two bytes per short index.
        ByteBuffer byteIndices = ByteBuffer.allocateDirect(indices.length * 2);
        byteIndices.order(ByteOrder.nativeOrder());
        this.indexBuffer = byteIndices.asShortBuffer();
        this.indexBuffer.put(indices);
        this.indexBuffer.position(0);
    }

    /**
     * Activates the program and points both attributes at the current buffers; it uses the handles
     * from initShaders and the buffers from createBuffers, so it must run after both.
     */
    private void bindVertexData() {
        GLES20.glUseProgram(this.program);
        GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
    }

    /**
     * width and height here set only idealAspect; the renderer's own size stays 0, and no texture
     * is made, until setSize. The protocol starts as MJPEG, so the decoder path in onDrawFrame
     * stays off until setProtocol selects H264.
     */
    public GLRenderer(Bitmap.Config bitmapConfig, int width, int height, SurfaceTextureRenderer proxySurfaceDecoder) {
        this.aspectRatio = -1.0f;
        this.orientation = 1;
        this.width = 0;
        this.height = 0;
        this.protocol = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG;
        this.frameSync = new EventFlags(1);
        this.textureIds = new int[1];
        this.proxySurfaceDecoder = proxySurfaceDecoder;
        this.bitmapConfig = bitmapConfig;
        this.idealAspect = (float)width / (float)height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // For H264 the decoder surface receives the texture and quad geometry before the quad itself is
        // drawn.
        if (this.protocol == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264) {
            this.proxySurfaceDecoder.drawTextureToFramebuffer(this.textureIds[0], this.vertexBuffer, this.texCoordBuffer, this.indexBuffer, indices);
        }
        this.drawFrame();
        // Set even when drawFrame returned early for lack of a texture, so awaitFrame is released
        // on every frame.
        this.frameSync.setFlags(1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("SA_RENDERING", "onSurfaceChanged");
        // Only the viewport follows the surface size; the quad's fit comes from updateLayout using
        // the values from setSize.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("SA_RENDERING", "onSurfaceCreated");
        // The order matters: bindVertexData needs the handles and the buffers made first, and
        // updateLayout runs last so that its vertex pointer replaces the default full-screen one.
        this.initShaders();
        this.createBuffers();
        this.bindVertexData();
        this.createTexture(this.width, this.height);
        this.proxySurfaceDecoder.init();
        this.updateLayout(this.width, this.height);
    }

    static {
        // Orientation 1 coordinates until setOrientation picks others.
        texCoords = GlUtil.defaultTexCoords;
    }
}
