/*
 * A palette's colour strip as a GL texture: the thermal image looks up each pixel's value, from 0
 * at the left (cold) to 1 at the right (hot).
 */
package com.dalvavia.flircamera.view.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class PaletteTexture {
    private int textureId;

    /**
     * Must run on the GL thread; the pixels are uploaded before it returns, so the caller may
     * recycle the bitmap right after.
     */
    public void init(Bitmap bitmap) {
        textureId = GLProgram.texture(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLProgram.logErrors("PaletteTexture.init");
    }

    public int getTextureId() {
        return textureId;
    }
}
