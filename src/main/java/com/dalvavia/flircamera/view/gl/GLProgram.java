/*
 * GLES 2 helpers shared by the previews: building a shader program and fitting a viewport of a
 * fixed aspect ratio into the surface. GL errors are logged, never thrown.
 */
package com.dalvavia.flircamera.view.gl;

import android.opengl.GLES20;

import com.dalvavia.flircamera.CameraApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class GLProgram {

    private GLProgram() {
    }

    static int create(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            CameraApplication.error("Could not link program: ", GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            CameraApplication.error("Could not compile shader: ", GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * A new texture of the given target, bound, filtered linearly and clamped at its edges.
     */
    static int texture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Centres the largest rectangle of the given aspect ratio in a width x height surface, or
     * takes the whole surface when stretch is set: 1280x720 at 4:3 gives 960x720 at x = 160.
     * Returns x, y, width and height of the viewport set.
     */
    static int[] viewport(int width, int height, float aspect, boolean stretch) {
        int w = width;
        int h = height;
        if (!stretch && height > 0) {
            if ((float) width / height > aspect) {
                w = Math.round(height * aspect);
            } else {
                h = Math.round(width / aspect);
            }
        }
        int[] viewport = {(width - w) / 2, (height - h) / 2, w, h};
        GLES20.glViewport(viewport[0], viewport[1], w, h);
        return viewport;
    }

    static void logErrors(String where) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            CameraApplication.error(where, ": GL error ", error);
        }
    }
}
