/*
 * Builds the distinct, sorted list of POI folder names as Ordner objects.
 */
package Records;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Ein vom Benutzer definierter Ordner fuer die POIs auf dem Handy.
 */
public class Ordner {

	public String Name = "";

	public Ordner(String name) {
		Name = name;
	}

	/**
	 * Liefert jeden Ordnernamen der POIs einmal, alphabetisch sortiert (auch den leeren Namen, falls
	 * vorhanden).
	 */
	public static ArrayList<Ordner> GetOrdnerFromAllePois(ArrayList<AllePoisRecord> allePois) {
		ArrayList<String> namen = new ArrayList<>();
		for (AllePoisRecord poi : allePois) {
			// A null folder counts as empty, so null and "" end up as one entry.
			String name = (poi.Ordner == null) ? "" : poi.Ordner;
			if (!namen.contains(name)) {
				namen.add(name);
			}
		}
		// The sort ignores case but the duplicate check does not, so "Alpen" and "alpen" both
		// stay. Because the sort is stable, they keep the order in which they were first seen.
		Collections.sort(namen, String.CASE_INSENSITIVE_ORDER);

		ArrayList<Ordner> alleOrdner = new ArrayList<>();
		for (String name : namen) {
			alleOrdner.add(new Ordner(name));
		}
		return alleOrdner;
	}

}// class
