/*
 * Category record with its parent category, plus a lookup of a category's position by number.
 */
package Records;

import java.util.ArrayList;

/**
 * Eine POI-Kategorie mit ihrer Oberkategorie, aus dem "KATS"-Record von GetPoisHeaderAmPunkt
 * (KatNr@KatText@OberkatNr@OberkatText).
 */
public class PoiKats {

	public int KatNr = 0;
	public String KatText = "";
	public int OberkatNr = 0;
	public String OberkatText = "";

	/**
	 * Liefert die Position der Kategorie katNr im Array. Ist sie nicht enthalten, wird 0 geliefert
	 * (nie -1), da der Aufrufer den Index ungeprueft verwendet.
	 */
	public static int getOberkatIndexArray(int katNr, ArrayList<PoiKats> poiKats) {
		// Linear scan from the front, so with duplicate KatNr values the first position is
		// returned.
		for (int i = 0; i < poiKats.size(); i++) {
			if (poiKats.get(i).KatNr == katNr) {
				return i;
			}
		}
		return 0;
	}

}// class
