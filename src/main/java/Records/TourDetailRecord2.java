package Records;

import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.Ko2;
import com.Brimebex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import static Helpers.Constants.*;

public class TourDetailRecord2 implements Serializable, DownloadInternetDataThreadInterface {
	private static final long serialVersionUID = 2L;
	public String TrackId ="";																									// Artikelnr. des Tracks
	public String Titel ="";																									// Titel des Tracks
	public String Text =""; 																									// Routentext mit Höhenmeter, etc..
	public String Beschrieb ="";																								// Allgem. Routen-Beschreibung
	public String Zustandsberichte ="";																						// Zustandsberichte / Neuigkeiten
	public transient Bitmap  thumbNail = null;																							// Titelbild als kleines Thumbnail
	public Boolean profilVorhanden = false;																						// Ob es ein Höhenprofil gibt
	public Boolean fotosVorhanden = false;																						// Ob es Fotos zur Tour gibt
	public String fotoPfade ="";																								// Bilder der Tour
	public String fotoLegenden ="";																								// Legenden zu den Bildern
	public String Art ="";																										// Schlüsselworte zur Art des Tracks
	public String ArtNr ="";																									// Art-Nr. des Tracks
	public String audioPfad ="";																								// Optionaler Link zu einer Audio-Datei
	public String videoPfad ="";																								// Optionaler Link zu einem Video
	public String startMap ="";																									// Optionaler Link zu einer Startkarte
	public String startMapMst ="";																								// Optionale Maßstabsangabe, z.b. "1:100000"
	public Boolean privateTrack = false;																					    // Ob es ein privater/eigener Track ist
	public Boolean multimediaTour = false;																					    // Ob es eine multimedia-tour ist

	public String Adds ="";																										// Zusätzliche Daten
	public ArrayList<Ko2> TourTrack = new ArrayList<Ko2>();																	// Koordinaten des Tracks
	public ArrayList<PoiDetailRecord2> TourPois = new ArrayList<PoiDetailRecord2>();											// Enthaltene Poi's

