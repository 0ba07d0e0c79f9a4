/*
 * Holds the app-wide mutable state in one object, which other code reaches through
 * GPSTracks.getInstance().globalRef. It keeps settings with their defaults, the Android context,
 * the map canvas and storage directories, and the in-memory lists and maps of tours, POIs, partner
 * content and keywords. The four index lookups scan their list by id and return the first match or
 * -1, so callers must check for -1 before using the result. Fields are public and read or written
 * with no locking; only the background reader of the phone lists synchronizes, on the record
 * classes.
 */
package Records;

import Helpers.AdSense;

import android.content.Context;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.MapCanvasActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class GlobalRef {

	public String Server = "";
	public String Imei = "";
	public String Href2 = "";
	public int MaxKacheln = 100;

	public MapCanvasManager mapCanvas = null;
	public Context appContext = null;
	public MapCanvasActivity mapCanvasActivity = null;
	public File SdMapsDir = null;
	public File SdMediaDir = null;

	
	/**
	 * Searched by getAlleTourenIndex. Positions stay valid only until the list is changed, so an
	 * index should be used straight after the lookup.
	 */
	public ArrayList<AlleTourenRecord> AlleTouren = new ArrayList<>();
	/**
	 * Reassigned as a whole by ReadAllePhoneTourenAndAllePhonePoisAsThread rather than changed in
	 * place, so code that needs the newest list must read this field again.
	 */
	public ArrayList<AlleTourenRecord> AllePhoneTouren = new ArrayList<>();
	/**
	 * A TreeMap, so iterating over the details follows the sorted order of their string keys, not
	 * insertion order.
	 */
	public TreeMap<String, TourDetailRecord2> TourenDetails = new TreeMap<>();
	public ArrayList<AllePoisRecord> AllePois = new ArrayList<>();
	public ArrayList<AllePoisRecord> AllePhonePois = new ArrayList<>();
	public TreeMap<String, PoiDetailRecord2> PoisDetails = new TreeMap<>();
	public ArrayList<PoiOberkatsInfo> Oberkats = new ArrayList<>();
	public ArrayList<AllePartnerContentRecord > AllePartnerContent = new ArrayList<>();
	public ArrayList<AlleStichworteRecord> AlleStichworte = new ArrayList<>();
	public Ko AlleSuchenKoordinaten = new Ko();
	public String Version = "2.31";

	public String LastMapType = "";
	public int LastZoomLevel = 12;
	public Ko LastPosi = new Ko();

	public boolean isEmulator = false;
	public boolean isChrigel = false;
	public boolean applicationIsActive = true;

	public AdSense adSense = null;
	public float KartenScale = 1f;
	
	public int SchwellwertMagnetischerKompass = 10;
	public int UtmZone = 32;
	public boolean SouthHemi = false;
	public boolean MultiMediaAktiv = false;
	public boolean gANullFixDone = false;

	public boolean isSdkAb3 = false;
	public String DeviceId = null;
	public boolean isTablet = false;

	public boolean KartenVomServerLaden = true;
	public boolean MapZentrumAnzeigen = true;
	public boolean MassstabAnzeigen = true;
	public boolean ZoomInStufen = false;
	
	public int TrackColorHauptroute = 5; 
	public int TrackColorVariante = 3;
	public int TrackColorActiveLog = 1;
	public int TrackLinienDicke = 10;
	public int TrackTransparenz = 102;
	public boolean FreundeHauptschalter = false;
	public String Sprache = "d";
	public int TourenUmkreisMeter = 3000;
	public int PoisUmkreisMeter = 5000;
	public String KuId = "";
	public String Benutzername = "";
	public String Passwort = "";
	public String TourenWptsLaden = "";
	public boolean TourenStartJump = true;
    public boolean KarteBewegungsrichtung = true;
	public int TageTourenFotosCaching = 3;
	public int AutoplayStandardRange = 50;
	public int KoordinatenSystem = 1; 
	public String LastServerLogin= "2001-03-24"; 
	public String FreigeschalteneKarten = "INIT";
	public String Partner = "";
	public boolean PartnerWahlAutomatisch = true;
	public String AktuellsterRelease = "0.00";
	public String OverlayLastUpdate = "101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@"; 
	public String WerbeLogoNamen = "";
	public String WerbeSpruch = "";
	public String PartnerSelected = "";
	public String PartnerTouren = "";
	public String PartnerPois= "";
	public boolean FreundeImHintergrundAktiv = false;
	
	
	public int GpsMaxUngenauigkeit = 100;
	public int SchwellwertAbstand = 10;
	public boolean AufzeichnungAktiv = false;
	public boolean MagnetischerKompass = false;
	public boolean KachelCachingEinV2 = true;

	public boolean KarteSkalieren2 = true;
	public int KachelnAvailable = 200;
	public boolean AgbTourenAkzeptiert = false;
	public String OpenstreetmapTileServer = ""; 
	public String OpenstreetmapTileKey = ""; 
	public String OpentopomapTileServer = ""; 
	public String OpentopomapTileKey = ""; 
	public String KartenAblaufDaten = "";

	public boolean OrientationLandscape = false;
	public boolean PinchZoomWechseltMstNicht = true;
	public int AnzahlDownloadVersuche = 1;
	
	public long SynchTourenLastTime = 0;
	public int SynchTourenIntervalH = 24;
	public int SynchTourenMode = 1;
	public int SchwellwertHohe = 25;
	public int Geoid = 0;
	public String LetzterTourenOrdner = "";
	public String LetzteTourenKategorie = "";
	public String LetzterPoiOrdner = "";
	public int LetztePoiKategorie = 463;
	public String EditorialToursOrdnername = "";
	
	public int HikeAppCh = 0;
	public int VeloAppCh = 0;
	public int SteepCh = 0;
	
	public int DatenFelderAnzahl = 0;
	public int Datenfeld1 = 0;
	public int Datenfeld2 = 2;
	public int Datenfeld3 = 16;
	public int Datenfeld4 = 8;

	/**
	 * Resolves a string resource through appContext, so it can only be called after appContext has
	 * been set; while appContext is still null the call throws a NullPointerException.
	 */
	public String getString(int nr){
		return appContext.getString(nr);
	}

	/**
	 * Compares the argument with equals against each record's TrackId from the front and returns
	 * the first matching position, or -1 for an empty list or no match. A record whose TrackId is
	 * null would throw here.
	 */
	public int getAlleTourenIndex(String TrackId) {

		for (int i = 0; i < AlleTouren.size(); i++) {
			if (AlleTouren.get(i).TrackId.equals(TrackId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same linear scan over AllePartnerContent, but the argument is matched against each record's
	 * Id field.
	 */
	public int getAllePartnerContentIndex(String TrackId) {

		for (int i = 0; i < AllePartnerContent.size(); i++) {
			if (AllePartnerContent.get(i).Id.equals(TrackId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches the argument against each keyword record's IdOderKoordinate field and returns the
	 * first hit or -1.
	 */
	public int getAlleStichworteArrayIndex(String TrackId) {

		for (int i = 0; i < AlleStichworte.size(); i++) {
			if (AlleStichworte.get(i).IdOderKoordinate.equals(TrackId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same pattern over AllePois by PoiId. Each call costs one pass over the list, so repeated
	 * lookups in a loop grow with the square of the list size.
	 */
	public int getAllePoisArrayIndex(String PoiId) {

		for (int i = 0; i < AllePois.size(); i++) {
			if (AllePois.get(i).PoiId.equals(PoiId)) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Returns at once and does the reading on a new thread. Each list is replaced by a new
	 * instance; anyone still holding the old list reference keeps it as it was. Reading and
	 * replacing hold the lock of the inserts and removes of that list, so none of them is lost.
	 * The tours are read before the POIs.
	 */
	public static void ReadAllePhoneTourenAndAllePhonePoisAsThread() {
		new Thread(new Runnable() {
			public void run() {

				// The shared instance is fetched inside the thread, so the new lists go to
				// whatever GlobalRef is current when the thread runs.
				GlobalRef globalRef = GPSTracks.getInstance().globalRef;
				synchronized (AlleTourenRecord.class) {
					globalRef.AllePhoneTouren = AlleTourenRecord.readPhoneTouren(false);
				}
				synchronized (AllePoisRecord.class) {
					globalRef.AllePhonePois = AllePoisRecord.readPhonePois(false);
				}

			}
		}).start();

	}

}
