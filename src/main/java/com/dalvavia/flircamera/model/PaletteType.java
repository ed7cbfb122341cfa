/*
 * Color palettes the user can choose from.
 */
package com.dalvavia.flircamera.model;

public enum PaletteType {
    IRON,
    GLOWBOW,
    GREY,
    RAIN,
    YELLOW
}