	public int    PrStatus = 1;							// Zustand der Tour:  0=deaktiviert   1=Track vorhanden
	public int    PrSchoen = 0;							// Schönheit
	public int    PrSchwer = 0;							// Schwierigkeit
	public int    PrHart = 0;							// Härte
	public double PrLang = 0.0;							// Länge
	public int    PrHoch = 0;						    // Höhenmeter
	public int    PrAbstieg = 0;						// Abstieg
	public double PrZeit = 0.0;							// Zeit
	public int    PrHoPu = 0;							// Höchster Punkt
	public String PrAchtung = "";						// Zustandsbericht
	public String PrSieheAuch = "";
	public String PrRastpunkte = "";
	public String PrRoutenOrte = "";
	public String PrZustiege = "";						// Zustiege
	public String PrGipfel = "";						// Gipfel
	public String PrVerbindungen = "";					// Verbindungen
	public String PrEtappen = "";						// Etappen
	public String PrVarianten = "";						// Varianten
	public String YouTubeId1 = "";						// Id1 des YouTube-Videos
	public String VimeoId1 = "";						// Id1 des Vimeo-Videos
	public String PrStartpunkt = "";					// Startpunkt
	public String PrBabusch = "";
	public int    PrBbsHodi = 0;
	public long   PrModify = 0;							// Sekunden seit 1970 des letzten Updates
	public double PrNote = 0.0;                         // Note nach Bewertungen
	public double PrPopularitat = 0.0;                  // Popularität der Tour
	public int    PrTourenberichte = 0;                 // Anzahl Tourenberichte für diese Tour
	public String Ordner = "";                          // User-definierter Ordnername für private Tracks
    public long OrdnerModify = 0;						// Sekunden seit 1970 des letzten Updates des Ordners
	public boolean PrGeoffnet = true;					// true wenn die Strecke geöffnet ist
	public String PrGeoffnetText= "";					// Grund warum es geschlossen ist
	public double PrSingletrailKm= 0.0;					// in km
	public double PrWaldstrasseKm= 0.0;					// in km
	public double PrTeerstrasseKm= 0.0;					// in km
	public double PrUnbekanntKm= 0.0;					// in km
    public double PrZeitGegenrichtung = 0.0;		// Gegenrichtung
	private transient Handler downloadManagerHandler;
	private transient GlobalRef globalRef = GPSTracks.getInstance().globalRef;									// Zugriff auf Globale Daten

//----------------------------------------------------------------------------------------------------------------------
// von Internet laden
//----------------------------------------------------------------------------------------------------------------------
	public void LoadTourFromServer(Handler DownloadManagerHandler, String trackId) {
		downloadManagerHandler = DownloadManagerHandler;
		String szQuery = globalRef.Href2;
		TrackId = trackId;
		szQuery = szQuery + "cmd=LoadTourFromServer";                                                                           // Tracks von Internet laden
		szQuery = szQuery + "&LangDialog="+ globalRef.Sprache;
		szQuery = szQuery + "&VersionInfo="+ globalRef.Version;
		szQuery = szQuery + "&KuId="+ globalRef.KuId;
		szQuery = szQuery + "&TrackId="+ TrackId;
		szQuery = szQuery + "&Wpts="+ globalRef.TourenWptsLaden ;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this,  "LoadTourFromServer", szQuery);
		downloadInternetDataThread.start();  
	}

	public void LoadPrivateTourFromServer(Handler DownloadManagerHandler, String trackId) {
		downloadManagerHandler = DownloadManagerHandler;
		String szQuery = globalRef.Href2;
		TrackId = trackId;
		szQuery = szQuery + "cmd=LoadPrivateTourFromServer";                                                                           // Tracks von Internet laden
		szQuery = szQuery + "&LangDialog="+ globalRef.Sprache;
		szQuery = szQuery + "&KuId="+ globalRef.KuId;
		szQuery = szQuery + "&KuPW="+ PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
		szQuery = szQuery + "&TrackId="+ trackId;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this,  "LoadPrivateTourFromServer", szQuery);
		downloadInternetDataThread.start();
	}

	public void LoadNetzwerkFromServer(Handler DownloadManagerHandler, String trackId) {
		downloadManagerHandler = DownloadManagerHandler;
		String szQuery = globalRef.Href2;
		TrackId = trackId;
		String art = TrackId.replace("NETZWERK:","").substring(0,3);                                                   // die ersten drei Zeichen nach "NETZWERK:" sind die Art
		szQuery = szQuery + "cmd=LoadNetzwerkFromServer";                                                                           // Tracks von Internet laden
		szQuery = szQuery + "&LangDialog="+ globalRef.Sprache;
		szQuery = szQuery + "&XKo="+ globalRef.LastPosi.X;
		szQuery = szQuery + "&YKo="+ globalRef.LastPosi.Y;
		szQuery = szQuery + "&Art="+ art;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this,  "LoadNetzwerkFromServer", szQuery);
		downloadInternetDataThread.start();
	}

	public void LoadTourenThumb(Handler DownloadManagerHandler, String trackId) {
		TrackId = trackId;
		String szQuery = globalRef.Server + "Fotos/ThumbNails/" + trackId + "_1.png";
		downloadManagerHandler = DownloadManagerHandler;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadTourenThumb", szQuery);
		downloadInternetDataThread.start();
	}

	public void SendPrivateTourToServer(Handler DownloadManagerHandler, String trackId) {
		downloadManagerHandler = DownloadManagerHandler;
		TourDetailRecord2 detailRecord = loadTourFromHandy(trackId);
		if( detailRecord != null ) {
			String szQuery = globalRef.Href2;
			String postData = "cmd=SendPrivateTourToServer";
			postData = postData + "&KuId=" + globalRef.KuId;
			postData = postData +  "&KuPW="+ PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
			postData = postData + "&TrackId=" +  cleanString(detailRecord.TrackId);                                                     // Sicherheitsaspekte
			postData = postData + "&PrTitel=" + stringEncodeUtf8(vbTabFilter(detailRecord.Titel));
			postData = postData + "&PrRoute=" + stringEncodeUtf8(vbTabFilter(detailRecord.Beschrieb));
			postData = postData + "&PrOrdner=" + stringEncodeUtf8(vbTabFilter(detailRecord.Ordner));
			postData = postData + "&PrStatus=" + String.valueOf(detailRecord.PrStatus);
			postData = postData + "&PrArt=" + String.valueOf(detailRecord.ArtNr);
			postData = postData + "&PrLang=" + String.valueOf(detailRecord.PrLang);
			postData = postData + "&PrZeit=" + String.valueOf(detailRecord.PrZeit);
			postData = postData + "&PrHoch=" + String.valueOf(detailRecord.PrHoch);
			postData = postData + "&PrAbstieg=" + String.valueOf(detailRecord.PrAbstieg);
			postData = postData + "&PrHoPu=" + String.valueOf(detailRecord.PrHoPu);
			postData = postData + "&PrModify=" + String.valueOf(detailRecord.PrModify);
			String segment = "";                                                                                            // Koordinaten
			for (Ko2 trackPoint: detailRecord.TourTrack) {
				segment = segment + koToCleanString(trackPoint.X) + ",";
				segment = segment + koToCleanString(trackPoint.Y) + ",";
				segment = segment + String.format("%d", trackPoint.Z).replace(",","") + ",";
				segment = segment + String.format("%d", trackPoint.Hohe).replace(",","") + ",";
				segment = segment + String.format("%d", trackPoint.Zeit).replace(",","") + ";";
			}
			postData = postData + "&TrackData=" + segment;
			String pois = "";                                                                                               // Waypoints
			for (PoiDetailRecord2 poi: detailRecord.TourPois) {
				pois = pois + koToCleanString(poi.PosiX) + "|";
				pois = pois + koToCleanString(poi.PosiY) + "|";
				pois = pois + stringEncodeUtf8(vbTabFilter(poi.Titel.replace("@",""))) + "@";
			}
			postData = postData + "&WaypointData=" + pois;
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "SendPrivateTourToServer" + trackId, szQuery, postData);
			downloadInternetDataThread.start();

		} else {
			sendStringMessage(downloadManagerHandler, MESSAGE_SendPrivateTourToServer_Fail, trackId, "", "");
		}
    }

