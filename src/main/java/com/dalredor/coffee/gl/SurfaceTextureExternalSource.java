/*
 * Exposes a SurfaceTexture's external texture directly as an ExternalTextureSource, without
 * copying it. allocate, under allocationLock, creates the texture, registers for frame
 * notifications, marks the source ready, wakes threads in waitUntilReady and calls the ready
 * listener. Each frame notification sets the atomic dirty flag. update latches a new image and
 * refreshes transform only when that flag was set, and it returns the external texture id.
 * Consumers sample that id with the matrix from getTransform.
 */
package com.dalredor.coffee.gl;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.dalredor.coffee.Application;
import com.dalredor.coffee.ExternalTextureSource;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.dalredor.coffee.gl.GlUtils.checkGlError;

public class SurfaceTextureExternalSource extends ExternalTextureSource implements SurfaceTexture.OnFrameAvailableListener {
    private final Object allocationLock = new Object();

    private final int width;
    private final int height;
    private SurfaceTextureWrapper surfaceTextureWrapper;
    private boolean ready = false;

    /**
     * Atomic because onFrameAvailable can run on a different thread than update. Several
     * notifications before one update collapse into a single latch, which takes the newest image.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);

    final float[] transform = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    private OnReadyListener onReadyListener = null;
    
    public interface OnReadyListener {
        void onReady();
    }

    public SurfaceTextureExternalSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean allocate() {
        synchronized (allocationLock) {

            surfaceTextureWrapper = SurfaceTextureWrapper.allocate(width, height);
            surfaceTextureWrapper.texture.setOnFrameAvailableListener(this);

            ready = true;

            // make the first update() latch the current image
            dirty.set(true);

            allocationLock.notifyAll();

            // If we have a listener, don't forget to call it!
            if (onReadyListener != null) {
                // Called while allocationLock is still held.
                onReadyListener.onReady();
            }

            return true;
        }
    }

    @Override
    public boolean free() {
        synchronized (allocationLock) {
            surfaceTextureWrapper.release();
            surfaceTextureWrapper = null;
            // After free, waitUntilReady blocks again until the next allocate.
            ready = false;
            return true;
        }
    }

    @Override
    public int update() {
        // getAndSet(false) clears the flag and reports whether a frame arrived since the last
        // latch. updateTexImage needs the GL context in which the texture was created to be
        // current.
        if (dirty.getAndSet(false)) {
            try {
                checkGlError("SurfaceTextureExternalSource pre-check");
                SurfaceTexture texture = getSurfaceTexture();
                texture.updateTexImage();
                checkGlError("SurfaceTextureExternalSource updateTexImages");
                texture.getTransformMatrix(transform);

            } catch (Exception e) {
                try {
                    // Failures are logged rather than thrown, so the id is still returned. If
                    // logging fails too, both stack traces are printed.
                    Application.getInstance().logError(Log.getStackTraceString(e));
                } catch (Exception e1) {
                    e.printStackTrace();
                    e1.printStackTrace();
                }
            }
        }

        // External texture name; it must be bound to the external target and sampled with
        // getTransform.
        return surfaceTextureWrapper.id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the field itself, so its contents change on the next latching update.
     */
    public float[] getTransform() {
        return transform;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks until the texture has been allocated.
     */
    public void waitUntilReady() {
        synchronized (allocationLock) {
            // Re-checks ready after each wakeup. Interrupts are swallowed and waiting continues.
            while (!ready) {
                try {
                    allocationLock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Set the OnReady listener. This is called after the texture has been allocated.
     */
    public void setOnReadyListener(OnReadyListener onReadyListener) {
        this.onReadyListener = onReadyListener;
    }

    public void release() {
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTextureWrapper.texture;
    }


    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        dirty.set(true);
    }
}
