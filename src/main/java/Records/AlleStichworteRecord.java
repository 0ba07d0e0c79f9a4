/*
 * Row record for keyword search results. It also carries a thumbnail and three flags that track
 * whether a thumbnail exists, is loaded or is loading.
 */
package Records;

import android.graphics.Bitmap;

/**
 * Zeile der Stichwortsuche (cmd=GetSuchenOrte). newTitel markiert die erste Zeile einer neuen Art
 * (Gruppenkopf). IdOderKoordinate: 6 Zeichen = Tour, 8 Zeichen = POI, "X/Y" = Koordinate.
 * Strings starten leer, nicht null.
 */
public class AlleStichworteRecord {

// Zuerst mal die Kopfzeilen
	public Boolean newTitel = false;

// Dann die konkreten Datenzeilen:
	public String Art = "";
	public String Sortierung = "";
	public String IdOderKoordinate = "";
	public String Titel = "";
	public String Zusatz = "";
	/**
	 * The only field that starts as null.
	 */
	public Bitmap thumbNail = null;
	public Boolean thumbVorhanden = false;
	public Boolean thumbGeladen = false;
	public Boolean thumbAmLaden = false;

}// class