//----------------------------------------------------------------------------------------------------------------------
// Tracks in die richtigen Objekte einlesen
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if(key.equals("LoadTourFromServer")) {
			String szRecords= "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			if(szRecords.contains("\u000b") && szRecords.contains("\t")) {
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
				int segment = -1;
				int poiCounter = 0;
				String[] TourFelder;
				for (int i =0;i<TourRecords.length; i++) {
					if(TourRecords[i].contains("\t")) {
						TourFelder =  TextUtils.split(TourRecords[i], "\t");
						if (TourFelder[0].equals("HEAD") ) {
							Titel			= TourFelder[1];
							Beschrieb		= TourFelder[2].replace(" (0)"," ");       					// Entfernt die Zeichenfolge " (0)" zu " "
							Beschrieb		= Beschrieb.replace("\r","");
							Zustandsberichte= TourFelder[3].replace("\r","");
							Ordner			= TourFelder[4];
							OrdnerModify	= tryParseLong(TourFelder[5],0);
							ArtNr			= TourFelder[6];
							Art   	 		= TourFelder[7];
						}
						if (TourFelder[0].equals("PROPS") ) {
							PrStatus	= tryParseInt(TourFelder[1]);
							PrSchoen	= tryParseInt(TourFelder[2]);
							PrSchwer	= tryParseInt(TourFelder[3]);
							PrHart		= tryParseInt(TourFelder[4]);
							PrLang		= tryParseDouble(TourFelder[5], 0.0);
							PrHoch		= tryParseInt(TourFelder[6]);
							PrAbstieg	= tryParseInt(TourFelder[7]);
							PrZeit		= tryParseDouble(TourFelder[8], 0.0);
							PrHoPu		= tryParseInt(TourFelder[9]);
							PrBbsHodi 	= tryParseInt(TourFelder[10]);
							PrNote 		= tryParseDouble(TourFelder[11], 0.0);
							PrPopularitat=tryParseDouble(TourFelder[12], 0.0);
							PrTourenberichte = tryParseInt(TourFelder[13]);
							PrModify	= tryParseLong(TourFelder[14], 0);
						}
						if (TourFelder[0].equals("MEDIEN") ) {
							if (TourFelder[1].equals("1")) fotosVorhanden = true;
							if (TourFelder[2].equals("1")) profilVorhanden = true;
							fotoPfade = TourFelder[3];
							fotoLegenden =  TourFelder[4];
						}
						if (TourFelder[0].equals("STARTMAP") ) {
							startMap = TourFelder[1];
							startMapMst =  TourFelder[2];
						}
						if (TourFelder[0].equals("TRK")) {
							segment = segment+1;
							if((segment < 100) && (!"0123456789".contains(TourFelder[1]))) segment = 100;
							for (String TrkPoint: TourFelder){                                                              // Trackpunkte des Segments
								if(TrkPoint.length()>=8) {                                                                  // nur Felder mit komprimierter Koordinate
									Ko2 PointKo = new Ko2(0.0, 0.0, segment);
									PointKo.UncompressKoordinate(TrkPoint);
									TourTrack.add(PointKo);
								}
							}
						}
						if (TourFelder[0].equals("WPT")) {
							for (String TrkPoint: TourFelder){                                                              // Wegpunkte, Felder durch @ getrennt
								if(TrkPoint.contains("@")) {
									poiCounter++;
									String[] PointKo= TextUtils.split(TrkPoint,"@" );
									PoiDetailRecord2 poiDetailRecord =  new PoiDetailRecord2();
									poiDetailRecord.KatNr = -1;
									if (PointKo[3].equals("11") || PointKo[3].equals("13")) {                       // Verpflegungspunkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
										poiDetailRecord.KatNr = 455;
									}
									if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151")) {              // Schoener Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
										poiDetailRecord.KatNr = 109;
									}
									if (PointKo[3].equals("158") || PointKo[3].equals("12") ||PointKo[3].equals("10")) {                   // Start-Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
										poiDetailRecord.KatNr = 492;
									}
									if (PointKo[3].equals("8238")) {                    // Pass
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
										poiDetailRecord.KatNr = 410;
									}
									if (poiDetailRecord.KatNr == -1) {                                                  // keine Kategorie gefunden
										poiDetailRecord.Kat =  globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
										poiDetailRecord.KatNr = 463;
									}
									poiDetailRecord.Titel 			= PointKo[2];
									poiDetailRecord.PoiId 			= TrackId + "-" + poiCounter;                           // Interne PoiId, wird bei loadMultimediaContent verwendet
									poiDetailRecord.PosiX 			= Double.parseDouble(PointKo[0]);
									poiDetailRecord.PosiY 			= Double.parseDouble( PointKo[1]);
									poiDetailRecord.Beschrieb 		= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + Titel;
									poiDetailRecord.Oberkat 			= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
									poiDetailRecord.OberkatNr 		= 20;
									TourPois.add(poiDetailRecord);
								}
							}
						}
						if (TourFelder[0].equals("MMPOI")) {            			            // Multimedia-Poi, die Tour muss als multimedia-Tour gekennzeichnet werden
							multimediaTour = true;
							PoiDetailRecord2 poiDetailRecord =  new PoiDetailRecord2();
							poiDetailRecord.PoiId         = TourFelder[1];
							poiDetailRecord.PosiX         = Double.parseDouble(TourFelder[2]);
							poiDetailRecord.PosiY         = Double.parseDouble(TourFelder[3]);
							poiDetailRecord.Titel         = TourFelder[4];
							poiDetailRecord.Beschrieb     = TourFelder[5];
							poiDetailRecord.KatNr         = tryParseInt(TourFelder[6]);
							poiDetailRecord.Kat           = TourFelder[7];
							poiDetailRecord.OberkatNr     = tryParseInt(TourFelder[8]);
							poiDetailRecord.Oberkat       = TourFelder[9];
							poiDetailRecord.fotoPfade     = TourFelder[10];
							poiDetailRecord.fotoLegenden  = TourFelder[11];
							poiDetailRecord.audioPfad     = TourFelder[12].replace(".wav",".mp3");
							poiDetailRecord.audioAlterSeit2001 = tryParseLong(TourFelder[13],0);
							poiDetailRecord.jumpLink      = TourFelder[14];
							poiDetailRecord.autoplayRange = tryParseInt(TourFelder[15],0);
							poiDetailRecord.autoplayPoi = true;
							poiDetailRecord.videoPfad = "";
							if (poiDetailRecord.fotoPfade.length() > 10) poiDetailRecord.fotosVorhanden = true;
							TourPois.add(poiDetailRecord);
						}
					}
				}
				Text = AlleTourenRecord.GetTourText(this, PrLang, PrHoch, PrAbstieg, PrZeit, PrHoPu, globalRef.getString(R.string.sz_mum), false);
				int tourenArrayIndex = globalRef.getAlleTourenIndex(TrackId);
				if( tourenArrayIndex > -1) {
					try {                                                                                                   // mit Kopie des Thumbnails
						thumbNail = globalRef.AlleTouren.get(tourenArrayIndex).thumbNail.copy(globalRef.AlleTouren.get(tourenArrayIndex).thumbNail.getConfig(), true);
					}
					catch (Exception e) {                                                                                   // falls kein Thumbnail als Bild vorhanden ist
						thumbNail = AlleTourenRecord.setDefaultThumbNail( TrackId, globalRef.AlleTouren.get(tourenArrayIndex).ArtNr);
					}
				} else {                                                                                                    // abfragen, ob es als Stichwort gefunden werden kann
					tourenArrayIndex = globalRef.getAlleStichworteArrayIndex(TrackId);
					if (tourenArrayIndex > -1) {
						if (globalRef.AlleStichworte.get(tourenArrayIndex).thumbNail != null) {
							thumbNail = globalRef.AlleStichworte.get(tourenArrayIndex).thumbNail.copy(globalRef.AlleStichworte.get(tourenArrayIndex).thumbNail.getConfig(), true);
						}
					} else {                                                                                                // abfragen, ob es als Routenpartner gefunden werden kann
						tourenArrayIndex = globalRef.getAllePartnerContentIndex(TrackId);
						if (tourenArrayIndex > -1) {
							if (globalRef.AllePartnerContent.get(tourenArrayIndex).thumbNail != null) {
								thumbNail = globalRef.AllePartnerContent.get(tourenArrayIndex).thumbNail.copy(globalRef.AllePartnerContent.get(tourenArrayIndex).thumbNail.getConfig(), true);
							}
						} else {                                                                    				    	// sonst Thumbnail laden oder Standardbild setzen
							if (fotosVorhanden) {
								sendStringMessage(downloadManagerHandler, MESSAGE_AddToDownloadQueue, TrackId, "LoadTourenThumb", "");
							} else {               
								thumbNail = AlleTourenRecord.setDefaultThumbNail( TrackId, ArtNr);
								try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + TrackId + "_1.png", Context.MODE_PRIVATE)) {
									thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
								} catch (Exception e) {}
							}
						}
					}
				}
				globalRef.TourenDetails.put(TrackId, this);                                                                 // Tour in TourenDetails Liste eintragen
				saveTourOnHandy(true );                                                                                     // gelesenen Track ins Handy schreiben
			} else {                                                                                                        // Lesefehler oder unbrauchbare Antwort
				internetFail(key);
				return;
			}
			if (multimediaTour) loadMultimediaContent();                                                                    // Mediencontent Einlesen
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadTourFromServer_Geladen,  TrackId, "", "");
		}
		if(key.equals("LoadPrivateTourFromServer")) {
			String szRecords= "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			if(szRecords.contains("\u000b") && szRecords.contains("\t")) {
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
				int segment = -1;
				int poiCounter = 0;
				String[] TourFelder;
				for (int i =0;i<TourRecords.length; i++) {
					if(TourRecords[i].contains("\t")) {
						TourFelder =  TextUtils.split(TourRecords[i], "\t");
						if (TourFelder[0].equals("HEAD") ) {
							Titel			= TourFelder[1];
							Beschrieb		= TourFelder[2].replace(" (0)"," ");       					// Entfernt die Zeichenfolge " (0)" zu " "
							Beschrieb		= Beschrieb.replace("\r","");
							Ordner			= TourFelder[3];
							OrdnerModify	= tryParseLong(TourFelder[4],0);
							ArtNr			= TourFelder[5];
							Art   	 		= TourFelder[6];
							privateTrack    = true;
						}
						if (TourFelder[0].equals("PROPS") ) {
							PrStatus	= tryParseInt(TourFelder[1]);
							PrSchoen	= tryParseInt(TourFelder[2]);
							PrSchwer	= tryParseInt(TourFelder[3]);
							PrHart		= tryParseInt(TourFelder[4]);
							PrLang		= tryParseDouble(TourFelder[5], 0.0);
							PrHoch		= tryParseInt(TourFelder[6]);
							PrAbstieg	= tryParseInt(TourFelder[7]);
							PrZeit		= tryParseDouble(TourFelder[8], 0.0);
							PrHoPu		= tryParseInt(TourFelder[9]);
							PrBbsHodi 	= tryParseInt(TourFelder[10]);
							PrNote 		= tryParseDouble(TourFelder[11], 0.0);
							PrPopularitat=tryParseDouble(TourFelder[12], 0.0);
							PrTourenberichte = tryParseInt(TourFelder[13]);
							PrModify	= tryParseLong(TourFelder[14], 0);
						}
						if (TourFelder[0].equals("TRK")) {
							segment = segment+1;
							if((segment < 100) && (!"0123456789".contains(TourFelder[1]))) segment = 100;
							for (String TrkPoint: TourFelder){                                                              // Trackpunkte des Segments
								if(TrkPoint.length()>=8) {                                                                  // nur Felder mit komprimierter Koordinate
									Ko2 PointKo = new Ko2(0.0, 0.0, segment);
									PointKo.UncompressKoordinate(TrkPoint);
									TourTrack.add(PointKo);
								}
							}
						}
						if (TourFelder[0].equals("WPT")) {
							for (String TrkPoint: TourFelder){                                                              // Wegpunkte, Felder durch @ getrennt
								if(TrkPoint.contains("@")) {
									poiCounter++;
									String[] PointKo= TextUtils.split(TrkPoint,"@" );
									PoiDetailRecord2 poiDetailRecord =  new PoiDetailRecord2();
									poiDetailRecord.KatNr = -1;
									if (PointKo[3].equals("11") || PointKo[3].equals("13")) {                           // Verpflegungspunkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
										poiDetailRecord.KatNr = 455;
									}
									if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151")) {              // Schoener Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
										poiDetailRecord.KatNr = 109;
									}
									if (PointKo[3].equals("158") || PointKo[3].equals("12") ||PointKo[3].equals("10")) {                   // Start-Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
										poiDetailRecord.KatNr = 492;
									}
									if (PointKo[3].equals("8238")) {                    // Pass
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
										poiDetailRecord.KatNr = 410;
									}
									if (poiDetailRecord.KatNr == -1) {                                                  // keine Kategorie gefunden
										poiDetailRecord.Kat =  globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
										poiDetailRecord.KatNr = 463;
									}
									poiDetailRecord.Titel 			= PointKo[2];
									poiDetailRecord.PoiId 			= TrackId + "-" + poiCounter;                           // Interne PoiId, wird bei loadMultimediaContent verwendet
									poiDetailRecord.PosiX 			= Double.parseDouble(PointKo[0]);
									poiDetailRecord.PosiY 			= Double.parseDouble( PointKo[1]);
									poiDetailRecord.Beschrieb 		= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + Titel;
									poiDetailRecord.Oberkat 			= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
									poiDetailRecord.OberkatNr 		= 20;
									TourPois.add(poiDetailRecord);
								}
							}
						}
					}
				}
				globalRef.TourenDetails.put(TrackId, this);                                                                 // Tour in TourenDetails Liste eintragen
				saveTourOnHandy(true);                                                                                      // gelesenen Track ins Handy schreiben
			} else {                                                                                                        // Lesefehler oder unbrauchbare Antwort
				internetFail(key);
				return;
			}
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadPrivateTourFromServer_Geladen,  TrackId, "", "");
		}
		if(key.equals("LoadNetzwerkFromServer")) {
			String szRecords= "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			if(szRecords.contains("\u000b") && szRecords.contains("\t")) {
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
				int segment = -1;
				int poiCounter = 0;
				String[] TourFelder;
				for (int i =0;i<TourRecords.length; i++) {
					if (TourRecords[i].contains("\t")) {
						TourFelder =  TextUtils.split(TourRecords[i], "\t");
						if (TourFelder[0].equals("HEAD") ) {
							Titel			= TourFelder[1];
							Beschrieb		= TourFelder[2];
							Text 			= TourFelder[3];
							thumbNail = AlleTourenRecord.setDefaultThumbNail( TrackId,TourFelder[4]);
							ArtNr			= TourFelder[4];
							Art   	 		= TourFelder[5];
							Zustandsberichte= "";
							fotosVorhanden 	= false;
							profilVorhanden = false;
							fotoPfade 		= "";
							fotoLegenden 	= "";
						}
						if (TourFelder[0].equals("TRK")) {
							segment = segment+1;
							if((segment < 100) && (!"0123456789".contains(TourFelder[1]))) segment = 100;
							int AttributShift = 0;
							if (TourFelder.length > 0) {                                                            // Attribut auslesen
								String szAttribute =TourFelder[1];
								if ( szAttribute.length()>0) {
									String leftDigit =  szAttribute.substring(0,1);                                   // erste Ziffer ist die Ebene im Netzwerk
									if(!leftDigit.equals("A")) {
										if(leftDigit.equals("1")) {AttributShift = AttributShift + 100000;}
										if(leftDigit.equals("2")) {AttributShift = AttributShift + 200000;}
										if(leftDigit.equals("3")) {AttributShift = AttributShift + 300000;}
										if(leftDigit.equals("4")) {AttributShift = AttributShift + 400000;}
										if(leftDigit.equals("5")) {AttributShift = AttributShift + 500000;}
										if(leftDigit.equals("6")) {AttributShift = AttributShift + 600000;}
										if(leftDigit.equals("7")) {AttributShift = AttributShift + 700000;}
										if(leftDigit.equals("8")) {AttributShift = AttributShift + 800000;}
										if(leftDigit.equals("9")) {AttributShift = AttributShift + 900000;}
									}
								}
							}
							for (String TrkPoint: TourFelder){                                                              // Trackpunkte des Segments
								if(TrkPoint.length()>=8) {                                                                  // nur Felder mit komprimierter Koordinate
									Ko2 PointKo = new Ko2(0.0, 0.0, (AttributShift + segment));                           // Segment-Nr um die Ebene verschoben
									PointKo.UncompressKoordinate(TrkPoint);
									TourTrack.add(PointKo);
								}
							}
						}
						if (TourFelder[0].equals("WPT")) {
							for (String TrkPoint: TourFelder){                                                              // Wegpunkte, Felder durch @ getrennt
								if(TrkPoint.contains("@")) {
									poiCounter++;
									String[] PointKo= TextUtils.split(TrkPoint,"@" );
									PoiDetailRecord2 poiDetailRecord =  new PoiDetailRecord2();
									poiDetailRecord.KatNr = -1;
									if (PointKo[3].equals("11") || PointKo[3].equals("13")) {                           // Verpflegungspunkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
										poiDetailRecord.KatNr = 455;
									}
									if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151")) {              // Schoener Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
										poiDetailRecord.KatNr = 109;
									}
									if (PointKo[3].equals("158") || PointKo[3].equals("12") ||PointKo[3].equals("10")) {                   // Start-Punkt
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
										poiDetailRecord.KatNr = 492;
									}
									if (PointKo[3].equals("8238")) {                    // Pass
										poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
										poiDetailRecord.KatNr = 410;
									}
									if (poiDetailRecord.KatNr == -1) {                                                  // keine Kategorie gefunden
										poiDetailRecord.Kat =  globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
										poiDetailRecord.KatNr = 463;
									}
									poiDetailRecord.Titel 			= PointKo[2];
									poiDetailRecord.PoiId 			= TrackId + "-" + poiCounter;                           // Interne PoiId, wird bei loadMultimediaContent verwendet
									poiDetailRecord.PosiX 			= Double.parseDouble(PointKo[0]);
									poiDetailRecord.PosiY 			= Double.parseDouble( PointKo[1]);
									poiDetailRecord.Beschrieb 		= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + Titel;
									poiDetailRecord.Oberkat 			= globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
									poiDetailRecord.OberkatNr 		= 20;
									TourPois.add(poiDetailRecord);
								}
							}
						}
					}
				}
				globalRef.TourenDetails.put(TrackId, this);                                                                 // Tour in TourenDetails Liste eintragen
			} else {                                                                                                        // Lesefehler oder unbrauchbare Antwort
				internetFail(key);
				return;
			}
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadNetzwerkFromServer_Geladen,  TrackId, "", "");
		}
		if(key.contains("LoadTourenThumb")) {
			if (globalRef.TourenDetails.get(TrackId) != null) {
				globalRef.TourenDetails.get(TrackId).thumbNail = BitmapFactory.decodeStream(returnStream);
				try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + TrackId + "_1.png", Context.MODE_PRIVATE)) {
					globalRef.TourenDetails.get(TrackId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {}
			}
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadTourenThumb_Geladen,  TrackId, "", "");
		}
		
		if(key.contains("SendPrivateTourToServer")) {
			String originalTrackId = key.replace("SendPrivateTourToServer","");
			String szRecords= "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			if(szRecords.contains("NEF")) {
				sendStringMessage(downloadManagerHandler, MESSAGE_SendPrivateTourToServer_Fail, originalTrackId, "", "");
			} else {																										// TourId@Hoch@Abst@HoPu@Zeit@Len@
				String[] tourDataFields = TextUtils.split(szRecords, "@");
				if(tourDataFields.length >5) {
                    TrackId = tourDataFields[0];
                    if (!originalTrackId.equals(TrackId)) {            // TrackID wird auf Server neuvergeben
                        TourDetailRecord2 record2 = loadTourFromHandy(originalTrackId);
                        record2.TrackId = TrackId;
                        record2.saveTourOnHandy(true);
                        deleteTourOnHandy(originalTrackId);
                    }
					TourDetailRecord2 recordUpdate = loadTourFromHandy(TrackId);               						// gespeicherte Tour mit den Werten vom Server aktualisieren
                    recordUpdate.PrHoch     = tryParseInt(tourDataFields[1], recordUpdate.PrHoch);
                    recordUpdate.PrAbstieg  = tryParseInt(tourDataFields[2], recordUpdate.PrAbstieg);
                    recordUpdate.PrHoPu     = tryParseInt(tourDataFields[3], recordUpdate.PrHoPu);
                    recordUpdate.PrZeit     = tryParseDouble(tourDataFields[4], recordUpdate.PrZeit);
                    recordUpdate.PrLang     = tryParseDouble(tourDataFields[5], recordUpdate.PrLang);
                    recordUpdate.saveTourOnHandy(true);
					sendStringMessage(downloadManagerHandler, MESSAGE_SendPrivateTourToServer_Geladen, originalTrackId, "", "");
				} else {																									// unbrauchbare Antwort
					sendStringMessage(downloadManagerHandler, MESSAGE_SendPrivateTourToServer_Fail, originalTrackId, "", "");
				}
			}
		}
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public void internetFail(String key) {                                                                              // Fehler-Rückmeldung an den Handler
		if(key.equals("LoadTourFromServer")) {
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadTourFromServer_Fail,  TrackId, "", "");
		}
		if(key.equals("LoadPrivateTourFromServer")) {
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadPrivateTourFromServer_Fail,  TrackId, "", "");
		}
		if(key.equals("LoadNetzwerkFromServer")) {
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadNetzwerkFromServer_Fail,  TrackId, "", "");
		}
		
		if(key.equals("LoadTourenThumb")) {
			if ( globalRef.TourenDetails.get(TrackId) != null) {
				globalRef.TourenDetails.get(TrackId).thumbNail = AlleTourenRecord.setDefaultThumbNail(TrackId, globalRef.TourenDetails.get(TrackId).ArtNr);
				try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + TrackId + "_1.png", Context.MODE_PRIVATE)) {
					globalRef.TourenDetails.get(TrackId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {}
			}
			sendStringMessage(downloadManagerHandler, MESSAGE_LoadTourenThumb_Fail,  TrackId, "", "");
		}
		if(key.contains("SendPrivateTourToServer")) {
			sendStringMessage(downloadManagerHandler, MESSAGE_SendPrivateTourToServer_Fail, key.replace("SendPrivateTourToServer",""), "", "");      // die Id steht im Key, TrackId ist hier nicht gesetzt
		}
	}

