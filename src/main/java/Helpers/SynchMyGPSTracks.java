package Helpers;

import Records.AllePoisRecord;
import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.Brimebex.GPSTracks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SynchMyGPSTracks implements DownloadInternetDataThreadInterface {
	// -----------------------------------------------------------------------------------
    // Defines MessageHandler Msg Keys
	// -----------------------------------------------------------------------------------
	public final static int MESSAGE_SCAN_LOCAL_TOUREN_DIR = 9001;   
	public final static int MESSAGE_GET_TOUREN_TODO_LISTE = 9002;   
	public final static int MESSAGE_START_DOWNLOAD_TOUREN = 9003;   
	public final static int MESSAGE_SCAN_LOCAL_POIS_DIR = 9004;   
	public final static int MESSAGE_GET_POIS_TODO_LISTE = 9005;   
	public final static int MESSAGE_START_DOWNLOAD_POIS = 9006;   
	
	// --------------------------------------------------------------------------------------------------------------
    // class level objects
    // --------------------------------------------------------------------------------------------------------------
	Handler mainThreadHandler = new Handler();
	SynchMyGPSTracks self = this;

	// -----------------------------------------------------------------------------------
    // Handler für die einzelnen Synch-Schritte
	// -----------------------------------------------------------------------------------
	Handler synchMyGPSTracksHandler;
	private ArrayList<AlleTourenRecord> allePhoneTouren; // Liste der auf Handy vorhanden Touren
	private ArrayList<AlleTourenRecord> synchToDosTouren = new ArrayList<AlleTourenRecord>(); // Liste der Touren die auf dem Server dem Handy gegenüber neuer sind	
	private String PhoneTourenStatusList = "";  
	private ArrayList<AllePoisRecord> allePhonePois; // Liste der auf Handy vorhanden Pois
	private ArrayList<AllePoisRecord> synchToDosPois = new ArrayList<AllePoisRecord>(); // Liste der Pois die auf dem Server dem Handy gegenüber neuer sind	
	private String PhonePoisStatusList = "";  
	
	private Boolean PoisDownloadGestartet = false;
		
    // ------------------------------------------------------------------------------------------
    // Globale Variablen
    // ------------------------------------------------------------------------------------------
    GlobalRef globalRef;
    
    // ------------------------------------------------------------------------------------------
    // MessageHandler des Aufrufers
    // ------------------------------------------------------------------------------------------
	Handler parentMessageHandler;
	 
    // ------------------------------------------------------------------------------------------
    // Dialogfenster für Wartemeldungen
    // ------------------------------------------------------------------------------------------
	BitteWarten bitteWarten;

	int Runnable_Key = 0;
	private Runnable SynchRunnable = new Runnable() {
 		@Override
		public void run() {
 			String szQuery;
 			String postData;
 			switch (Runnable_Key) {
				case MESSAGE_SCAN_LOCAL_TOUREN_DIR:
					// -----------------------------------------------------------------------------
					// aktuelle Liste aller Privaten-Touren auf dem Handy erstellen
					// -----------------------------------------------------------------------------
					allePhoneTouren = AlleTourenRecord.readPhoneTouren(true);
					for (int iCounter = 0; iCounter < allePhoneTouren.size(); iCounter++) {
						AlleTourenRecord loopRecord = allePhoneTouren.get(iCounter);
						if (!loopRecord.TrackId.equals("ActiveLog"))
						   if (loopRecord.privateTrack) PhoneTourenStatusList += "PriTrack|" + Constants.stringEncodeUtf8(loopRecord.TrackId) + "|" + loopRecord.PrModify + "|" + Constants.stringEncodeUtf8(loopRecord.Ordner) + "|" + loopRecord.OrdnerModify + "|" + loopRecord.PrStatus + "@";
					}
					Constants.sendMessage(synchMyGPSTracksHandler,MESSAGE_GET_TOUREN_TODO_LISTE,0,20);
					break;
				case MESSAGE_GET_TOUREN_TODO_LISTE: {
					// -----------------------------------------------------------------------------
					// Daten aus dem Internet laden
					// -----------------------------------------------------------------------------
					szQuery =  globalRef.Href2;
					postData = "cmd=SynchGetTourenToDoListe";
					postData = postData + "&KuId=" + globalRef.KuId;
					postData = postData + "&Liste=" + PhoneTourenStatusList;
					final DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(self, "SynchGetTourenToDoListe", szQuery, postData);
					downloadInternetDataThread.start();		
					break;
					} 
				case MESSAGE_START_DOWNLOAD_TOUREN: {
					// -----------------------------------------------------------------------------
					// Diese Routine wird nur gestartet wenn vorab allePhoneTouren neu geladen wurde
					// -----------------------------------------------------------------------------
					final DownloadManager dlm = new DownloadManager();
					for (int iCounter = 0; iCounter < synchToDosTouren.size(); iCounter++) {
						AlleTourenRecord toDo = synchToDosTouren.get(iCounter);
						// hinzufügen zu Download-Liste
						if (toDo.newTitel && toDo.privateTrack && toDo.thumbAmLaden) dlm.addDownloadObject(toDo.TrackId, "LoadPrivateTourFromServer", "", false, 0, 0, null);
						if (toDo.newTitel && !toDo.privateTrack && toDo.thumbAmLaden) dlm.addDownloadObject(toDo.TrackId, "LoadTourFromServer", "", false, 0, 0, null);
						// hochladen des lokalen Inhalts
						if (toDo.newTitel && toDo.privateTrack && toDo.thumbGeladen) dlm.addDownloadObject(toDo.TrackId, "SendPrivateTourToServer", "", false, 0, 0, null);
						if (toDo.newTitel && !toDo.privateTrack && toDo.thumbGeladen) {
							TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy(toDo.TrackId);
							// Daten updaten mit OrdnerNummer und Modifydate from Server
							tour.Ordner = toDo.Ordner;
							tour.OrdnerModify = toDo.OrdnerModify;
							// und speichern
							tour.saveTourOnHandy(true);
						}
					}
					// downloads starten						
					dlm.startDownloadManager(synchMyGPSTracksHandler, null, bitteWarten);	
					break;
					}
				case MESSAGE_SCAN_LOCAL_POIS_DIR:
					// -----------------------------------------------------------------------------
					// aktuelle Liste aller Privaten-POis auf dem Handy erstellen
					// -----------------------------------------------------------------------------
					allePhonePois = AllePoisRecord.readPhonePois(true);
					for (int iCounter = 0; iCounter < allePhonePois.size(); iCounter++) {
						AllePoisRecord loopRecord = allePhonePois.get(iCounter);
						if (loopRecord.privatePoi) PhonePoisStatusList += "PriPoi|" + Constants.stringEncodeUtf8(loopRecord.PoiId) + "|" + loopRecord.LastUpdate + "|" + loopRecord.Status + "@";
					}
					Constants.sendMessage(synchMyGPSTracksHandler,MESSAGE_GET_POIS_TODO_LISTE,0,20);
					break;
				case MESSAGE_GET_POIS_TODO_LISTE: {
					// -----------------------------------------------------------------------------
					// Daten aus dem Internet laden
					// -----------------------------------------------------------------------------
					szQuery =  globalRef.Href2;
					postData = "cmd=SynchGetPoisToDoListe";
					postData = postData + "&KuId=" + globalRef.KuId;
					postData = postData + "&Liste=" + PhonePoisStatusList;
					final DownloadInternetDataThread downloadInternetDataThreadPois = new DownloadInternetDataThread(self, "SynchGetPoisToDoListe", szQuery, postData);
					downloadInternetDataThreadPois.start();		
					break;
					} 
				case MESSAGE_START_DOWNLOAD_POIS: {
					// -----------------------------------------------------------------------------
					// Diese Routine wird nur gestartet wenn vorab allePhonePOis neu geladen wurde
					// -----------------------------------------------------------------------------
					final DownloadManager dlmPois = new DownloadManager();
					for (int iCounter = 0; iCounter < synchToDosPois.size(); iCounter++) {
						AllePoisRecord toDo = synchToDosPois.get(iCounter);
						// hinzufügen zu Download-Liste
						if (toDo.newTitel && toDo.thumbAmLaden) dlmPois.addDownloadObject(toDo.PoiId, "LoadPrivatePoiFromServer", "", false, 0, 0, null);
						if (toDo.newTitel && toDo.thumbGeladen) dlmPois.addDownloadObject(toDo.PoiId, "SendPrivatePoiToServer", "", false, 0, 0, null);
					}
					// downloads starten						
					dlmPois.startDownloadManager(synchMyGPSTracksHandler, null, bitteWarten);	
					break;
					}
			}					
		}};

    public SynchMyGPSTracks(Handler ParentMessageHandler, BitteWarten _bitteWarten) { 
 	   // ------------------------------------------------------------------------------------------
	   // Objekte auf lokale Referenzen kopieren
	   // ------------------------------------------------------------------------------------------
       // Ursprungs-Class-Objekt
       // ---------------------------------------------
	   globalRef = GPSTracks.getInstance().globalRef;
    
	   // ---------------------------------------------
       // MessageHandler aus dem Konstruktor zwischenspeichern 
       // ---------------------------------------------		
       parentMessageHandler = ParentMessageHandler; 
       
	   // ---------------------------------------------
       // bitteWarten-Objekt aus Aufrufs Konstruktor 
	// per Parameter zwischenspeichern
       // ---------------------------------------------		
   		bitteWarten = _bitteWarten; 
   }	
	  

	// true, wenn der Synch gestartet wurde (dann endet er mit Meldung 49 an den Aufrufer)
	public boolean StartSynchIfAllOk() {
		// überprüfen ob neuer Synch gestartet werden soll
		// und wenn ja gegebenenfalls nur bei Wifi Verbindung
		if (globalRef.SynchTourenMode == 0) {
			// Synch deaktiviert, Zeitpunkt wird aber trotzdem auf jetzt gesetzt
			// damit bei nächster Aktivierung nicht sofort synch gestartet wird
			UpdateSynchTourenLastTime();
		}
		// KuId gefüllt ?
		else if (globalRef.KuId.length() == 0) {
			// Synch deaktiviert
			// Zeitpunkt wird aber trotzdem auf jetzt gesetzt
			// damit bei nächster Aktivierung nicht sofort synch gestartet wird
			UpdateSynchTourenLastTime();
		}
		// KartenVomServerLaden an oder Abgeschaltet
		else if (!globalRef.KartenVomServerLaden) {
			// Synch deaktiviert
			// Zeitpunkt wird aber trotzdem auf jetzt gesetzt
			// damit bei nächster Aktivierung nicht sofort synch gestartet wird
			UpdateSynchTourenLastTime();
		}
		else  {
			// Synch prüfen
			long jetzt = Constants.secSeit1970();
			if ((globalRef.SynchTourenLastTime + globalRef.SynchTourenIntervalH * 3600) <= jetzt) {
				// Synchzeitpunkt erreicht
				// aber nur starten wenn WifiVerbindung exisitiert oder allgemein erlaubt ist
				if ((globalRef.SynchTourenMode == 2) && (!Constants.isWifiConnection())) {
					// derzeit keine WifiVerbindung
					// Zeitpunkt wird aber trotzdem auf jetzt gesetzt
					UpdateSynchTourenLastTime();
				}
				else {
					// Synch starten
					StartSynch();
					return true;
				}
			}
		}
		return false;
	}
	
	public void UpdateSynchTourenLastTime() {
		// lokales Objekt für Preferenzen
	    SharedPreferences sharedPreferences = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs",
		          Context.MODE_PRIVATE);
	    // Objekt um Preferenzen zu ändern
	    SharedPreferences.Editor appSettings = sharedPreferences.edit();
        // Wert hochsetzen und speichern
		globalRef.SynchTourenLastTime = Constants.secSeit1970();
		appSettings.putLong("SynchTourenLastTime", globalRef.SynchTourenLastTime);
        appSettings.commit();
	}
		
	public void StartSynch() {
		if (globalRef.KuId.length() != 0) {
			establishMessageHandler();
			Constants.sendMessage(synchMyGPSTracksHandler, MESSAGE_SCAN_LOCAL_TOUREN_DIR, 0, 1);
		}
	}

	private void establishMessageHandler() {
		synchMyGPSTracksHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// ------------------------------------------------------------------------------------------
				// Keys die vom Aufruf-Instanz-Objekt kommen starten Methoden
				// ------------------------------------------------------------------------------------------
				switch (msg.arg1) {
				case Constants.MESSAGE_DOWNLOAD_Beendet: 
					// Touren Download abgeschlossen
					// jetzt die Pois downloaden
					if(!PoisDownloadGestartet) {
						PoisDownloadGestartet = true;
						Constants.sendMessage(synchMyGPSTracksHandler,MESSAGE_START_DOWNLOAD_POIS,0,10);
						break;
						} 
					else // passiert nach dem Download der Pois
						{
						UpdateSynchTourenLastTime();
						// Aufrufer benachrichtigen
						if (parentMessageHandler != null) Constants.sendMessage(parentMessageHandler,Constants.MESSAGE_DOWNLOAD_Beendet,0,10);
	            	    // hinterher noch den Runnable stoppen
	            	    Handler handler = new Handler();
	            	    handler.postDelayed(new Runnable() {
	            	      public void run() {
	            	    	 mainThreadHandler.removeCallbacks(SynchRunnable);
	            	      }}, 200L);
				    	break;
						}
				case MESSAGE_SCAN_LOCAL_TOUREN_DIR:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
				case MESSAGE_GET_TOUREN_TODO_LISTE:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
				case MESSAGE_START_DOWNLOAD_TOUREN:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
				case MESSAGE_SCAN_LOCAL_POIS_DIR:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
				case MESSAGE_GET_POIS_TODO_LISTE:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
				case MESSAGE_START_DOWNLOAD_POIS:
					Runnable_Key = msg.arg1;
					mainThreadHandler.postDelayed(SynchRunnable, 1);
					break;
					}
			}
		};
	}

		
	// --------------------------------------------------------------------------------------------------------------
    // Internetobjekt ruft, verarbeitet MessageHandler UI Objekte und startet MessageHandler-Abarbeitung
    // --------------------------------------------------------------------------------------------------------------
    public void internetFinish(String key, InputStream returnStream) {
    	if (key.equals("SynchGetTourenToDoListe")) { 
    		// Touren Liste vom Server bearbeiten
    		String SynchGPSTracksStatus = "";  
    		try {
    			SynchGPSTracksStatus = Helpers.DownloadInternetDataThread.convertStreamToString(returnStream);
    			} catch (IOException ioe) { internetFail(key); return; }
    		// Ergebnis beinhaltet Tourendaten
    		if (SynchGPSTracksStatus.contains("\u000b") && SynchGPSTracksStatus.contains("\t")) {
    			// String Array daraus machen, trennzeichen VT ASCII 11 (vertical tab)
    			final String[] alleTouren = TextUtils.split(SynchGPSTracksStatus, "\u000b");
    			for (int i = 0; i < alleTouren.length; i++) {
    				if (alleTouren[i].contains("\t"))
    				{
    					// Einzelsatz in Felder zerlegen, trennzeichen Tab
    				    final String[] tourDetails = TextUtils.split(alleTouren[i], "\t");
    					// private Tour in Liste adden
    				    if (tourDetails[0].equals("PriTrack")) {
    					    AlleTourenRecord synchToDo = new AlleTourenRecord();
    						synchToDo.TrackId = tourDetails[1];
     						synchToDo.privateTrack = true;
    						synchToDo.newTitel = true;
    						synchToDo.thumbAmLaden = Constants.StringToBoolean(tourDetails[2]);
    						synchToDo.thumbGeladen = Constants.StringToBoolean(tourDetails[3]);
    						if (Constants.StringToBoolean(tourDetails[4])) TourDetailRecord2.deleteTourOnHandy(synchToDo.TrackId);
    						else synchToDosTouren.add(synchToDo);
    				    }
    				    // Normale Tour in Liste adden
    				    if (tourDetails[0].equals("RedTrack")) {
    					    AlleTourenRecord synchToDo = new AlleTourenRecord();
    						synchToDo.TrackId = tourDetails[1];
     						synchToDo.privateTrack = false;
    						synchToDo.newTitel = true;
    						synchToDo.thumbAmLaden = Constants.StringToBoolean(tourDetails[2]);
    						synchToDo.thumbGeladen = Constants.StringToBoolean(tourDetails[3]);
    						if (Constants.StringToBoolean(tourDetails[4])) TourDetailRecord2.deleteTourOnHandy(synchToDo.TrackId);
    						else { 
    							synchToDo.Ordner = tourDetails[5];
    							synchToDo.OrdnerModify = Constants.tryParseLong(tourDetails[6], 0);
    							synchToDosTouren.add(synchToDo);
    						}
    				    }
    				}				
    			}
    		}			
			Constants.sendMessage(synchMyGPSTracksHandler, MESSAGE_SCAN_LOCAL_POIS_DIR, 0, 1);
    	}   				
	  	if (key.equals("SynchGetPoisToDoListe")) { 
    		// Pois Liste vom Server bearbeiten
    		String SynchGPSTracksStatus = "";  
    		try {
    			SynchGPSTracksStatus = Helpers.DownloadInternetDataThread.convertStreamToString(returnStream);
    			} catch (IOException ioe) { internetFail(key); return; }
    		// Ergebnis beinhaltet Poidaten
    		if (SynchGPSTracksStatus.contains("\u000b") && SynchGPSTracksStatus.contains("\t")) {
    			// String Array daraus machen, trennzeichen VT ASCII 11 (vertical tab)
    			final String[] alleTouren = TextUtils.split(SynchGPSTracksStatus, "\u000b");
    			for (int i = 0; i < alleTouren.length; i++) {
    				if (alleTouren[i].contains("\t"))
    				{
    					// Einzelsatz in Felder zerlegen, trennzeichen Tab
    				    final String[] tourDetails = TextUtils.split(alleTouren[i], "\t");
    					// privaten Poi in Liste adden
    				    if (tourDetails[0].equals("PriPoi")) {
    					    AllePoisRecord synchToDo = new AllePoisRecord();
    						synchToDo.PoiId = tourDetails[1];
    						synchToDo.newTitel = true;
    						synchToDo.thumbAmLaden = Constants.StringToBoolean(tourDetails[2]);
    						synchToDo.thumbGeladen = Constants.StringToBoolean(tourDetails[3]);
    						if (Constants.StringToBoolean(tourDetails[4])) PoiDetailRecord2.deletePoiOnHandy(synchToDo.PoiId);
    						else synchToDosPois.add(synchToDo); 
    				    }
    				}				
    			}
    		}			
			Constants.sendMessage(synchMyGPSTracksHandler, MESSAGE_START_DOWNLOAD_TOUREN, 0, 1);
    	}   				
    }
    public void internetFail(String key) {
    	if (key.equals("SynchGetTourenToDoListe")) { 
    		// Fehler beim Laden der Liste, Synch beenden
			PoisDownloadGestartet = true;
			Constants.sendMessage(synchMyGPSTracksHandler,Constants.MESSAGE_DOWNLOAD_Beendet,0,1);
    	}   				
    	if (key.equals("SynchGetPoisToDoListe")) { 
    		// Fehler beim Laden der Liste, Synch beenden
			PoisDownloadGestartet = true;
			Constants.sendMessage(synchMyGPSTracksHandler,Constants.MESSAGE_DOWNLOAD_Beendet,0,1);
    	}   				
    }
}
