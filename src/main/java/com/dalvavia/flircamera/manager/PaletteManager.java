/*
 * Keeps one Palette per registered PaletteType in a static map built when the class loads, and
 * offers lookups by type and by palette id.
 */
package com.dalvavia.flircamera.manager;

import com.dalvavia.flircamera.model.PaletteType;
import com.dalvavia.flircamera.view.Palette;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates and manages all available Palettes.
 */
public class PaletteManager {
	/**
	 * HashMap gives no iteration order, so getPalettes() and the id search below visit palettes in
	 * no fixed order.
	 */
	private static HashMap<PaletteType, Palette> palettes = new HashMap<>();
	static {
		palettes.put(PaletteType.IRON, new Palette(PaletteType.IRON));
		palettes.put(PaletteType.GLOWBOW, new Palette(PaletteType.GLOWBOW));
		palettes.put(PaletteType.GREY, new Palette(PaletteType.GREY));
		palettes.put(PaletteType.RAIN, new Palette(PaletteType.RAIN));
		palettes.put(PaletteType.YELLOW, new Palette(PaletteType.YELLOW));
	}
	
	/**
	 * Get the palette from a given type.
	 *
	 * @param type  type of requested palette
	 *
	 * @return requested palette or {@code null} if palette not found
	 */
	public static Palette getPalette(PaletteType type) {
		// Returns null for a null argument or for any type not registered in the static block.
		return palettes.get(type);
	}
	
	/**
	 * Get all available palettes.
	 *
	 * @return all available palettes
	 */
	public static ArrayList<Palette> getPalettes() {
		ArrayList<Palette> list = new ArrayList<>(palettes.size());
		for (Palette palette : palettes.values()) {
			list.add(palette);
		}
		return list;
	}
	
	/**
	 * Get the corresponding PaletteType for a given palette id.
	 *
	 * @param id  the id of the according palette
	 *
	 * @return the Palette type. If palette not found it returns the default palette type.
	 */
	public static PaletteType getActivePaletteTypeById(int id) {
		// A linear search over the registered palettes. An id that matches none falls back to IRON
		// rather than null.
		for (Palette palette : palettes.values()) {
			if (palette.getId() == id) {
				return palette.getType();
			}
		}
		return PaletteType.IRON;
	}
}