//---------------------------------------------------------------------------------------------------------------------
// Multimedia Content laden
//---------------------------------------------------------------------------------------------------------------------
	private void loadMultimediaContent() {
		int r;                                                                                                              // Media-Counter
		String szMediaPath;
		String key;
		for (PoiDetailRecord2 poiDetailRecord: TourPois){
			if(poiDetailRecord.autoplayPoi) {                                                                               // Bei Autoplay den Mediencontent laden lassen
				r=0;
				String[] fotos = poiDetailRecord.fotoPfade.split("@");
				for (String foto: fotos){                                                                                   // Bilder abarbeiten
					szMediaPath = foto.trim().replace(" ","%20");                                                 	// Leerzeichen in der URL
					if(szMediaPath.length() > 4) {
						r++;
						key = poiDetailRecord.PoiId + "_" + String.valueOf(r);
						sendStringMessage(downloadManagerHandler, MESSAGE_AddToDownloadQueue, key, "LoadPoiFoto", szMediaPath);
					}
				}
				if(poiDetailRecord.audioPfad.length()>5) {                                                                  // Ton
					szMediaPath = poiDetailRecord.audioPfad.trim().replace(" ","%20");                                	// Leerzeichen in der URL
					key = poiDetailRecord.PoiId;
					sendStringMessage(downloadManagerHandler, MESSAGE_AddToDownloadQueue, key, "LoadPoiTon", szMediaPath);
				}
			}
		}
	}

