/*
 * Draws the thermal image: the frame that FlirNative.getImage filled (one value a pixel, 0 to 255
 * across the scaling range) goes to a luminance texture, and each pixel's value picks its colour
 * from the palette texture. The quad keeps Platform.FLIR_ASPECT; the cross hair marks the spot at
 * the centre and the metadata overlay shows the frame's readings in the selected unit.
 * getRGBAData renders the same into an offscreen framebuffer for a saved photo.
 */
package com.dalvavia.flircamera.view.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.model.TemperatureUnit;
import com.dalvavia.flircamera.view.gl.texample2.GLText;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Locale;

public class FlirPreview {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uFrame;\n" +
            "uniform sampler2D uPalette;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  float value = texture2D(uFrame, vTexCoord).r;\n" +
            "  gl_FragColor = texture2D(uPalette, vec2(value, 0.5));\n" +
            "}\n";
    private static final String LINE_VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";
    private static final String LINE_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "  gl_FragColor = uColor;\n" +
            "}\n";
    /**
     * Two lines through the centre of the image, where the spot temperature is measured.
     */
    private static final FloatBuffer CROSS_HAIR = GLProgram.floats(
            -0.08f, 0f, 0.08f, 0f,
            0f, -0.1f, 0f, 0.1f);

    private Context context;
    private GLText glText;
    private PaletteTexture paletteTexture;
    private TemperatureUnit.Units unit = TemperatureUnit.Units.Celsius;
    private int program;
    private int lineProgram;
    private int frameTexture;
    private ByteBuffer frame;
    private int[] viewport = {0, 0, 0, 0};
    private final float[] textMatrix = new float[16];

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Creates the frame texture and the programs; needs the GL context, so it runs in
     * onSurfaceCreated.
     */
    public void initGL(GLText glText) {
        this.glText = glText;
        frameTexture = GLProgram.texture(GLES20.GL_TEXTURE_2D);
        program = GLProgram.create(CameraPreview.VERTEX_SHADER, FRAGMENT_SHADER);
        lineProgram = GLProgram.create(LINE_VERTEX_SHADER, LINE_FRAGMENT_SHADER);
        GLProgram.logErrors("FlirPreview.initGL");
    }

    public void setPaletteTexture(PaletteTexture paletteTexture) {
        this.paletteTexture = paletteTexture;
    }

    public void setUnit(TemperatureUnit.Units unit) {
        this.unit = unit;
    }

    public void setViewport(int width, int height, boolean stretch) {
        viewport = GLProgram.viewport(width, height, Platform.FLIR_ASPECT, stretch);
    }

    /**
     * Uploads an x by y frame, first row at the top; values above 255 are clamped.
     */
    public void updateTexture(char[] data, int x, int y) {
        if (frame == null || frame.capacity() != x * y) {
            frame = ByteBuffer.allocateDirect(x * y);
        }
        frame.position(0);
        for (int i = 0; i < x * y; i++) {
            frame.put((byte) Math.min(255, data[i]));
        }
        frame.position(0);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, x, y, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
        GLProgram.logErrors("FlirPreview.updateTexture");
    }

    /**
     * Draws into the viewport last set; the quad and overlays use the viewport's own coordinates,
     * so mvpMatrix is not needed here. Without a FlirInfo the metadata overlay is left out.
     */
    public void renderGL(float[] mvpMatrix, boolean crossHairEnabled, boolean metadataEnabled, FlirInfo flirInfo) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uFrame"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, paletteTexture == null ? 0 : paletteTexture.getTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPalette"), 1);
        CameraPreview.drawQuad(program, CameraPreview.QUAD);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if (crossHairEnabled) {
            GLES20.glUseProgram(lineProgram);
            GLES20.glUniform4f(GLES20.glGetUniformLocation(lineProgram, "uColor"), 1f, 1f, 1f, 1f);
            int position = GLES20.glGetAttribLocation(lineProgram, "aPosition");
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, CROSS_HAIR);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glLineWidth(2f);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
        }

        if (metadataEnabled && flirInfo != null && glText != null) {
            Matrix.orthoM(textMatrix, 0, 0, viewport[2], 0, viewport[3], -1, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            glText.begin(1f, 1f, 1f, 1f, textMatrix);
            float y = viewport[3] - glText.getCharHeight();
            for (String line : getMetadata(flirInfo)) {
                glText.draw(line, 8, y);
                y -= glText.getCharHeight();
            }
            glText.end();
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLProgram.logErrors("FlirPreview.renderGL");
    }

    /**
     * The overlay's lines: the spot within the gain's range limits, min, max, emissivity and
     * background.
     */
    private String[] getMetadata(FlirInfo flirInfo) {
        return new String[]{
                "Spot " + Platform.getTemperatureAsString(flirInfo.mSpotTemp, unit, flirInfo.mRangeMinTemp, flirInfo.mRangeMaxTemp),
                "Min " + Platform.getTemperatureAsString(flirInfo.mMinTemp, unit, flirInfo.mRangeMinTemp, flirInfo.mRangeMaxTemp),
                "Max " + Platform.getTemperatureAsString(flirInfo.mMaxTemp, unit, flirInfo.mRangeMinTemp, flirInfo.mRangeMaxTemp),
                String.format(Locale.US, "E %.2f", flirInfo.mEmissivity),
                "Bg " + Platform.getBackgroundTemperatureAsString(flirInfo.mBackgroundTemp, unit)};
    }

    /**
     * Renders the view at width x height into an offscreen framebuffer and reads it back as RGBA
     * bytes, bottom row first. The buffer's position is 0.
     */
    public ByteBuffer getRGBAData(int width, int height, boolean crossHairEnabled, boolean metadataEnabled, FlirInfo flirInfo) {
        int[] framebuffer = new int[1];
        int[] texture = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            CameraApplication.error("FlirPreview.getRGBAData: framebuffer is not complete");
        }

        int[] surfaceViewport = viewport;
        setViewport(width, height, true);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        renderGL(null, crossHairEnabled, metadataEnabled, flirInfo);

        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.position(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteTextures(1, texture, 0);
        viewport = surfaceViewport;
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLProgram.logErrors("FlirPreview.getRGBAData");
        return pixels;
    }
}
