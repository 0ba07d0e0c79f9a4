/*
 * Plain data holder for one row of a partner content list. The header fields mark where a new
 * section title starts, and the row fields carry the id, the sort key, the thumbnail and its state
 * flags, category numbers and a Ko value.
 */
package Records;

import android.graphics.Bitmap;

import com.Brimebex.Ko;

public class AllePartnerContentRecord {
	
// Zuerst mal die Kopfzeilen
	public String ContentArt = "";
	public String ContentTitel = "";
	public Boolean newTitel = false;
	
// Dann die konkreten Datenzeilen: 	
	public String Art = "";
	public String Sortierung = "";
	public String Id = "";
	public String Titel = "";
	public String Zusatz = "";
	public Bitmap thumbNail = null;
	public Boolean thumbVorhanden = false;
	public Boolean thumbGeladen = false;
	public Boolean thumbAmLaden = false;
	
	public int ArtNr = 0;
	public int OberkatNr = 0;
	public String Oberkat = "";
	public Ko Posi = new Ko();
	
}// class
