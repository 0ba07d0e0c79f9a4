/*
 * Holds a key for the program and a text for display; toString gives the text, which is what an
 * ArrayAdapter shows.
 */
package Helpers;

import android.widget.ArrayAdapter;

// Eintrag eines Spinners: Schluessel fuer das Programm, Wert als Anzeige
public class SpinAdapter {

	public String key;
	public String value;

	public SpinAdapter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	// Position des Eintrags mit diesem Schluessel, 0 wenn er fehlt
	public static int getSpinnerArrayItem(ArrayAdapter<SpinAdapter> adapter, String key) {
		// Returns the first match; a missing key also gives 0, just like a match at position 0.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).key.equals(key)) return i;
		}
		return 0;
	}
}
