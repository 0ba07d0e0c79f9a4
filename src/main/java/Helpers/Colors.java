/*
 * Maps a stored colour index to a name for labels and to an ARGB value from a fixed RGB table.
 * Both arrays share the index, so an entry added to one needs a matching entry in the other.
 */
package Helpers;

import android.graphics.Color;

/**
 * The ten track colours offered in KonfigFarben. The index 0..9 is what the prefs
 * TrackColorHauptroute, TrackColorVariante and TrackColorActiveLog store.
 */
public class Colors {

	// Rot, Grün, Blau je Farbindex 0..9
	private static final int[][] FARBEN = {
		{   0,   0,   0 },  // 0 Schwarz
		{ 255,   0,   0 },  // 1 Rot
		{   0, 160,   0 },  // 2 Grün
		{   0,   0, 255 },  // 3 Blau
		{ 255, 220,   0 },  // 4 Gelb
		{ 255,   0, 255 },  // 5 Magenta
		{   0, 200, 255 },  // 6 Cyan
		{ 255, 140,   0 },  // 7 Orange
		{ 140,   0, 200 },  // 8 Violett
		{ 140,  80,  20 }   // 9 Braun
	};

	/**
	 * Same order as FARBEN: index i names the colour at FARBEN[i].
	 */
	private static final String[] FARBNAMEN = {
		"Schwarz", "Rot", "Grün", "Blau", "Gelb", "Magenta", "Cyan", "Orange", "Violett", "Braun"
	};


	/**
	 * Name of the colour for the spinner labels; "" outside 0..9.
	 */
	public static String getColorName(int index) {
		if (index<0 || index>=FARBNAMEN.length) return "";
		return FARBNAMEN[index];
	}


	/**
	 * ARGB value of the colour index with the given alpha 0..255; index outside 0..9 gives black.
	 */
	public static int getColor(int alpha, int index) {
		// Example: getColor(128, 1) gives Color.argb(128, 255, 0, 0), half-transparent red;
		// getColor(255, 12) falls back to index 0 and gives opaque black.
		if (index<0 || index>=FARBEN.length) index = 0;
		return Color.argb(alpha, FARBEN[index][0], FARBEN[index][1], FARBEN[index][2]);
	}
}
