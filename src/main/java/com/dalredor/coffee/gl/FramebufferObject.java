/*
 * Wraps an offscreen render target: a framebuffer with an RGBA color texture and a 16-bit depth
 * renderbuffer of one size. allocate creates and validates these objects while saving and
 * restoring the caller's framebuffer, renderbuffer and 2D texture bindings. bind saves those same
 * three bindings into previousBindings, makes this framebuffer current, sets the viewport to its
 * full size and clears it; unbind puts the saved bindings back, and draw runs a Runnable between
 * the two. The rendered image is read through getTextureName. The instance release methods set
 * deleted names to -1, and the static release skips names that are not positive.
 */
package com.dalredor.coffee.gl;

import android.opengl.GLES20;

import static android.opengl.GLES20.*;

public class FramebufferObject {
    /**
     * Slots for framebuffer, renderbuffer and 2D texture binding, written by bind and read by
     * unbind. There is one set per object, so bind and unbind must alternate; a second bind before
     * unbind overwrites the saved state.
     */
    int [] previousBindings = new int[] {0,0,0};
    private int framebufferName;
    private int textureName;
    private int renderbufferName;
    private int width;
    private int height;

    private FramebufferObject(int framebufferName, int renderbufferName, int textureName, int width, int height) {
        this.framebufferName = framebufferName;
        this.renderbufferName = renderbufferName;
        this.textureName = textureName;
        this.width = width;
        this.height = height;
    }

    public int getTextureName() {
        return textureName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * With explicit true only the framebuffer and renderbuffer are deleted; the texture is skipped
     * by passing -1, so getTextureName stays usable. Otherwise everything is deleted.
     */
    public void release(boolean explicit) {
        if (explicit) {
            release(framebufferName, renderbufferName, -1);
            framebufferName = -1; renderbufferName = -1;
        } else {
            release();
        }
    }
    /**
     * Afterwards all names are -1, so a second call deletes nothing.
     */
    public void release() {
        release(framebufferName, renderbufferName, textureName);
        framebufferName = -1; renderbufferName = -1; textureName = -1;
    }

    public void bind() {
        // One-element scratch array reused for each of the three queries.
        int [] array = {0};
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, array, 0);
        previousBindings[0] = array[0];

        glGetIntegerv(GL_RENDERBUFFER_BINDING, array, 0);
        previousBindings[1] = array[0];

        glGetIntegerv(GL_TEXTURE_BINDING_2D, array, 0);
        previousBindings[2] = array[0];
        GlUtils.checkGlError("glGetIntegerv");

        glBindFramebuffer(GL_FRAMEBUFFER, framebufferName);
        GlUtils.checkGlError("glBindFramebuffer");

        // The viewport is set to this target's size because the previous target may differ; unbind
        // leaves it at this size.
        glViewport(0, 0, width, height);
        GlUtils.checkGlError("glViewport");
        glClearColor(0, 0, 0, 0);
        GlUtils.checkGlError("glClearColor");
        // Clears to transparent black, so each pass starts from empty color and depth.
        glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GlUtils.checkGlError("glClear");
    }

    public void unbind() {
        glBindFramebuffer(GL_FRAMEBUFFER, previousBindings[0]);
        glBindRenderbuffer(GL_RENDERBUFFER, previousBindings[1]);
        glBindTexture(GL_TEXTURE_2D, previousBindings[2]);
    }

    public void draw(Runnable r) {
        bind();
        r.run();
        unbind();
    }

