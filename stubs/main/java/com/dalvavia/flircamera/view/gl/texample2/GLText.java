/*
 * Stand-in for the GL text renderer that the app was built with, which no package registry
 * serves. It is written here from what its callers use: load renders the glyphs from the space to
 * the degree sign (the readings' unit) of a font asset into one texture, and draw puts a string on
 * screen as one textured quad a glyph, through the matrix given to begin (pixel coordinates, y
 * upwards).
 */
package com.dalvavia.flircamera.view.gl.texample2;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLText {
    private static final char FIRST = 32;
    private static final char LAST = '\u00B0';
    private static final int COLUMNS = 16;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec4 uColor;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(uColor.rgb, uColor.a * texture2D(uTexture, vTexCoord).a);\n" +
            "}\n";

    private final AssetManager assets;
    private final float[] widths = new float[LAST - FIRST + 1];
    private int cellWidth;
    private int cellHeight;
    private int textureSize;
    private int textureId;
    private int program;
    private float[] color;
    private float[] matrix;

    public GLText(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Renders the glyphs at size pixels, each in a cell padded by padX and padY, and uploads them;
     * needs the GL context. Returns false when the font can't be read.
     */
    public boolean load(String file, int size, int padX, int padY) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(assets, file);
        } catch (RuntimeException e) {
            return false;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(0xFFFFFFFF);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        cellHeight = (int) Math.ceil(Math.abs(metrics.bottom) + Math.abs(metrics.top)) + 2 * padY;
        float maxWidth = 0;
        for (char c = FIRST; c <= LAST; c++) {
            widths[c - FIRST] = paint.measureText(String.valueOf(c));
            maxWidth = Math.max(maxWidth, widths[c - FIRST]);
        }
        cellWidth = (int) Math.ceil(maxWidth) + 2 * padX;
        int rows = (LAST - FIRST) / COLUMNS + 1;
        textureSize = Integer.highestOneBit(Math.max(cellWidth * COLUMNS, cellHeight * rows) - 1) << 1;

        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (char c = FIRST; c <= LAST; c++) {
            int cell = c - FIRST;
            float x = (cell % COLUMNS) * cellWidth + padX;
            float y = (cell / COLUMNS) * cellHeight + padY - metrics.top;
            canvas.drawText(String.valueOf(c), x, y, paint);
        }

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return true;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Gives the cell height with both paddings included, whereas the texample2 GLText gives the
     * font's height without them, so lines spaced by this value stand 2 * padY further apart here.
     */
    public float getCharHeight() {
        return cellHeight;
    }

    public void begin(float red, float green, float blue, float alpha, float[] vpMatrix) {
        color = new float[]{red, green, blue, alpha};
        matrix = vpMatrix;
    }

    /**
     * Draws text with its lower left corner at x, y; characters outside the loaded glyphs show as
     * '?'.
     */
    public void draw(String text, float x, float y) {
        FloatBuffer vertices = ByteBuffer.allocateDirect(text.length() * 6 * 4 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        float cellU = (float) cellWidth / textureSize;
        float cellV = (float) cellHeight / textureSize;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cell = (c < FIRST || c > LAST ? '?' : c) - FIRST;
            float u = (cell % COLUMNS) * cellU;
            float v = (cell / COLUMNS) * cellV;
            float[] quad = {
                    x, y, u, v + cellV,
                    x + cellWidth, y, u + cellU, v + cellV,
                    x, y + cellHeight, u, v,
                    x + cellWidth, y, u + cellU, v + cellV,
                    x + cellWidth, y + cellHeight, u + cellU, v,
                    x, y + cellHeight, u, v};
            vertices.put(quad);
            x += widths[cell];
        }
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, color, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, text.length() * 6);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Only drops the colour and matrix, because each draw here has already issued its own glyphs
     * to GL, whereas the texample2 GLText gathers the quads drawn after begin in a batch and sends
     * them to GL when end is called.
     */
    public void end() {
        color = null;
        matrix = null;
    }
}
