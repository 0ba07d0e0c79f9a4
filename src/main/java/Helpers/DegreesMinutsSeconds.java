/*
 * Converts one coordinate into the text fields of three notations and back. Every kalkuliereVon
 * method ends in kalkuliereVonDezimalgrad, which sets DezimalGrad and rebuilds all six text fields
 * from it, so the fields always describe the same value. The two clean methods turn raw text input
 * into the numbers these calculations take.
 */
package Helpers;

import java.util.Locale;

/**
 * Eine Koordinate (Länge oder Breite) in den drei Schreibweisen der App: Dezimalgrad,
 * Grad mit Dezimalminuten (Geocaching) und Grad, Minuten mit Dezimalsekunden. Die
 * TextFelder werden aus DezimalGrad gebildet; die kalkuliereVon...-Methoden setzen
 * DezimalGrad aus der jeweiligen Schreibweise. Ein negativer Wert (West, Süd) trägt
 * das Vorzeichen im Grad-Feld, Minuten und Sekunden sind immer positiv.
 */
public class DegreesMinutsSeconds {

	/**
	 * The only numeric state; all text fields are derived from it.
	 */
	public double DezimalGrad = 0;

	public String DezimalGrad_TextFeld = "";
	public String GradDezimalMinuten_Grad_TextFeld = "";
	public String GradDezimalMinuten_Dezimalminuten_TextFeld = "";
	public String GradMinutenDezimalsekunden_Grad_TextFeld = "";
	public String GradMinutenDezimalsekunden_Minuten_TextFeld = "";
	public String GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld = "";


	/**
	 * Füllt alle TextFelder. Beispiel: 8.54 gibt "8.54000", "8" "32.400" und "8" "32" "24.0".
	 */
	public void kalkuliereVonDezimalgrad(double pDezimalGrad) {
		DezimalGrad = pDezimalGrad;

		// The sign is handled once and only the magnitude is split, so -8.54 gives "-8" with the
		// same positive minutes and seconds as 8.54.
		String vorzeichen = pDezimalGrad < 0 ? "-" : "";
		double betrag = Math.abs(pDezimalGrad);

		// gerundet wird auf die angezeigten Stellen, damit nie 60 Minuten oder Sekunden erscheinen
		DezimalGrad_TextFeld = String.format(Locale.US, "%.5f", pDezimalGrad);

		// The whole value is rounded to thousandths of a minute before splitting, so any carry
		// moves into the degrees: 8.9999999 gives 539999.994, rounded to 540000, hence "9" and
		// "0.000" rather than "8" and "60.000".
		long tausendstelMinuten = Math.round(betrag * 60000.0);
		GradDezimalMinuten_Grad_TextFeld = vorzeichen + (tausendstelMinuten / 60000);
		// Example for 8.54: 512400 thousandths give 512400 / 60000 = 8 degrees and 32400 / 1000.0
		// = "32.400".
		GradDezimalMinuten_Dezimalminuten_TextFeld = String.format(Locale.US, "%.3f", (tausendstelMinuten % 60000) / 1000.0);

		// Same scheme in tenths of a second: 8.54 gives 307440, so 8 degrees, 19440 / 600 = 32
		// minutes and 240 / 10.0 = "24.0" seconds.
		long zehntelSekunden = Math.round(betrag * 36000.0);
		GradMinutenDezimalsekunden_Grad_TextFeld = vorzeichen + (zehntelSekunden / 36000);
		GradMinutenDezimalsekunden_Minuten_TextFeld = String.valueOf((zehntelSekunden % 36000) / 600);
		GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld = String.format(Locale.US, "%.1f", (zehntelSekunden % 600) / 10.0);
	}


	/**
	 * Grad mit Dezimalminuten, z.B. 47 und 22.8 gibt 47.38.
	 */
	public void kalkuliereVonGradDezimalMinuten(int pGrad, double pDezimalMinuten) {
		// Only pGrad carries the sign, and the minutes are taken as a magnitude: -47 and 22.8 give
		// -(47 + 22.8 / 60) = -47.38. With pGrad 0 the result is never negative.
		double wert = Math.abs(pGrad) + Math.abs(pDezimalMinuten) / 60.0;
		kalkuliereVonDezimalgrad(pGrad < 0 ? -wert : wert);
	}


	/**
	 * Grad, Minuten und Dezimalsekunden, z.B. 8, 32 und 24.0 gibt 8.54.
	 */
	public void kalkuliereVonGradMinutenDezimalsekunden(int pGrad, int pMinuten, double pDezimalSekunden) {
		// Example: -8, 32 and 24.0 give -(8 + 0.5333 + 0.0067) = -8.54.
		double wert = Math.abs(pGrad) + Math.abs(pMinuten) / 60.0 + Math.abs(pDezimalSekunden) / 3600.0;
		kalkuliereVonDezimalgrad(pGrad < 0 ? -wert : wert);
	}


	/**
	 * Eingabe aus einem Textfeld: nur Ziffern und ein führendes Minus zählen, sonst 0.
	 */
	public int cleanStringForInt(String pText) {
		if (pText == null) return 0;
		String s = pText.trim();
		StringBuilder sb = new StringBuilder();
		// Examples: " -12.7" gives -12 because reading stops at the first point or comma; "1a2"
		// gives 12 because other characters are skipped; "" or "-" gives 0 through the caught
		// exception.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) sb.append(c);
			else if (c == '-' && sb.length() == 0) sb.append(c);
			else if (c == '.' || c == ',') break; // Nachkommastellen fallen weg
		}
		try {
			return Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}


	/**
	 * Eingabe aus einem Textfeld: Komma gilt als Dezimalpunkt, andere Zeichen fallen weg, sonst 0.
	 */
	public double cleanStringForDouble(String pText) {
		if (pText == null) return 0;
		// Examples: "8,54" gives 8.54; "1.2.3" keeps both points, fails to parse and gives 0; a
		// lone "-" also gives 0.
		String s = pText.trim().replace(',', '.');
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c) || c == '.') sb.append(c);
			else if (c == '-' && sb.length() == 0) sb.append(c);
		}
		try {
			return Double.parseDouble(sb.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
