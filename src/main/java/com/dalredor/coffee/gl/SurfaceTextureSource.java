/*
 * Copies a fixed-size SurfaceTexture stream into a framebuffer and exposes it as an
 * ExternalTextureSource. allocate, under allocationLock, creates the SurfaceTexture, the
 * framebuffer, the quad shader and the quad, marks the source ready, wakes threads in
 * waitUntilReady, and then registers for frame notifications. Each update latches the newest image
 * and redraws it, flipped and transformed, into the framebuffer. It returns the framebuffer's 2D
 * texture name. free releases those four objects and clears ready; update and free need a current
 * GL context.
 */
package com.dalredor.coffee.gl;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.util.Log;

import com.dalredor.coffee.ExternalTextureSource;

import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static com.dalredor.coffee.gl.GlUtils.GL_TEXTURE_EXTERNAL_OES;
import static com.dalredor.coffee.gl.GlUtils.checkGlError;

public class SurfaceTextureSource extends ExternalTextureSource implements SurfaceTexture.OnFrameAvailableListener {
    private final Object allocationLock = new Object();

    private final int width;
    private final int height;
    private SurfaceTextureWrapper surfaceTextureWrapper;
    private FramebufferObject fbo;
    private boolean ready = false;
    private boolean dirty = false;

    /**
     * Column-major vertical flip: t maps to 1 - t, so 0.25 becomes 0.75, while s is unchanged.
     */
    final float[] matrix = new float[] {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};
    /**
     * Overwritten by getTransformMatrix before each use.
     */
    final float[] transform = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};
    /**
     * Recomputed each update as transform × matrix and uploaded as uMat.
     */
    final float[] textureMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};

    private Program program = null;
    private FullscreenQuad quad = null;

    public SurfaceTextureSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean allocate() {
        synchronized (allocationLock) {
            Log.d("SurfaceTextureSource", "allocate");

            surfaceTextureWrapper = SurfaceTextureWrapper.allocate(width, height);
            fbo = FramebufferObject.allocate(width, height);
            program = FullscreenQuad.allocateShader();
            quad = FullscreenQuad.allocate();

            ready = true;

            allocationLock.notifyAll();

            // The listener is registered after waiters have been woken, inside the same lock.
            surfaceTextureWrapper.texture.setOnFrameAvailableListener(this);

            return true;
        }
    }

    @Override
    public boolean free() {
        synchronized (allocationLock) {
            // Releases every GL object created in allocate and clears ready, so waitUntilReady
            // blocks again until the next allocate.
            surfaceTextureWrapper.release();
            surfaceTextureWrapper = null;
            fbo.release();
            fbo = null;
            program.release();
            program = null;
            quad.release();
            quad = null;
            ready = false;
            return true;
        }
    }

    @Override
    public int update() {

            SurfaceTexture texture = getSurfaceTexture();
            // Latches the newest queued image on every call.
            texture.updateTexImage();
            checkGlError("updateTexImages");
            texture.getTransformMatrix(transform);

            // multiplyMM applies the right-hand matrix first, so coordinates are flipped before
            // the SurfaceTexture transform.
            Matrix.multiplyMM(textureMatrix, 0, transform, 0, matrix, 0);

            fbo.bind();
            checkGlError("fbo.bind");

            program.use();
            checkGlError("glUseProgram");

            int position = program.getAttribLocation("vPosition");
            checkGlError("glGetAttribLocation");

            int mat = program.getUniformLocation("uMat");
            checkGlError("getUniformLocation");

            // Bound on the active unit so the shader's samplerExternalOES reads the latched frame.
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureWrapper.id);
            checkGlError("glBindTexture");

            glUniformMatrix4fv(mat, 1, false, textureMatrix, 0);
            checkGlError("glUniformMatrix4fv");

            // Draws the four-vertex strip into the bound framebuffer.
            quad.draw(position);

            // Restores the bindings saved by fbo.bind.
            fbo.unbind();
            checkGlError("fbo.unbind");

        // An ordinary 2D texture, so callers need no external sampler or transform.
        return fbo.getTextureName();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks until the texture has been allocated.
     */
    public void waitUntilReady() {
        synchronized (allocationLock) {
            if (!ready) {
                // Re-checks ready after each wakeup, and ignores interrupts.
                while (!ready) {
                    try {
                        allocationLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

    public void release() {
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTextureWrapper.texture;
    }


    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Records that the producer queued a frame; this callback can arrive on another thread.
        dirty = true;
    }
}
