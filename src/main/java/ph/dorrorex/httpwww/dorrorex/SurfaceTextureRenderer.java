/*
 * Creates an external OES texture wrapped in a SurfaceTexture and Surface that a producer can draw
 * into. It copies the latest frame into a caller's 2D texture through a temporary framebuffer and
 * a pass-through shader. init must run first on a thread with a current GL context, because it
 * creates the texture, program and SurfaceTexture that drawing uses. getSurface returns null
 * before init. The frame listener is held weakly and is notified at the end of init.
 */
package ph.dorrorex.httpwww.dorrorex;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SurfaceTextureRenderer {
  private int textureId;
  private SurfaceTexture surfaceTexture;
  private Surface surface;

  private int programId;
  private int positionLocation;
  private int texCoordLocation;
  private int textureUniformLocation;

  private WeakReference frameListener;

  /**
   * The external-image target accepts only non-mipmap filters and clamp-to-edge wrapping, which is
   * why linear filtering and edge clamping are set here.
   */
  private void createOesTexture() {
    int[] textures = new int[1];
    glGenTextures(1, textures, 0);
    textureId = textures[0];

    glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);

    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
  }

  /**
   * The vertex shader passes positions through as clip-space coordinates with z 0 and w 1, and
   * forwards texture coordinates. The fragment shader needs the newline after its extension
   * directive, because a directive ends at the end of its line.
   */
  private void createShaderProgram() {
    String vertexShaderSrc = "attribute vec2 position;"
            + "attribute vec2 texCoord;"
            + "varying vec2 pass_texCoord;"
            + "void main() {"
            + "  gl_Position = vec4(position,0.0,1.0);"
            + "  pass_texCoord = texCoord;"
            + "}";

    String fragmentShaderSrc = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 pass_texCoord;\n"
            + "uniform samplerExternalOES uOESTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uOESTexture, pass_texCoord);\n"
            + "}";

    programId = GlUtil.createProgram(vertexShaderSrc, fragmentShaderSrc);

    positionLocation = glGetAttribLocation(programId, "position");

    texCoordLocation = glGetAttribLocation(programId, "texCoord");

    textureUniformLocation = glGetUniformLocation(programId, "uOESTexture");
  }

  public void init() {
    createOesTexture();
    createShaderProgram();

    // The SurfaceTexture is bound to the texture name created above, so that texture must exist
    // first. The Surface over it is what getSurface hands out.
    surfaceTexture = new SurfaceTexture(textureId);
    surface = new Surface(surfaceTexture);

    // Only a listener set before init, and not yet garbage-collected, receives onStart. A listener
    // set later never gets it.
    if (frameListener != null && frameListener.get() != null) {
      ((DisplayCallback) frameListener.get()).onStart();
    }
  }

  public void setFrameListener(DisplayCallback listener) {
    frameListener = new WeakReference<DisplayCallback>(listener);
  }

  public void drawTextureToFramebuffer(int targetTextureId,
                                       FloatBuffer vertexBuffer,
                                       FloatBuffer texCoordBuffer,
                                       ShortBuffer indexBuffer,
                                       short[] indices) {

    // A negative target id throws before any GL work.
    if (targetTextureId < 0) {
      throw new IllegalStateException("RGBA-Texture ID not set!");
    }

    // This latches the newest producer frame into the OES texture. It must be called on the thread
    // that owns the GL context.
    surfaceTexture.updateTexImage();

    // A new framebuffer is created for each call, with the target as colour attachment 0. It is
    // unbound and deleted afterwards, so nothing stays attached to the caller's texture.
    int[] framebuffer = new int[1];
    glGenFramebuffers(1, framebuffer, 0);
    glBindFramebuffer(GL_FRAMEBUFFER, framebuffer[0]);

    glFramebufferTexture2D(GL_FRAMEBUFFER,
                           GL_COLOR_ATTACHMENT0,
                           GL_TEXTURE_2D,
                           targetTextureId,
                           0);

    glUseProgram(programId);

    glEnableVertexAttribArray(positionLocation);
    glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, vertexBuffer);

    glEnableVertexAttribArray(texCoordLocation);
    glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, texCoordBuffer);

    // The sampler uniform is set to 0 to match texture unit 0, where the external texture is
    // bound.
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
    glUniform1i(textureUniformLocation, 0);

    // indices.length sets the draw count, so it must match the entries in indexBuffer. For
    // example, a quad drawn as two triangles passes 6.
    glDrawElements(GL_TRIANGLES, indices.length, GL_UNSIGNED_SHORT, indexBuffer);

    glDisableVertexAttribArray(positionLocation);
    glDisableVertexAttribArray(texCoordLocation);

    glBindFramebuffer(GL_FRAMEBUFFER, 0);
    glDeleteFramebuffers(1, framebuffer, 0);
  }

  public Surface getSurface() {
    return surface;
  }
}
