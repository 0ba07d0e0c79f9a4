/*
 * Per parent category: its number and text, its POI count, and the category numbers it contains.
 */
package Records;

import java.util.ArrayList;

/**
 * Zusammenfassung einer POI-Oberkategorie: Anzahl POIs und die enthaltenen Kategorien (KatNr).
 */
public class PoiOberkatsInfo {

	public int OberkatNr = 0;
	public String OberkatText = "";
	public int anzahlPois = 0;
	public ArrayList<Integer> enthalteneKats = new ArrayList<>();

}// class
