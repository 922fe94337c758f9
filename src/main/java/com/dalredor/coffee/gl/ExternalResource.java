/*
 * Turns frames delivered to a SurfaceTexture into an ordinary 2D texture. allocate creates the
 * SurfaceTexture, an offscreen framebuffer of the (possibly rotation-swapped) size and the
 * fullscreen-quad shader. The constructor registers the object as the SurfaceTexture's frame
 * listener and forwards each notification to the caller's callback. The caller then runs update
 * with a current GL context; update latches the newest image and draws it through the quad into
 * the framebuffer, and getTextureName returns that framebuffer's color texture.
 */
package com.dalredor.coffee.gl;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static com.dalredor.coffee.gl.GlUtils.GL_TEXTURE_EXTERNAL_OES;

public class ExternalResource implements SurfaceTexture.OnFrameAvailableListener {

    public interface FrameAvailableCallback {
        void onFrameAvailable(ExternalResource externalResource);
    }

    private SurfaceTextureWrapper surfaceTextureWrapper;
    private FramebufferObject fbo;
    private Program program;
    private FullscreenQuad quad = null;
    private FrameAvailableCallback listener = null;

    /**
     * Fixed vertical flip that update combines with the SurfaceTexture matrix. In column-major
     * order it maps texture coordinate t to 1 - t (t=0 becomes 1, t=0.25 becomes 0.75) and leaves
     * s unchanged.
     */
    final float[] matrix;
    /**
     * Overwritten by getTransformMatrix on every update before it is read.
     */
    final float[] transform = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};
    /**
     * Receives transform × matrix on each update and is uploaded as the shader's uMat.
     */
    final float[] textureMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};

    private ExternalResource(SurfaceTextureWrapper surfaceTextureWrapper, FramebufferObject fbo, Program program, float[] matrix, FrameAvailableCallback listener) {
        this.surfaceTextureWrapper = surfaceTextureWrapper;
        this.fbo = fbo;
        this.program = program;
        this.quad = new FullscreenQuad();
        this.matrix = matrix;
        this.listener = listener;

        // From here on, each queued frame reaches the callback through onFrameAvailable below.
        surfaceTextureWrapper.texture.setOnFrameAvailableListener(this);
    }

    public static ExternalResource allocate(int width, int height, int rotation, FrameAvailableCallback frameAvailableCallback) {
        // Example: 1920x1080 with rotation 90 allocates 1080x1920 buffers, so getWidth and
        // getHeight report the rotated size; other rotations keep the given size.
        if (rotation == 90 || rotation == 270) {
            // swap width and height if the stream is rotated
            int t = width;
            width = height;
            height = t;
        }
        // vertical flip applied on top of the SurfaceTexture transform
        float[] matrix = new float[] {
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};

        SurfaceTextureWrapper surfaceTextureWrapper = SurfaceTextureWrapper.allocate(width, height);
        FramebufferObject fbo = FramebufferObject.allocate(width, height);
        Program program = FullscreenQuad.allocateShader();

        return new ExternalResource(surfaceTextureWrapper, fbo, program, matrix, frameAvailableCallback);
    }

    /**
     * fbo and program are set to null after release, so a repeated call skips them.
     */
    public void release() {
        if (surfaceTextureWrapper != null) {
            surfaceTextureWrapper.release();
        }
        if (fbo != null) {
            fbo.release();
            fbo = null;
        }
        if (program != null) {
            program.release();
            program = null;
        }
    }

    public void onFrameAvailable(SurfaceTexture st) {
        // The callback is used without a null check, so allocate must be given a non-null one.
        listener.onFrameAvailable(this);
    }

    public void update() {
        GlUtils.checkGlError("ExternalResource.update");

        SurfaceTexture texture = getSurfaceTexture();
        texture.updateTexImage();
        GlUtils.checkGlError("updateTexImage");
        texture.getTransformMatrix(transform);
        // multiplyMM(result, lhs, rhs) computes transform × matrix, so the flip is applied to
        // coordinates first and the SurfaceTexture transform second.
        Matrix.multiplyMM(textureMatrix, 0, transform, 0, matrix, 0);

        fbo.bind();
        GlUtils.checkGlError("fbo.bind");

        program.use();
        GlUtils.checkGlError("program.use");

        int position = program.getAttribLocation("vPosition");
        GlUtils.checkGlError("glGetAttribLocation");

        int mat = program.getUniformLocation("uMat");
        GlUtils.checkGlError("getUniformLocation");

        // Binds the latched frame on the active unit so the shader's samplerExternalOES reads it.
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureWrapper.id);
        GlUtils.checkGlError("glBindTexture");

        glUniformMatrix4fv(mat, 1, false, textureMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");

        quad.draw(position);
        GlUtils.checkGlError("quad.draw");

        // Restores the framebuffer, renderbuffer and 2D texture bindings saved by fbo.bind.
        fbo.unbind();
        GlUtils.checkGlError("fbo.unbind");
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTextureWrapper.texture;
    }

    /**
     * Color texture holding the result of the last update.
     */
    public int getTextureName() {
        return fbo.getTextureName();
    }

    public int getWidth() {
        return fbo.getWidth();
    }

    public int getHeight() {
        return fbo.getHeight();
    }

}
