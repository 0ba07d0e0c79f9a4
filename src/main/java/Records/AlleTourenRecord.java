/*
 * Builds and maintains sorted lists of tour rows read from the app's private files directory.
 * readPhoneTouren selects the track files, loads each tour through
 * TourDetailRecord2.loadTourFromHandy, filters it by PrStatus and folder, and converts it with
 * GetAlleTourenRecordFromTour. It then inserts the row by its Sortierung key and flags the rows
 * where Art changes. The conversion also builds a one-line summary with GetTourText and a
 * thumbnail, falling back to a bundled drawable picked by setDefaultThumbNail. The synchronized
 * remove and insert methods edit globalRef.AllePhoneTouren in place and redo the header flags.
 */
package Records;

import Helpers.Constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AlleTourenRecord {
	

// Dann Datenfelder
	public Boolean newTitel = false;
	public String Art = "";
	public String Sortierung = "";
	public String TrackId = "";
	public String Titel = "";
	public String Text = "";
	/**
	 * Kept as a String. It starts the sort key and chooses the default thumbnail, including codes
	 * such as "X1" or "X01".
	 */
	public String ArtNr = "";
	public Boolean thumbVorhanden = false;
	public Bitmap thumbNail = null;
	public Boolean thumbGeladen = false;
	public Boolean thumbAmLaden = false;
	public String fileName = "";

	/**
	 * Tours with PrStatus 0 or below are listed only when statusNullAuch is true.
	 */
	public int PrStatus = 1;
	public long PrModify = 0;
	/**
	 * For non-private tours the conversion overwrites this with
	 * globalRef.EditorialToursOrdnername.
	 */
	public String Ordner = "";
	public long OrdnerModify = 0;
	public Boolean privateTrack = false;

	
	public int PrSchoen = 0;
	public int PrSchwer = 0;
	public int PrHart = 0;
	
	public double PrLang = 0;
	public int PrHoch = 0;
	public int PrAbstieg = 0;
	public double PrZeit = 0;	
	public int PrHoPu = 0;
	public double PrPopularitat = 0;
	
	
	 public AlleTourenRecord() {
	    }

    public static ArrayList<AlleTourenRecord> readPhoneTouren(boolean statusNullAuch){
        // "-1" as the folder turns folder filtering off.
        return readPhoneTouren(statusNullAuch, "-1");
    }

    public static ArrayList<AlleTourenRecord> readPhoneTouren(boolean statusNullAuch, String ordner){
        ArrayList<AlleTourenRecord> allePhoneTouren = new ArrayList<>();
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;
        File[] fileList;
        fileList =  globalRef.appContext.getFilesDir().listFiles();
        int iCounter =0;
        for (File f : fileList) {
            String TourAktId = "";
            // Names containing "SingleTrack" are excluded even when they contain "Track_".
            // Otherwise "Track_42" gives the id "42".
            if(f.getName().contains("Track_")  && !f.getName().contains("SingleTrack") ){

                TourAktId = f.getName().replace( "Track_", "");
                TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy(TourAktId);
                // A file named exactly "Track_" gives an empty id and is skipped, as is any tour
                // the loader returns as null.
                if(tour != null && (TourAktId.length() > 0) ) {
                    if(tour.PrStatus > 0 || statusNullAuch){
                        // The filter uses the folder stored in the loaded tour, not the record's
                        // Ordner, which may be replaced during conversion.
                        if(ordner.equals("-1") || ordner.equals(tour.Ordner)) {
                            AlleTourenRecord record = GetAlleTourenRecordFromTour(tour);

                            // Sortieren nach Sortierung:
                            iCounter = 0;

                            for( AlleTourenRecord loopRecord : allePhoneTouren) {
                                if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
                                    iCounter = iCounter + 1;
                                }
                            }// for iCounter
                            allePhoneTouren.add(iCounter, record);
                        }
                    }
                }
            }// if enthält Track_...
        } //for
        AlleTourenRecord.BestimmeHeaderZeilenAlleTourenRecordArray(allePhoneTouren);
        return allePhoneTouren;
    }

    public static AlleTourenRecord GetAlleTourenRecordFromTour(TourDetailRecord2 tour){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;
        AlleTourenRecord record = new AlleTourenRecord();
        record.newTitel = false;
        record.Art = tour.Art;
        record.ArtNr = tour.ArtNr;

        // private Tracks bei Art nach PrModify, öffentliche nach OrdnerModify
        if( tour.privateTrack ){
            // The key is ArtNr, then Art, a dash and a timestamp-like number. Example: ArtNr "4",
            // Art "MTB", PrModify 1700 give "4MTB-1700". Compared as plain strings, so rows group
            // by their ArtNr and Art prefix.
            record.Sortierung = String.format("%s%s-%d", tour.ArtNr, tour.Art, tour.PrModify);  //  sortierung wie in Art --> im Moment nach Modifizieren
        }else{
            record.Sortierung = String.format("%s%s-%d", tour.ArtNr, tour.Art, tour.OrdnerModify);  //  sortierung wie in Art --> im Moment nach Modifizieren
        }


        record.TrackId = tour.TrackId;
        record.Titel = tour.Titel;

        // Text ist Kilometer, hoch, runter, Zeit, Schwierigkeit, etc.
        record.Text = GetTourText(tour, tour.PrLang, tour.PrHoch, tour.PrAbstieg, tour.PrZeit, tour.PrHoPu, globalRef.getString(R.string.sz_mum), tour.privateTrack);

        // Without its own thumbnail the row gets a default drawable and thumbVorhanden stays
        // false. Otherwise it gets a mutable copy of the tour's Bitmap.
        if(tour.thumbNail == null){
            record.thumbNail = setDefaultThumbNail(tour.TrackId, tour.ArtNr);
            record.thumbVorhanden = false;
        }else{
            record.thumbNail = tour.thumbNail.copy(tour.thumbNail.getConfig(), true);
            record.thumbVorhanden = true;
        }
        record.thumbGeladen = true;
        record.thumbAmLaden = false;
        record.PrStatus = tour.PrStatus;
        record.PrModify = tour.PrModify;
        record.OrdnerModify = tour.OrdnerModify;
        record.privateTrack = tour.privateTrack;
        record.Ordner = tour.Ordner;

        record.PrSchoen = tour.PrSchoen;
        record.PrSchwer = tour.PrSchwer;
        record.PrHart = tour.PrHart;

        record.PrLang = tour.PrLang;
        record.PrHoch = tour.PrHoch;
        record.PrAbstieg = tour.PrAbstieg;
        record.PrZeit = tour.PrZeit;
        record.PrHoPu = tour.PrHoPu;
        record.PrPopularitat = tour.PrPopularitat;

        // This must stay after the copy of tour.Ordner above, or the copy would undo the editorial
        // folder name for non-private tours.
        if( ! record.privateTrack){ record.Ordner = globalRef.EditorialToursOrdnername;  }

        return record;
    }

    // Diese Methode bestimmt für ein aufbereitetes bereits sortiertes Array, wo die Ueberschriftszeilen stehen.
    public static void BestimmeHeaderZeilenAlleTourenRecordArray(ArrayList<AlleTourenRecord> allePhoneTouren){
        // Example: Art [Rad, Rad, MTB] gives newTitel true, false, true. The first row is not
        // flagged if its Art is empty, because the comparison starts from "".
        int iCounter;
        String MemoryHeaderZeile = "";
        for(iCounter = 0; iCounter < allePhoneTouren.size(); iCounter++) {
            AlleTourenRecord loop = allePhoneTouren.get(iCounter);

            if (!loop.Art.equals(MemoryHeaderZeile)) {
                allePhoneTouren.get(iCounter).newTitel = true;
                MemoryHeaderZeile = loop.Art;
            }else{
                allePhoneTouren.get(iCounter).newTitel = false;
            }
        }// for iCounter
    }

    /**
     * Removes every row with this TrackId and returns whether any was removed. Header flags are
     * rebuilt only after a removal. It shares the class lock with AllePhoneTourenInsertId.
     */
    public static synchronized boolean AllePhoneTourenRemoveId(String TrackId){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;

        boolean gefunden = false;
        for(Iterator<AlleTourenRecord> itr = globalRef.AllePhoneTouren.iterator(); itr.hasNext();)
        {
            AlleTourenRecord testRecord = itr.next();
            if(testRecord.TrackId.equals(TrackId) ){
                itr.remove();
                gefunden = true;

            }
        }// for itr
        if(gefunden){
            BestimmeHeaderZeilenAlleTourenRecordArray(globalRef.AllePhoneTouren);
        }
        return gefunden;
    }

    public static synchronized void AllePhoneTourenInsertId(TourDetailRecord2 tour){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;

        // Removing first turns a repeated insert into a replacement. The nested synchronized call
        // re-enters the held lock.
        AllePhoneTourenRemoveId(tour.TrackId); // Zuerst entfernen
        AlleTourenRecord record = GetAlleTourenRecordFromTour(tour);

        // Sortieren nach Sortierung:
        int iCounter = 0;

        // The strictly-smaller count keeps the global list ascending only if it already was.
        for( AlleTourenRecord loopRecord : globalRef.AllePhoneTouren) {
            if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
                iCounter = iCounter + 1;
            }
        }// for iCounter
        globalRef.AllePhoneTouren.add(iCounter, record);
        BestimmeHeaderZeilenAlleTourenRecordArray(globalRef.AllePhoneTouren);
    }

	
	/**
	 * Picks a drawable by name from ArtNr and the last character of TrackId. Example: TrackId
	 * "T123" and ArtNr "4" give suffix "3" and "tour_mtb03". An empty TrackId or a non-digit last
	 * character gives suffix "8".
	 */
	public static Bitmap setDefaultThumbNail(String TrackId, String ArtNr){
		
		// Bestimme Bild, das statt Thumnail angezeigt wird, wenn keines da ist.

		String BildName = "";
		
		String LetztesZeichen = "8";
		if(TrackId.length() > 0){				    	
			LetztesZeichen = TrackId.substring(TrackId.length() - 1);								
		}				
		Integer iLetztesZeichen;
		// Nur Ziffern als letztes Zeichen zulassen, sonst "8"
		try{
			// Integer.decode serves only as a digit check. Its result is not used, and a failure
			// resets the suffix to "8".
			iLetztesZeichen = Integer.decode(LetztesZeichen);
		}catch(NumberFormatException ex){
			LetztesZeichen = "8";
		}
		
		// Codes of up to two characters, including the empty one, map to a base name. Unmatched
		// codes get "tour_wandern0", and the suffix is then appended. "X1", "X2" and any TrackId
		// containing "USER_" replace this with a fixed name without a suffix.
		if(ArtNr.length() < 3){
			
			
			if (ArtNr.equals("1") ) { BildName = "tour_fahrrad0";}
			if (ArtNr.equals("4") ) { BildName = "tour_mtb0";}
			if (ArtNr.equals("6") ) { BildName = "tour_skitouren0";}
			if (ArtNr.equals("7") ) { BildName = "tour_schneeschuh0";}
			if (ArtNr.equals("8") ) { BildName = "tour_alpin0";}
			if (ArtNr.equals("9") ) { BildName = "tour_nordicwalking0";}
			if (ArtNr.equals("12") ) { BildName = "tour_nordicwalking0";}
			if (ArtNr.equals("20") ) { BildName = "tour_mtb0";}
			if (ArtNr.equals("21") ) { BildName = "tour_winterwandern0";}
			
			if(BildName.length() < 1){ BildName = "tour_wandern0";}
			BildName = BildName + LetztesZeichen;
			
			if (ArtNr.equals("X1") ) { BildName = "tour_steinmitpfeil";}
			if (ArtNr.equals("X2") ) { BildName = "tour_steinmitpfeil";}
			
			if(TrackId.contains("USER_")){ BildName = "tour_gipfel";}

		}// if < 3
		
		// Three-character codes map to fixed names with no suffix. Any other three-character code,
		// or any longer ArtNr, leaves the name empty for the fallback below.
		if(ArtNr.length() == 3){

			if (ArtNr.equals("X01") ) { BildName = "tour_fahrrad07";}
			if (ArtNr.equals("X02") ) { BildName = "menu_suchen_touren";}
			if (ArtNr.equals("X03") ) { BildName = "tour_wandern07";}
			if (ArtNr.equals("X04") ) { BildName = "tour_mtb00";}
			if (ArtNr.equals("X21") ) { BildName = "tour_winterwandern00";} 
	
		}// if ArtNr == 3
		
		
		// A TrackId containing "ActiveLog" overrides every choice above.
		if(TrackId.contains("ActiveLog")){ BildName = "menu2_backup_letzte_aufzeichnung";
		}
		
		
		
		// The fallback applies only when no rule above set a name.
		if(BildName.length() < 1){ BildName = "menu2_touren";}  // 'Default'
		
	    // Default Image laden....
		
    	Resources myResources = GPSTracks.getInstance().getResources();
    	// BildName must name a drawable in the package "com.Brimebex".
    	Bitmap DefaultBitmap = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(BildName, "drawable", "com.Brimebex"));

		return DefaultBitmap;
		
	}  // Methode Bestimme Default-Bild, immer wenn kein Thumb angezeigt wird.  
	
	
	/**
	 * Joins the parts as "part, " and adds each part only when its value is positive. Example:
	 * PrLang 12.34, PrHoch 800, all other values 0 and no difficulty label give "12.3 km, ↑800 m".
	 * Numbers use the default locale's decimal sign. With no parts at all, the result is a single
	 * space.
	 */
	public static String GetTourText(TourDetailRecord2 tour, double PrLang, int PrHoch, int PrAbstieg, double PrZeit, int PrHoPu, String szMUM, boolean privateTrack)
	{
		String Text = "";
		// The TrackId test runs only when PrLang > 0, and then TrackId must not be empty. Ids
		// starting with "S" never show a length.
		if(PrLang > 0 && ! tour.TrackId.substring(0, 1).equals("S"))
		{
			Text = Text + String.format("%.1f", PrLang) + " km, ";
		}
		// Ascent and descent appear as one pair when both are positive; otherwise each one appears
		// alone if positive.
		if(PrHoch > 0 && PrAbstieg > 0)
		{
			Text = Text + String.format("\u2191%d m, \u2193%d m, ", PrHoch, PrAbstieg);
		}
		else
		{
			if(PrHoch > 0) { Text = Text + String.format("\u2191%d m, ", PrHoch); }
			if(PrAbstieg > 0) { Text = Text + String.format("\u2193%d m, ", PrAbstieg); }
		}
		if(PrZeit > 0) 
		{
			// Private tracks show the time through Constants.DezimalZeitInHHMMSS. All others use
			// DezimalZeitInHHBruch followed by "h".
			if(privateTrack){
				Text = Text + Constants.DezimalZeitInHHMMSS(PrZeit) + ", ";
			}else{
				Text = Text + Constants.DezimalZeitInHHBruch(PrZeit) + "h, ";
			}
		}
		
		// An empty label from GetSchwerShortLabel leaves out the difficulty part.
		String Schwer = TourDetailRecord2.GetSchwerShortLabel(tour.ArtNr, tour.PrSchwer);
		if(Schwer.length() > 0)
		{
			Text = Text + Schwer + ", ";	
		}

		// With a PrHoPu count the text ends with the count and szMUM, so no comma is left.
		// Otherwise the added space turns the final ", " into ",  ", which the replace removes.
		if(PrHoPu > 0 ) { Text = Text + String.format("%d", PrHoPu) + " " + szMUM;	}
		else{  Text = (Text + " ").replace(",  ", ""); }  // abschließendes Komma entfernen

		
		return Text;	
		
	}// Methode  GetTourText


}// class