//--------------------------------------------------------------------------------------------------------------------
// Tracks auf das Handy speichern
//--------------------------------------------------------------------------------------------------------------------
	public boolean isTourOnHandy() { return isTourOnHandy(TrackId); }

	public static boolean isTourOnHandy(String TrackId) {
		Context context = GPSTracks.getInstance().getApplicationContext();
		boolean tourOnHandy = false;
		File file;
		String szFile = context.getFilesDir() + "/" + "Track_" + TrackId;                                          // Datei im privaten Datenbereich
		file = new File(szFile);
		if(file.exists()) { 
			TourDetailRecord2 tour = loadTourFromHandy(TrackId);
			if (tour != null && tour.PrStatus > 0) tourOnHandy = true;                                                      // nur aktive Touren zählen
		}
		return tourOnHandy;
	}

	public void deleteTourOnHandy() { deleteTourOnHandy(TrackId); }

	public static void deleteTourOnHandy(String Id) {																		// erkennt auch kleingeschriebene TrackIds
		Context context = GPSTracks.getInstance().getApplicationContext();
		File file;
		String szFile = context.getFilesDir() + "/" + "Track_" + Id;                                               // Datei im privaten Datenbereich
		file = new File(szFile);
		if(file.exists()) {
			file.delete();																									// Tour im Handy löschen
			AlleTourenRecord.AllePhoneTourenRemoveId(Id);																// Aus AlleTouren muss der Eintrag entfernt werden
		} else {
			szFile = context.getFilesDir() + "/" + "Track_" + Id.toLowerCase();                                    // erkennt auch kleingeschriebene TrackIds
			File file1 = new File(szFile);
			if(file1.exists()) {
				file1.delete();																								// Tour im Handy löschen
				AlleTourenRecord.AllePhoneTourenRemoveId(Id);															// Aus AlleTouren muss der Eintrag entfernt werden
			}
		}
	}

	public void disableTourOnHandy() { disableTourOnHandy(TrackId); }

	public static void disableTourOnHandy( String Id)  {
		TourDetailRecord2 tour = loadTourFromHandy(Id);
		if (tour != null) {
			tour.PrStatus = 0;
			if (tour.privateTrack) {
				tour.PrModify = secSeit1970();                                                                              // Änderungszeit setzen
			} else {
				tour.OrdnerModify = secSeit1970();                                                                          // Änderungszeit setzen
			}
			AlleTourenRecord.AllePhoneTourenRemoveId(Id);                                                                   // Aus AlleTouren muss der Eintrag entfernt werden
			tour.saveTourOnHandy(false);
		}
	}

	public void enableTourOnHandy() { enableTourOnHandy(TrackId); }

	public static void enableTourOnHandy(String Id) {
		TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy(Id);
		if (tour != null) {
			tour.PrStatus = 1;
			if (tour.privateTrack) {
				tour.PrModify = secSeit1970();                                                                              // Änderungszeit setzen
			} else {
				tour.OrdnerModify = secSeit1970();                                                                          // Änderungszeit setzen
			}
			tour.saveTourOnHandy(true);
		}
	}

	public boolean saveTourOnHandy(boolean allePhoneTourenInsert) {																			// speichert unter der eigenen TrackId
		return saveTourOnHandy( TrackId, allePhoneTourenInsert);
	}

	public boolean saveTourOnHandy(String id, boolean allePhoneTourenInsert) {														// speichert in "Track_" + Id
		if (allePhoneTourenInsert) AlleTourenRecord.AllePhoneTourenInsertId(this);
		Context context = GPSTracks.getInstance().getApplicationContext();
		boolean erfolgreich = true;
		try (FileOutputStream fos = (context.openFileOutput("Track_" + id, Context.MODE_PRIVATE))) {													// speichert die Tour in die Datei "Track_" + Id
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
		} catch (IOException e) {
			erfolgreich = false;
		}
		return erfolgreich;
	}

	public static TourDetailRecord2 loadTourFromHandy(String id)  {
		Context context = GPSTracks.getInstance().getApplicationContext();
		boolean isV2Readable = false;
		TourDetailRecord2 record = null;
		TourDetailRecord tourDetailRecord = null;
		File fileName = new File(context.getFilesDir() + "/" + "Track_" + id);
		try (FileInputStream istream = new FileInputStream(fileName)) {
			ObjectInputStream ois = new ObjectInputStream(istream);
			record =  (TourDetailRecord2) ois.readObject();
			ois.close();
			String test = record.startMapMst + record.Art;                                                      // Testet, ob das File komplett gelesen wurde
			isV2Readable = true;
		}
		catch (IOException | NullPointerException | ClassCastException | ClassNotFoundException  e) {}
		if(isV2Readable != true) {                                                                                                      // Muss ein File aus der v1-Version konvertiert werden ?
			tourDetailRecord = TourDetailRecord.loadTourFromHandy(id);                                                          // das Lesen des Files läuft extra
			if (tourDetailRecord != null) record = convertV1ToV2(tourDetailRecord);
		}
		// Thumbnail laden
		if (record != null) {
			String szThumbFile = context.getFilesDir() + "/" + "TourenFotos_Thumb_" + record.TrackId + "_1.png";
			File FotoFile;
			FotoFile = new File(szThumbFile);
			if (FotoFile.exists()) {
				record.thumbNail = BitmapFactory.decodeFile(szThumbFile);
			} else {
				record.thumbNail = AlleTourenRecord.setDefaultThumbNail(record.TrackId, record.ArtNr);
			}
		}
		return record;
	}

	public static TourDetailRecord2 convertV1ToV2(TourDetailRecord tourDetailRecord) {
		TourDetailRecord2 record = new TourDetailRecord2();
		record.TrackId    = tourDetailRecord.TrackId;
		record.Titel      = tourDetailRecord.Titel;
		record.Text       = tourDetailRecord.Text;
		record.Beschrieb  = tourDetailRecord.Beschrieb;
		record.Zustandsberichte = tourDetailRecord.Zustandsberichte;
		record.profilVorhanden  = tourDetailRecord.profilVorhanden;
		record.fotosVorhanden   = tourDetailRecord.fotosVorhanden;
		record.fotoPfade        = tourDetailRecord.fotoPfade;
		record.fotoLegenden     = tourDetailRecord.fotoLegenden;
		record.Art              = tourDetailRecord.Art;
		record.ArtNr            = tourDetailRecord.ArtNr;
		record.audioPfad        = tourDetailRecord.audioPfad;
		record.videoPfad        = tourDetailRecord.videoPfad;
		record.startMap         = tourDetailRecord.startMap;
		record.startMapMst      = tourDetailRecord.startMapMst;
		record.privateTrack     = tourDetailRecord.privateTrack;
		record.multimediaTour   = tourDetailRecord.multimediaTour;
		record.Adds             = tourDetailRecord.Adds;
		record.PrModify			= 1;
		if(record.privateTrack)	 { 	                                                                                     // User-definierter Ordnername für private Tracks
			record.Ordner       = "V1-Tracks";
			record.OrdnerModify = Helpers.Constants.secSeit1970();                                                                // Sekunden seit 1970 des letzten Updates des Ordners
		}
		for (Ko trackPoint: tourDetailRecord.TourTrack) {
			record.TourTrack.add(new Ko2(trackPoint));
		}
		for (PoiDetailRecord poiRecord: tourDetailRecord.TourPois) {
			record.TourPois.add(PoiDetailRecord2.convertV1ToV2(poiRecord));
		}
		return record;
	}

	public static String GetSchwerShortLabel(String ArtNr, int value) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		String schwerLabel = "";
		int tourenArt = Helpers.Constants.tryParseInt(ArtNr, 0);
		switch(tourenArt) {
 			case 2:
 			case 30:                                                                                                        // T1-T5
 				switch (value) {
				case 1: schwerLabel = "T1";  break;
				case 2: schwerLabel = "T2";  break;
				case 3: schwerLabel = "T3";  break;
				case 4: schwerLabel = "T4";  break;
				case 5: schwerLabel = "T5";  break;
 				}
 				break;
 			case 4:
 			case 20:
 		    case 27:
 				switch (value) {                                                                                            // S0-S3
				case 1: schwerLabel = "S0";  break;
				case 2: schwerLabel = "S0";  break;
				case 3: schwerLabel = "S1";  break;
				case 4: schwerLabel = "S2";  break;
				case 5: schwerLabel = "S3";  break;
 				}
 				break;
 			case 6:
 			case 8:
 				switch (value) {
				case 1: schwerLabel = globalRef.getString(R.string.sz_1_L);  break;
				case 2: schwerLabel = globalRef.getString(R.string.sz_2_WS);  break;
				case 3: schwerLabel = globalRef.getString(R.string.sz_3_ZS);  break;
				case 4: schwerLabel = globalRef.getString(R.string.sz_4_S);  break;
				case 5: schwerLabel = globalRef.getString(R.string.sz_5_SS);  break;
	 			}
				break;
 			case 7:
				switch (value) {                                                                                            // WT1-WT5
				case 1: schwerLabel = "WT1";  break;
				case 2: schwerLabel = "WT2";  break;
				case 3: schwerLabel = "WT3";  break;
				case 4: schwerLabel = "WT4";  break;
				case 5: schwerLabel = "WT5";  break;
				}
				break;
 			case 13:
 				switch (value) {
				case 1: schwerLabel = "K1";  break; 		                                                                // K1-K5
				case 2: schwerLabel = "K2";  break;
				case 3: schwerLabel = "K3";  break;
				case 4: schwerLabel = "K4";  break;
				case 5: schwerLabel = "K5";  break;
 			}
				break;
		}
 		return schwerLabel;
	}
}
