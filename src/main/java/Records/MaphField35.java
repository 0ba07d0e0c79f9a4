/*
 * Parses field 35 of a partner map's id.txt into an array of sub-map records, one per
 * "#"-separated entry. Values are filled by position, and defaults stay wherever an entry is
 * short.
 */
package Records;

import Helpers.Constants;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Eine Teilkarte aus Feld 35 der id.txt einer Partnerkarte (Maph).
 * Feld 35 ist leer oder eine Liste von Teilkarten, getrennt durch "#"; die Werte einer
 * Teilkarte sind durch ";" getrennt, Zahlen mit "." als Dezimalzeichen:
 * Id;Titel;Untertitel;KoX;KoY;WidthPix;HeightPix;StartX;StartY;Logo
 * KoX/KoY = linke obere Ecke (Lon/Lat), WidthPix/HeightPix = Grösse in Pixel,
 * StartX/StartY = Startposition (Lon/Lat) beim Anzeigen.
 * Beispiel: "1;Zermatt;1:25'000;7.70;46.05;2000;1500;7.75;46.02;logo_zermatt.png"
 */
public class MaphField35 {

	public String Id = "";
	public String Titel = "";
	public String Untertitel = "";
	public double KoX = 0;
	public double KoY = 0;
	public int WidthPix = 0;
	public int HeightPix = 0;
	public double StartX = 0;
	public double StartY = 0;
	public String Logo = "";

	// Feld 35 in die einzelnen Teilkarten zerlegen; Einträge ohne Id werden übersprungen
	public static MaphField35[] getMaphField35Array(String feld35) {
		ArrayList<MaphField35> teilKarten = new ArrayList<MaphField35>();
		// A null field gives an empty array, and so does an empty string, because TextUtils.split
		// returns no parts for it.
		if (feld35 == null) return new MaphField35[0];

		for (String eintrag : TextUtils.split(feld35, "#")) {
			String[] w = TextUtils.split(eintrag, ";");
			// Entries with a blank first value are skipped, such as the empty piece after a
			// trailing "#". Id is the only value that is trimmed.
			if (w.length < 1 || w[0].trim().length() == 0) continue;

			MaphField35 m35 = new MaphField35();
			m35.Id = w[0].trim();
			// Each value is read only if the entry has that many parts. So "1;Zermatt" gives Id
			// "1" and Titel "Zermatt", and every number stays 0.
			if (w.length > 1) m35.Titel = w[1];
			if (w.length > 2) m35.Untertitel = w[2];
			// Numbers are parsed with 0 passed as the fallback.
			if (w.length > 3) m35.KoX = Constants.tryParseDouble(w[3], 0);
			if (w.length > 4) m35.KoY = Constants.tryParseDouble(w[4], 0);
			if (w.length > 5) m35.WidthPix = Constants.tryParseInt(w[5], 0);
			if (w.length > 6) m35.HeightPix = Constants.tryParseInt(w[6], 0);
			if (w.length > 7) m35.StartX = Constants.tryParseDouble(w[7], 0);
			if (w.length > 8) m35.StartY = Constants.tryParseDouble(w[8], 0);
			if (w.length > 9) m35.Logo = w[9];
			teilKarten.add(m35);
		}
		return teilKarten.toArray(new MaphField35[0]);
	}
}
