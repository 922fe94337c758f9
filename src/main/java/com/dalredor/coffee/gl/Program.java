package com.dalredor.coffee.gl;

import static android.opengl.GLES20.*;

/**
 * Holds a linked program together with the names of the shaders attached to it.
 */
public class Program {
    private final int program;
    private final int vertexShader;
    private final int fragmentShader;

    public Program(int program, int vertexShader, int fragmentShader) {
        this.program = program;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public static int loadShader(int type, String shaderCode){
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = glCreateShader(type);

        // add the source code to the shader and compile it
        glShaderSource(shader, shaderCode);
        glCompileShader(shader);

        return shader;
    }
    public static Program allocate(String vertexShaderCode, String fragmentShaderCode) {
        // prepare shaders and OpenGL program
        int vertexShader = loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);

        int program = glCreateProgram();             // create empty OpenGL ES Program
        glAttachShader(program, vertexShader);   // add the vertex shader to program
        glAttachShader(program, fragmentShader); // add the fragment shader to program
        glLinkProgram(program);                  // creates OpenGL ES program executables

        // Deleting after linking only flags the shaders. GL frees them when the program is
        // deleted, so the program keeps working.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);

        return new Program(program, vertexShader, fragmentShader);
    }

    public int getAttribLocation(String name) {
        return glGetAttribLocation(program, name);

    }
    public int getUniformLocation(String name) {
        return glGetUniformLocation(program, name);
    }

    public void use() {
        glUseProgram(program);
    }

    /**
     * Also frees the attached shaders flagged for deletion in allocate.
     */
    public void release() {
        glDeleteProgram(program);
    }
}
