/*
 * Draws the visible camera's frames: an external (OES) texture that the camera's SurfaceTexture
 * fills, drawn as a quad in a viewport that keeps Platform.CAMERA_ASPECT.
 */
package com.dalvavia.flircamera.view.gl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dalvavia.flircamera.Platform;

import java.nio.FloatBuffer;

public class CameraPreview {
    static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Two triangles as a strip covering the viewport, with texture coordinates; camera frames
     * arrive with their first row at the top, so v runs from 1 at the bottom to 0 at the top.
     */
    static final FloatBuffer QUAD = GLProgram.floats(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f);

    private Context context;
    private int textureId;
    private int program;

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Creates the texture and the program; needs the GL context, so it runs in onSurfaceCreated.
     */
    public void initGL() {
        textureId = GLProgram.texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        program = GLProgram.create(VERTEX_SHADER, FRAGMENT_SHADER);
        GLProgram.logErrors("CameraPreview.initGL");
    }

    public int getTextureId() {
        return textureId;
    }

    public void setViewport(int width, int height, boolean stretch) {
        GLProgram.viewport(width, height, Platform.CAMERA_ASPECT, stretch);
    }

    public void renderGL() {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        drawQuad(program, QUAD);
        GLProgram.logErrors("CameraPreview.renderGL");
    }

    /**
     * Draws a strip of x, y, u, v vertices through the program's aPosition and aTexCoord.
     */
    static void drawQuad(int program, FloatBuffer quad) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