    /**
     * Needs a current GL context. The current bindings are read first so they can be put back
     * after setup.
     */
    public static FramebufferObject allocate(int width, int height) {
        int [] array = {0};

        glGetIntegerv(GL_FRAMEBUFFER_BINDING, array, 0);
        GlUtils.checkGlError("glGetIntegerv(GL_FRAMEBUFFER_BINDING...)");
        int previousFramebuffer = array[0];
        glGetIntegerv(GL_RENDERBUFFER_BINDING, array, 0);
        GlUtils.checkGlError("glGetIntegerv(GL_RENDERBUFFER_BINDING...)");
        int previousRenderbuffer = array[0];
        glGetIntegerv(GL_TEXTURE_BINDING_2D, array, 0);
        GlUtils.checkGlError("glGetIntegerv(GL_TEXTURE_BINDING_2D...)");
        int previousTexture = array[0];

        // -1 marks objects not yet created; the static release skips them, so on failure only the
        // objects made so far are deleted.
        int framebufferName = -1, renderbufferName = -1, textureName = -1;

        try {
            glGenFramebuffers(1, array, 0);
            framebufferName = array[0];

            glBindFramebuffer(GL_FRAMEBUFFER, framebufferName);
            GlUtils.checkGlError("glBindFramebuffer");

            glGenRenderbuffers(1, array, 0);
            GlUtils.checkGlError("glGenRenderbuffers");
            renderbufferName = array[0];

            glBindRenderbuffer(GL_RENDERBUFFER, renderbufferName);
            // Depth storage of the same size, attached so depth testing works while rendering
            // here.
            glRenderbufferStorage(GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbufferName);

            // Create texture storage
            glGenTextures(1, array, 0);
            GlUtils.checkGlError("glGenTextures");
            textureName = array[0];
            glBindTexture(GL_TEXTURE_2D, textureName);
            GlUtils.checkGlError("glBindTexture");

            // A null data pointer allocates storage with undefined contents, e.g. 1080x1920 RGBA
            // bytes = 1080*1920*4 = 8,294,400 bytes.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            GlUtils.checkGlError("glTexImage2D");
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GlUtils.checkGlError("glTexParameterf");
            // No mipmaps are created, so a minification filter that needs none keeps the texture
            // complete.
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            GlUtils.checkGlError("glTexParameterf");

            // Clamp-to-edge wrapping is what OpenGL ES 2.0 allows for non-power-of-two sizes such
            // as 1080x1920.
            glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GlUtils.checkGlError("glTexParameteri");
            glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GlUtils.checkGlError("glTexParameteri");

            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureName, 0);
            GlUtils.checkGlError("glFramebufferTexture2D");

            // Checked after all attachments are in place; a failure throws with the status code
            // and is caught below.
            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Failed to initialize framebuffer object " + status);
            }
        } catch (RuntimeException e) {
            // Deletes the partially built objects, then passes the exception on.
            release(framebufferName, renderbufferName, textureName);
            throw e;
        }

        // Restores the bindings captured at the start.
        glBindFramebuffer(GL_FRAMEBUFFER, previousFramebuffer);
        GlUtils.checkGlError("glBindFramebuffer");
        glBindRenderbuffer(GL_RENDERBUFFER, previousRenderbuffer);
        GlUtils.checkGlError("glBindRenderbuffer");
        glBindTexture(GL_TEXTURE_2D, previousTexture);
        GlUtils.checkGlError("glBindTexture");

        return new FramebufferObject(framebufferName, renderbufferName, textureName, width, height);
    }

    /**
     * Names of zero or below, including the -1 markers, are skipped.
     */
    static void release(int framebufferName, int renderbufferName, int texName) {
        GlUtils.checkGlError("FramebufferObject.release");
        int [] array = {0};
        if (framebufferName > 0) {
            array[0] = framebufferName;
            glDeleteFramebuffers(1, array, 0);
            GlUtils.checkGlError("glDeleteFramebuffers");
        }
        if (renderbufferName > 0) {
            array[0] = renderbufferName;
            glDeleteRenderbuffers(1, array, 0);
            GlUtils.checkGlError("glDeleteRenderbuffers");
        }
        if (texName > 0) {
            array[0] = texName;
            glDeleteTextures(1, array, 0);
            GlUtils.checkGlError("glDeleteTextures");
        }
    }

}
