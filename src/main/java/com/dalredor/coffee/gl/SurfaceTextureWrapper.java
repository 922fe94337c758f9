/*
 * Pairs a SurfaceTexture with the texture id it was built on, so allocate and release handle the
 * texture object and its id together.
 */
package com.dalredor.coffee.gl;

import android.graphics.SurfaceTexture;

public class SurfaceTextureWrapper {

    public final int id;
    public final SurfaceTexture texture;

    private SurfaceTextureWrapper(SurfaceTexture texture, int id) {
        this.texture = texture;
        this.id = id;
    }

    public static SurfaceTextureWrapper allocate(int width, int height) {

        int id = GlUtils.genTexture();
        SurfaceTexture st = new SurfaceTexture(id);
        st.setDefaultBufferSize(width, height);
        return new SurfaceTextureWrapper(st, id);
    }

    public void release() {
        // Clearing the listener before release keeps frame callbacks from reaching the old owner
        // during teardown.
        texture.setOnFrameAvailableListener(null);
        texture.release();
        GlUtils.deleteTexture(id);
    }
}
