/*
 * Draws a quad that covers the whole viewport and samples an external texture, using the shader
 * from allocateShader. The constructor copies the vertex positions into a direct buffer without
 * touching GL. The GL buffer is created on the first draw, so draw and release need a current
 * context. Before draw, the caller must use the program, set uMat and bind the external texture.
 */
package com.dalredor.coffee.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class FullscreenQuad {

    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. These form
     * two triangles covering clip space from -1 to 1.
     */
    static float quadCoords[] = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f,
            1.0f,  1.0f, 0.0f };

    /** Bytes per float. */
    static final int FLOAT_SIZE_BYTES = Float.SIZE / Byte.SIZE;
    /**
     * Maps each position from -1..1 to 0..1, e.g. (-1,-1) to (0,0) and (1,1) to (1,1), then
     * applies uMat, so uMat works in texture coordinates.
     */
    private static final String vertexShaderCode =
            "uniform mat4 uMat;"+
                    "attribute vec4 vPosition;"+
                    "varying vec2 vTex;"+
                    "void main() {" +
                    "  gl_Position = vPosition;" +
                    "  vTex = (uMat * vec4(vPosition.xy * 0.5 + vec2(0.5), 0.0, 1.0)).xy;" +
                    "}";
    /**
     * The extension directive ends with a newline because preprocessor directives must sit on
     * their own line; the rest can share one line.
     */
    private static final String fragmentShaderCode =
            "#extension GL_OES_EGL_image_external : require\n"+
                    "precision mediump float;" +
                    "uniform samplerExternalOES texture;" +
                    "varying vec2 vTex;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(texture, vTex);" +
                    "}";
    private FloatBuffer vertexBuffer;
    private int bufferName = -1;

    public static Program allocateShader() {
        return Program.allocate(vertexShaderCode, fragmentShaderCode);
    }

    public FullscreenQuad() {
        // Direct buffer in native byte order so GL can read it: 12 floats × 4 bytes = 48 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(quadCoords.length * FLOAT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(quadCoords);
        vertexBuffer.position(0);
    }

    public static FullscreenQuad allocate() {
        return new FullscreenQuad();
    }

    private void genBuffers() {
        if (bufferName != -1) {
            return;
        }
        int [] array = {0};
        glGenBuffers(1, array, 0);
        bufferName = array[0];

        // Bind to the buffer
        glBindBuffer(GL_ARRAY_BUFFER, bufferName);

        // Leaves the new buffer bound to GL_ARRAY_BUFFER.
        glBufferData(GL_ARRAY_BUFFER, quadCoords.length * FLOAT_SIZE_BYTES, vertexBuffer, GL_STATIC_DRAW);
    }
    public void draw(int position) {
        if (bufferName <= 0) {
            genBuffers();
        }
        // Enable a handle to the quad vertices
        glEnableVertexAttribArray(position);

        // bind buffer
        glBindBuffer(GL_ARRAY_BUFFER, bufferName);

        // Prepare the quad coordinate data
        int coordPerVertice = 3;
        int stride = 0;
        // Offset 0 reads from the bound buffer; stride 0 means tightly packed three-float
        // vertices.
        glVertexAttribPointer(position, coordPerVertice, GL_FLOAT, false, stride, 0);

        // Draw the quad as a triangle strip
        glDrawArrays(GL_TRIANGLE_STRIP, 0, quadCoords.length / coordPerVertice);

        // Disable vertex array
        glDisableVertexAttribArray(position);
    }

    private void delBuffers() {
        if (bufferName <= 0) {
            return;
        }

        int[] array = {bufferName};
        glDeleteBuffers(1, array, 0);

        // Reset to -1 so a later draw creates the buffer again.
        bufferName = -1;
    }

    public void release() {
        delBuffers();
    }



}
