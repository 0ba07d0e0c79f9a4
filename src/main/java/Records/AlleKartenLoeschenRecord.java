/*
 * Plain row record used by several map lists. It holds a header flag plus a map's text and count
 * fields, and every field starts empty or at 0.
 */
package Records;

/**
 * Eine Zeile der Kartenlisten (Karten löschen, HKF-Karten, Kartenpartner, Teilkarten).
 */
public class AlleKartenLoeschenRecord {

// Zuerst die Kopfzeilen
	public boolean newTitel = false;		// true = erste Zeile einer neuen Kartengruppe

// Dann die konkreten Datenzeilen
	public String Titel = "";
	public String Massstab = "";
	public String KartenTyp = "";			// ST, DE, AT, AC, AL, HF, Maph...
	public String Prefix = "";
	public String PathBisZoom = "";			// Verzeichnis des Massstabs bzw. "x;y" der Startposition
	public String Logo = "";
	public String TourenArt = "";
	public int AnzahlKacheln = 0;
	public int Layer = 0;					// 1 = Karte hat Teilkarten (id.txt Feld 35)
}
