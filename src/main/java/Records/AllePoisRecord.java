/*
 * Builds and maintains sorted lists of POI rows read from the app's private files directory.
 * readPhonePois scans the files, loads each POI through PoiDetailRecord2.loadPoiFromHandy, filters
 * it by status and folder, and converts it with GetAllePoisRecordFromPoi. It then inserts the row
 * at the place its Sortierung key gives and marks the header rows. The synchronized remove and
 * insert methods change the shared globalRef.AllePhonePois list in place and recompute the header
 * flags after each change, so the newTitel marks keep matching the order.
 */
package Records;

import android.graphics.Bitmap;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AllePoisRecord {

// Zuerst die Kopfzeilen
	public Boolean newTitel = false;
	

// Dann die konkreten Datenzeilen	
	public String PoiId = "";
	public String Titel = "";	
	public int KatNr = 0;
	public String Kat = "";
	public int OberkatNr = 0;
	public String Oberkat = "";  
	public Bitmap thumbNail = null;
	public Boolean thumbVorhanden = false;  // true, wenn der ThumbNail zum Poi gehört und nicht ein vorgegebener Default-ThumbNail ist
	/**
	 * GetAllePoisRecordFromPoi always sets thumbGeladen to true and thumbAmLaden to false, because
	 * the thumbnail is copied or generated right away.
	 */
	public Boolean thumbGeladen = false;
	public Boolean thumbAmLaden = false;
	
	public String fileName = "";
	public double PosiX = 0;
	public double PosiY = 0;
	public double distanz = 0;   // Entfernung zur letzten bekannten Position
	/**
	 * Fixed-width key built in GetAllePoisRecordFromPoi. The lists are kept in ascending
	 * String.compareTo order of this key.
	 */
	public String Sortierung = "";
	public int Status =1;
	public long LastUpdate = 0;
	public String Ordner = "";
	public Boolean privatePoi = false;
	
	
	 public AllePoisRecord() {
	    }

	  /**
	   * Linear search that returns the position of the first record whose PoiId matches, or -1
	   * when there is none or the list is empty. Example: ids ["a","b"] and "b" give 1. A null
	   * argument never matches, because equals(null) is false.
	   */
	  public static int getPoiIndex(String PoiId, ArrayList<AllePoisRecord> array){
          boolean gefunden = false;
          int index = 0;
          for (AllePoisRecord poi : array) {
              if(poi.PoiId.equals(PoiId)){
                  gefunden = true;
                  break;
              }
              index++;
          }
          if(!gefunden){
              index = -1;
          }
          return index;
      }

	public static ArrayList<AllePoisRecord> readPhonePois(boolean statusNullAuch){
		// "-1" as the folder filter turns folder filtering off.
		return readPhonePois(statusNullAuch, "-1");
	}


    public static ArrayList<AllePoisRecord> readPhonePois(boolean statusNullAuch, String ordnerFilter){
        ArrayList<AllePoisRecord> allePhonePois = new ArrayList<>();
        File[] fileList;

        GlobalRef globalRef = GPSTracks.getInstance().globalRef;

        fileList =  globalRef.appContext.getFilesDir().listFiles();
        int iCounter =0;

        for (File f : fileList) {
            String PoiAktId = "";
            // The name only has to contain "Poi_". Every occurrence is stripped to get the id, so
            // "Poi_123" becomes "123".
            if(f.getName().contains("Poi_") ){

                PoiAktId = f.getName().replace( "Poi_", "");
                PoiDetailRecord2 poi = PoiDetailRecord2.loadPoiFromHandy(PoiAktId);
                // A file named exactly "Poi_" gives an empty id and is skipped, as is any POI the
                // loader returns as null.
                if(poi != null && (PoiAktId.length() > 0) ) {
                    // POIs with Status 0 or below are kept only when statusNullAuch is true.
                    if(poi.Status > 0 || statusNullAuch){
                        if(ordnerFilter.equals("-1") || ordnerFilter.equals(poi.Ordner)) {
                            AllePoisRecord record = GetAllePoisRecordFromPoi(poi);
                            // Sortieren nach Sortierung:
                            iCounter = 0;

                            for (AllePoisRecord loopRecord : allePhonePois) {
                                if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
                                    iCounter = iCounter + 1;
                                }
                            }// for iCounter
                            allePhonePois.add(iCounter, record);
                        }

                    }
                }
            }// if enthält Poi_...
        }
        // Header flags are computed once, after every row has been placed.
        AllePoisRecord.BestimmeHeaderZeilenAllePoisRecordArray(allePhonePois);

        return allePhonePois;
    }

    public static AllePoisRecord GetAllePoisRecordFromPoi(PoiDetailRecord2 poi){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;
        AllePoisRecord record = new AllePoisRecord();
        record.PoiId = poi.PoiId;
        record.Titel= poi.Titel;
        record.newTitel = false;

        record.PosiX = poi.PosiX;
        record.PosiY = poi.PosiY;

        record.Kat = poi.Kat;
        record.KatNr = poi.KatNr;
        record.Oberkat = poi.Oberkat;
        record.OberkatNr = poi.OberkatNr;

        Ko poiKoordinate = new Ko(record.PosiX, record.PosiY);

        // Einmal Distanz ausrechnen -- da man sie für die Sortierung braucht.
        double distance = poiKoordinate.DistanceTo(globalRef.LastPosi);
        record.distanz = distance;

        // The list is ordered by String.compareTo on this key, so the numbers are written with
        // leading zeros to a fixed width. Example: OberkatNr 2, KatNr 15 and distance 340.5 give
        // "0000000002-0000000015-00000340.500", written with the decimal sign of the default locale.
        record.Sortierung = String.format("%010d-%010d-%012.3f", poi.OberkatNr, poi.KatNr, distance);  //  nach Entfernung

        // Without its own thumbnail the row gets a default image and thumbVorhanden stays false.
        // Otherwise it gets a mutable copy, so the row does not hold the POI's Bitmap object.
        if(poi.thumbNail == null){
            record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, poi.PoiId, poi.OberkatNr);
            record.thumbVorhanden = false;

        }else{
            record.thumbNail = poi.thumbNail.copy(poi.thumbNail.getConfig(), true);
            record.thumbVorhanden = true;
        }
        record.thumbGeladen = true;
        record.thumbAmLaden = false;

        record.Status = poi.Status;
        record.LastUpdate = poi.LastUpdate;
        record.Ordner = poi.Ordner;
        record.privatePoi = poi.privatePoi;

        return record;

    }

    /**
     * Walks the list in order and sets newTitel when a row's Kat differs from the previous row's
     * Kat. Example: Kat [Bar, Bar, Cafe] gives true, false, true. A leading row with an empty Kat
     * is not flagged, because the comparison starts from "". An empty list changes nothing.
     */
    public static void BestimmeHeaderZeilenAllePoisRecordArray(ArrayList<AllePoisRecord> allePhonePois){
        String MemoryHeaderZeile = "";
        for(int iCounter = 0; iCounter < allePhonePois.size(); iCounter++) {
            AllePoisRecord loop = allePhonePois.get(iCounter);

            if (!loop.Kat.equals(MemoryHeaderZeile)) {
                allePhonePois.get(iCounter).newTitel = true;
                MemoryHeaderZeile = loop.Kat;
            }else{
                allePhonePois.get(iCounter).newTitel = false;
            }
        }// for iCounter
    }

    /**
     * Removes every record with this id, duplicates included, and returns whether any was found.
     * Header flags are rebuilt only after a removal. Being static synchronized, it shares the
     * class lock with AllePhonePoisInsertId.
     */
    public static synchronized boolean AllePhonePoisRemoveId(String PoiId){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;

        boolean gefunden = false;
        for(Iterator<AllePoisRecord> itr = globalRef.AllePhonePois.iterator(); itr.hasNext();)
        {
            AllePoisRecord testRecord = itr.next();
            if(testRecord.PoiId.equals(PoiId) ){
                itr.remove();
                gefunden = true;

            }
        }// for itr
        if(gefunden){
            BestimmeHeaderZeilenAllePoisRecordArray(globalRef.AllePhonePois);
        }
        return gefunden;
    }

    public static synchronized void AllePhonePoisInsertId(PoiDetailRecord2 poi){
        GlobalRef globalRef = GPSTracks.getInstance().globalRef;

        // Removing first makes a repeated insert replace the old row instead of duplicating it.
        // The nested synchronized call re-enters the lock that is already held.
        AllePhonePoisRemoveId(poi.PoiId); // Zuerst entfernen
        AllePoisRecord record = GetAllePoisRecordFromPoi(poi);

        // Sortieren nach Sortierung:
        int iCounter = 0;

        // The same strictly-smaller count as in readPhonePois. It keeps the global list ordered
        // only if the list was ordered before.
        for( AllePoisRecord loopRecord : globalRef.AllePhonePois) {
            if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
                iCounter = iCounter + 1;
            }
        }// for iCounter
        globalRef.AllePhonePois.add(iCounter, record);
        BestimmeHeaderZeilenAllePoisRecordArray(globalRef.AllePhonePois);
    }

}
