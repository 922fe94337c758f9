/*
 * Helpers for GL error handling: checkGlError only logs, while assertNoError and the texture
 * helpers built on it throw GLException.
 */
package com.dalredor.coffee.gl;

import android.opengl.GLES20;
import android.opengl.GLException;
import android.util.Log;

public class GlUtils {


    public final static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so other pending errors stay for
        // a later check.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GlUtils", "glGetError: " + error + ", from " + op);
        }
    }

    public static void assertNoError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new GLException(error, "glGetError: " + error + ", from " + op);
        }
    }

    public static int genTexture() {
        int[] tex = {0};
        GLES20.glGenTextures(1, tex, 0);
        GlUtils.assertNoError("glGenTextures");
        return tex[0];
    }

    public static void deleteTexture(int tex) {
        int[] texArray = { tex };
        GLES20.glDeleteTextures(1, texArray, 0);
        GlUtils.assertNoError("glDeleteTextures");
    }
}
