/*
 * Robolectric shadows that log the thermal view's drawing into one static list. Each glDrawArrays
 * call is recorded as "lines", "text" or "quad" by its primitive mode, each glBindTexture as
 * "texture" plus its id, and each GLText.draw as its string. The list is shared by every test, so
 * tests clear it before recording.
 */
package com.dalvavia.flircamera.view;

import android.opengl.GLES20;

import com.dalvavia.flircamera.view.gl.texample2.GLText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what the thermal view draws, for tests: the GL draw calls and the text lines.
 */
public class RecordingGL {
    public static final List<String> drawn = new ArrayList<>();

    /**
     * The match is by substring, so "Bg 20.0" finds "Bg 20.0°C".
     */
    public static boolean drewText(String part) {
        for (String line : drawn) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Implements(GLES20.class)
    public static class Calls extends ShadowGLES20 {
        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Any mode other than GL_LINES and GL_TRIANGLES, such as a triangle strip, is recorded
            // as a quad.
            drawn.add(mode == GLES20.GL_LINES ? "lines" : mode == GLES20.GL_TRIANGLES ? "text" : "quad");
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            drawn.add("texture " + texture);
        }
    }

    /**
     * GLText is an app class, so this shadow applies only when its package is instrumented, as
     * SettingsTest configures.
     */
    @Implements(GLText.class)
    public static class Text {
        @Implementation
        protected void draw(String text, float x, float y) {
            drawn.add(text);
        }
    }
}
