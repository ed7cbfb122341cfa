/*
 * Maps a PaletteType to the three Android resource ids the app uses for it: a view id, a vertical
 * drawable, and the texture drawable that MainGLSurfaceView decodes into a PaletteTexture. All
 * three are resolved once in the constructor and kept in final fields, so a Palette never changes
 * after it is built.
 */
package com.dalvavia.flircamera.view;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.PaletteType;

public class Palette {
    private final int id;
    private final PaletteType type;
    private final int verticalId;
    private final int textureResourceId;

    /**
     * Throws IllegalArgumentException from the first lookup for any type without a case; a null
     * type fails on the switch itself.
     */
    public Palette(PaletteType type) {
        this.type = type;
        this.id = getViewIdByType(type);
        this.verticalId = getVerticalIdByType(type);
        this.textureResourceId = getTextureResourceIdByType(type);
    }

    /**
     * Each of the three lookups covers the same five types, so a new PaletteType needs a case in
     * all of them or construction throws.
     */
    private int getTextureResourceIdByType(PaletteType type) {
        switch (type) {
            case IRON: return R.drawable.palette_iron_tex;
            case GLOWBOW: return R.drawable.palette_glowbow_tex;
            case GREY: return R.drawable.palette_grey_tex;
            case RAIN: return R.drawable.palette_rain_tex;
            case YELLOW: return R.drawable.palette_yellow_tex;
        }
        throw new IllegalArgumentException("PaletteType: " + type + " is not valid.");
    }

    private int getViewIdByType(PaletteType type) {
        switch (type) {
            case IRON: return R.id.palette_iron;
            case GLOWBOW: return R.id.palette_glowbow;
            case GREY: return R.id.palette_grey;
            case RAIN: return R.id.palette_rain;
            case YELLOW: return R.id.palette_yellow;
        }
        throw new IllegalArgumentException("PaletteType: " + type + " is not valid.");
    }

    private int getVerticalIdByType(PaletteType type) {
        switch (type) {
            case IRON: return R.drawable.vertical_iron;
            case GLOWBOW: return R.drawable.vertical_glowbow;
            case GREY: return R.drawable.vertical_grey;
            case RAIN: return R.drawable.vertical_rain;
            case YELLOW: return R.drawable.vertical_yellow;
        }
        throw new IllegalArgumentException("PaletteType: " + type + " is not valid.");
    }

    public int getTextureResourceId() {
        return this.textureResourceId;
    }

    public PaletteType getType() {
        return this.type;
    }

    /**
     * Unlike the other two ids, this one is a view id, not a drawable.
     */
    public int getId() {
        return this.id;
    }

    public int getVerticalId() {
        return this.verticalId;
    }
}
