package com.Brimebex;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.OrientationListener;
import Helpers.OrientationManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;

import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.SuchenMenu.SuchenMenu;
import com.Brimebex.TourBeschrieb.TourBeschriebFotos;
import com.Brimebex.TourBeschrieb.TourBeschriebTxt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

public class MapCanvasActivity extends Activity implements OrientationListener, DownloadInternetDataThreadInterface {

	GlobalRef globalRef;
	MapCanvasManager mapCanvasManager;
	boolean echteActivity = false;
	PowerManager.WakeLock wakeLock;
	boolean wakeLockActive = false;

	// *** Starten der MapCanvas-Activity ***
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				//Wenn Intent Category=Launcher, so ist es ein "normaler" Start über das Anwendungsmenu.
				//Wenn dieser doppelt vorkommt, so ist es eine Reaktivierung der Activity aus der Restactivities-Übersicht.
				//Diese Reaktivierung durch mehrfaches <Home> vermeiden...
				Constants.AppendLog("", "Doppelter Start der Activity --> Activity beendet");
				finish();
				return;
			}
		}
		super.onCreate(savedInstanceState);

		wakeLock=null;

		globalRef = GPSTracks.getInstance().globalRef;
		//*** Landscape setzen ***
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		if (!orientationGeandert) {//Nur wenn anschliessend alle Dimensionen stimmen...

			oldInitGlobalRef();

			//In der globalRef-Variable die global ansprechbare Instanz von dieser Class einschreiben...
			globalRef.mapCanvasActivity = this;

			// Set View
			setContentView(R.layout.map_canvas);

			mapCanvasManager = new MapCanvasManager();
			echteActivity = true;

			// *** Aufruf über QR-Code bzw. Link verarbeiten ***
			Intent intent = getIntent();
			if (intent!=null) qrCodeCall(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// *** Beendigung der MapCanvas-Activity ***
	@Override
	public void onPause() {
		super.onPause();
		if (echteActivity) {

			globalRef.applicationIsActive = false;

			//Beim Unterbrechen braucht cpu, ausser bei gewissen Modi (zB. Aufzeichnung)
			if (isBackgroundModeNotwendig()) {
				wakeLockOn(1);
			}
			else {
				globalRef.mapCanvas.stoppGps();
				globalRef.mapCanvas.stoppMainThread();
				globalRef.mapCanvas.poiView.stoppMainThread();
				saveStatus();
				wakeLockOff(); // onResume takes it again while the display is locked
			}

			//Aufnahme des OrientationManager deaktivieren...
			if (globalRef.MagnetischerKompass && OrientationManager.isListening()) {
				OrientationManager.stopListening();
			}
			globalRef.mapCanvas.kompassAzimut=-1f;

		}
	}

	// *** Wiederinbetriebnahme der MapCanvas-Activity ***
	@Override
	public void onResume() {
		super.onResume();
		if (echteActivity) {
			wakeLockOff();
			if (globalRef.mapCanvas != null) {

				globalRef.applicationIsActive = true;

				calculateServerLoginErfolgt();
				globalRef.mapCanvas.startGps();
				globalRef.mapCanvas.startMainThread();
				globalRef.mapCanvas.poiView.startMainThread();

				globalRef.mapCanvas.stromfresserMeldung();

				//Hiermit wird vorausgesetzt, dass nur solange die Activity am Leben ist, auch der MagnetFeldSensor gequasi "eingeschaltet" bleiben kann...
				//Aufnahme des OrientationManager...
				if (globalRef.MagnetischerKompass && OrientationManager.isSupported()) {
					OrientationManager.startListening(this);//Dieses this ist das OrientationListener-Interface zur Konsumierung der Feuerwerte im MapCanvasActivity-Objekt
				}

				if (globalRef.mapCanvas.DisplayLocked) setIdleTimerDisabled();
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onSearchRequested() {
		//Diese Method wird durch den "Suche"-Knopf ausgelöst, unabhängig davon, ob das Suchfeld überhaupt angezeigt wird oder nicht.
		Intent intent = new Intent(this, SuchenMenu.class);
		Bundle iParam = new Bundle();
		iParam.putInt("BackButtonTitle",R.string.sz_Karte_);
		intent.putExtras(iParam);
		startActivityForResult(intent, Constants.IntentSuchenMenu);
		return true;
	}


	/** Called when the activity that this Activity requested returns */
	@Override
	public void onActivityResult(int BackRueckgabe, int resultCode, Intent newIntent) {
		super.onActivityResult(BackRueckgabe, resultCode, newIntent);
		if (newIntent != null && newIntent.getStringExtra("CallFunction") != null) {
			GlobalRef globalRef=GPSTracks.getInstance().globalRef;
			String callFunction = newIntent.getStringExtra("CallFunction");
			if (callFunction.equals("gotoKarteAndStartTrack")) {
				//MapCanvas gleich bewegen und aktivierte Tracks neu aufbauen ***
				String TrackId = newIntent.getStringExtra("TrackId");
				boolean startpunktSetzen = newIntent.getBooleanExtra("startpunktAufKartenmittelpunkt", true);
				boolean multimediaMeldungZeigen = newIntent.getBooleanExtra("multimediaMeldungZeigen", false);

				if (globalRef.TourenDetails.containsKey(TrackId)==false) {
					TourDetailRecord2 tour=TourDetailRecord2.loadTourFromHandy(TrackId);
					if (tour!=null) globalRef.TourenDetails.put(TrackId, tour);
				}

				globalRef.mapCanvas.startSingleTrack(TrackId, startpunktSetzen);

				if (multimediaMeldungZeigen) {
					String meldung=globalRef.getString(R.string.sz_Bitte_am_Schluss_der_Tour_Tour_in_Karte_einzeichne);
					meldung+="\n\n"+globalRef.getString(R.string.sz_Sie_werden_jederzeit_auf_interessante_Objekte_aufm);
					globalRef.mapCanvas.zeigeAlertMitArg2(meldung);
				}

			}

			if (callFunction.equals("gotoKarteAndStartPoi")) {
				//MapCanvas gleich bewegen und POI auf der Karte anzeigen ***
				String PoiId = newIntent.getStringExtra("PoiId");
				boolean startpunktSetzen = newIntent.getBooleanExtra("startpunktAufKartenmittelpunkt", true);

				globalRef.mapCanvas.addPoiOnMap(PoiId, startpunktSetzen);

			}

			if (callFunction.equals("gotoKarteAndStartPois")) {
				//Mehrere POIs auf der Karte anzeigen ***
				String[] poiIds = newIntent.getStringExtra("PoiIds").split(",");
				for (String poiId:poiIds) {
					if (poiId.length()>0) globalRef.mapCanvas.addPoiOnMap(poiId.trim(), false);
				}

			}

			if (callFunction.equals("gotoKarteAndShowPoiContent")) {
				//POI auf der Karte anzeigen und Inhalt öffnen ***
				String PoiId = newIntent.getStringExtra("PoiId");
				globalRef.mapCanvas.addPoiOnMap(PoiId, false);

				PoiDetailRecord2 poi=globalRef.PoisDetails.get(PoiId);
				if (poi==null) poi=PoiDetailRecord2.loadPoiFromHandy(PoiId);

				if (poi!=null) {
					if (poi.fotosVorhanden) {
						Intent i = new Intent(this, TourBeschriebFotos.class);
						Bundle iParam = new Bundle();
						iParam.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
						iParam.putString("LocalPfad", "Multimedia_");
						iParam.putString("fotoUrls", poi.fotoPfade);
						iParam.putString("fotoLegenden", poi.fotoLegenden);
						iParam.putString("audioPfad", poi.audioPfad);
						iParam.putString("textToShow", poi.Beschrieb);
						iParam.putString("Id", PoiId);
						iParam.putString("Titel", poi.Titel);
						i.putExtras(iParam);
						globalRef.mapCanvasActivity.startActivityForResult(i, Constants.IntentTourFotos);
					} else {
						Intent i = new Intent(this, TourBeschriebTxt.class);
						Bundle iParam = new Bundle();
						iParam.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
						iParam.putString("Beschrieb", poi.Beschrieb);
						iParam.putString("Titel", poi.Titel);
						i.putExtras(iParam);
						globalRef.mapCanvasActivity.startActivityForResult(i, 3);
					}
				}
			}

			if (callFunction.equals("gotoKarteAndStartGoto")) {
				String startPoiId = newIntent.getStringExtra("StartPoiId");
				String endPoiId = newIntent.getStringExtra("EndPoiId");
				globalRef.mapCanvas.startGoto(startPoiId, endPoiId);

			}

			if (callFunction.equals("gotoKarteAndSetNewMapType")) {
				String mapType = newIntent.getStringExtra("MapType");
				globalRef.mapCanvas.mapView.setNewMapType(mapType, true);
			}

			if (callFunction.equals("gotoKarteAndSetNewMapTypeWithPosition")) {
				String mapType = newIntent.getStringExtra("MapType");
				double X = newIntent.getDoubleExtra("X", 0);
				double Y = newIntent.getDoubleExtra("Y", 0);
				globalRef.mapCanvas.mapView.setNewMapTypeWithPosition(mapType, X, Y);
			}

			if (callFunction.equals("gotoKarte")) {
				//Erledigt, weil direkt "in die Karte" gekehrt wird...
			}

			if (callFunction.equals("gotoKarteAndStartQrCode")) {
				String qrScan = newIntent.getStringExtra("QrScan");
				Intent i = new Intent(this, MapCanvasActivity.class);
				i.setData(Uri.parse(qrScan));
				qrCodeCall(i);
			}

		}
	}

	//Um das <singleTop> auch wirklich hinzubekommen nun explizit die Methode erzeugen...
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) qrCodeCall(intent);
	}



	//Beenden der Activity, Stromsparen, etc...
	public void endActivity() {
		if (echteActivity) saveStatus();
		super.finish();

		//Wirklich!
		System.exit(0);
	}

	void oldInitGlobalRef() {
		// *** Fliegen Balken weg - vor setContentView ***
		if (!globalRef.isSdkAb3) requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// *** Kartenposition und Anzeigestatus speichern ***
	void saveStatus() {
		SharedPreferences settings = getSharedPreferences("com.Brimebex.prefs", 0);
		SharedPreferences.Editor ed = settings.edit();
		ed.putFloat("LastPosiX", (float)(globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.X));//Canvas im LatLong auslesen und speichern...
		ed.putFloat("LastPosiY", (float)(globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.Y));
		ed.putInt("LastZoomLevel", globalRef.mapCanvas.mapView.KartenZoomLevel);
		ed.putFloat("LastBildschirmSkalierung", globalRef.mapCanvas.mapView.bildschirmSkalierung);
		ed.putBoolean("DisplayLocked", globalRef.mapCanvas.DisplayLocked);
		ed.putBoolean("CanvasManuellSchieben", globalRef.mapCanvas.CanvasManuellSchieben);
		ed.commit();
	}

	public void calculateServerLoginErfolgt()
	{
		//Wird beim Zurückkehren in die Karte aufgerufen
		String heuteAlsString=Constants.zeitJetzt("yyyy-MM-dd");
		if (heuteAlsString.equals(globalRef.LastServerLogin)) {
			//Wenn schon heute in Kontakt zum Server... nichts machen...
			globalRef.mapCanvas.ServerLoginErfolgt=true;
		}
		else
		{//Wenn heute noch nicht auf Server gewesen, erstmal hier ein paar Initialisierungen...

			globalRef.mapCanvas.dataVMax = 0;//Max. Geschwindigkeit jeden Tag wieder neu zaehlen...
			globalRef.mapCanvas.dataWegstrecke = 0;//Wegstrecke jeden Tag wieder neu zaehlen...
			globalRef.mapCanvas.bitteWartenGezeigt = false;//ab jetzt wieder anzeigen wenn Benutzer Karte nachlaedt...
			globalRef.mapCanvas.MeldungKachelnLadenAbServerDeaktiviertStatus = 0;//Diese Aussage werden nur pro Tag gezeigt.

			//HoeheAlt am Tagesanfang wieder neu setzen
			if (globalRef.mapCanvas.AufzeichnungsStatus==Constants.AufzeichnungsStatus_Aus && globalRef.mapCanvas.ActiveLog.size()>0) {
				globalRef.mapCanvas.aufzeichnungLoeschen();
				globalRef.mapCanvas.ActiveLog.clear();
				globalRef.mapCanvas.hoheAlt = 0;
			}

			if (globalRef.KartenVomServerLaden) {
				globalRef.mapCanvas.ServerLoginErfolgt=false;
			} else {
				globalRef.mapCanvas.ServerLoginErfolgt=true;
			}
		}
	}

	public void setIdleTimerDisabled() {
		wakeLockOn(PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
	}

	public void tryStopIdleTime() {
		//Beim Speichern der Aufzeichnung und bei Aufzeichnung an
		if (globalRef.mapCanvas.bestimmeActiveLogAufzeichnungsStatus() != 1) {//Wenn nicht Aufzeichnung muss der Schirm nur in den Pausen an bleiben...
			if (!globalRef.mapCanvas.DisplayLocked) {//ohne DisplayLocked ist der Schirm ausser im Fotoviewer immer aus.
				wakeLockOff();
			}
		}
	}

	public void wakeLockOff() {
		if (wakeLock!=null) {
			if (wakeLockActive) {
				wakeLock.release();
				wakeLockActive=false;
			}
		}
	}

	public void wakeLockOn(int wakeLockLevel) {
		wakeLockOff();
		PowerManager pM=(PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pM.newWakeLock(wakeLockLevel, "GPS-Tracks WakeLock");
		wakeLock.acquire();
		wakeLockActive=true;
	}

	public boolean isBackgroundModeNotwendig() {
		return isBackgroundFullGpsNotwendig();
	}

	public boolean isBackgroundFullGpsNotwendig() {
		return globalRef.mapCanvas.AufzeichnungsStatus==Constants.AufzeichnungsStatus_Ein ||
				globalRef.mapCanvas.isMultimediaTour ||
				globalRef.FreundeImHintergrundAktiv;
	}



	// *** GetGeneralInfos ***
	public void startGetGeneralInfos() {
		String szQuery = globalRef.Href2;//Direkter URL aufruf
		szQuery += "cmd=GetGeneralInfos";
		szQuery += "&LangDialog=" + globalRef.Sprache;
		szQuery += "&VersionInfo=" + globalRef.Version;
		szQuery += "&Partner=" + globalRef.Partner;
		if (globalRef.PartnerWahlAutomatisch) szQuery += "&PartnerWahlAutomatisch=1";
		else szQuery += "&PartnerWahlAutomatisch=0";
		szQuery += "&KuId=" + globalRef.KuId;
		szQuery += "&XKo=" + globalRef.mapCanvas.GpsLastValidPosition.X;
		szQuery += "&YKo=" + globalRef.mapCanvas.GpsLastValidPosition.Y;
		szQuery += "&AdSense=" + globalRef.adSense.statistikForServer();
		szQuery += "&Os=" + Build.VERSION.RELEASE;
		if (globalRef.DeviceId == null && !globalRef.gANullFixDone) {
			szQuery += "&gANullFix=" + getMaphMapsForgANullFix();
		}
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetGeneralInfos", szQuery);
		downloadInternetDataThread.start();
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if (key.equals("WerbeLogo"))
		{
			//WerbeLogo auf ~files speichern...
			String WerbeLogoFilePath = "werbelogo_" + globalRef.WerbeLogoNamen + ".png";
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try {
				FileOutputStream fos = openFileOutput(WerbeLogoFilePath, 0);
				Image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
				Constants.AppendLog("WerbeLogo **Exception Image.compress " + key, "Unbekannter Fehler");
			}
		}
		if (key.contains("AdSense"))
		{
			String szKampagne = key.replace("AdSense", "");
			String kampFilePath = "AdSenseKampagneLogo_" + szKampagne + ".png";
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try {
				FileOutputStream fos = openFileOutput(kampFilePath, 0);
				Image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				globalRef.adSense.updateKampagne(szKampagne, -1, 1, -1, -1, "", "", "");
			} catch (Exception e) {
				Constants.AppendLog("AdSense Logo **Exception Image.compress " + key, "Unbekannter Fehler");
			}
		}
		if (key.equals("GetGeneralInfos"))
		{

			// Daten im Server Reponse
			boolean werteIo = false;
			boolean openStreetMapWerte =false;
			boolean openTopoMapWerte =false;
			boolean kartenAblaufDatenWert =false;
			String szRecords = "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {
			}
			//Da auch ein leeres Ergebniss mit nur PAR für unbekannte Partner zurückkommt, wird hier nicht getestet ob etwas zurück gekommen ist
			if ((szRecords.contains("\u000b")) && (szRecords.contains("\t"))) {
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
				for (int i = 0; i < TourRecords.length; i++)
				{
					if (TourRecords[i].contains("\t")) {
						String[] felder = TextUtils.split(TourRecords[i], "\t");
						if (felder[0].equals("REL"))
						{
							werteIo = true;
							globalRef.AktuellsterRelease = felder[1];
						}
						if (felder[0].equals("OVERLAY_LASTUPDATE"))
						{
							werteIo = true;
							globalRef.OverlayLastUpdate = felder[1];
						}
						if (felder[0].equals("PAR"))
						{
							globalRef.Partner = felder[1];
						}
						if (felder[0].equals("SPRUCH"))
						{
							globalRef.WerbeSpruch = felder[1];
						}
						if (felder[0].equals("LOGO"))
						{
							globalRef.WerbeLogoNamen = Constants.getLastPathComponent(felder[1],"/",".");
							new DownloadInternetDataThread(this, "WerbeLogo",felder[1]).start();
						}
						if (felder[0].equals("SELECTED_TOUREN"))
						{
							globalRef.PartnerSelected = felder[1];
							globalRef.PartnerTouren = "";
							for (int ii = 2; ii < felder.length; ii++) {
								globalRef.PartnerTouren+=felder[ii]+",";
							}
						}
						if (felder[0].equals("SELECTED_POIS")) {
							if (globalRef.PartnerWahlAutomatisch)
								globalRef.PartnerPois = felder[1];
						}
						if (felder[0].equals("MITTEILUNG"))
						{
							globalRef.mapCanvas.zeigeAlertMitArg2(felder[1]);
						}
						if (felder[0].equals("SHUTDOWN"))
						{
							globalRef.mapCanvas.zeigeAlertMitArg2(felder[1]);
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
							}
							endActivity();
						}
						if (felder[0].equals("MAP"))
						{
							if (felder[1].equals("RESET")) {
								MapInfo.CheckInGekaufteKarte("", true,true);
							} else {
								MapInfo.CheckInGekaufteKarte(felder[1], false,false);
							}
						}
						if (felder[0].equals("ABLAUF"))
						{
							//ABLAUF	400	2012-11-12
							if (!kartenAblaufDatenWert) globalRef.KartenAblaufDaten="";
							globalRef.KartenAblaufDaten+=felder[1]+";"+felder[2]+"@";
							kartenAblaufDatenWert=true;
						}
						if (felder[0].equals("GA_NULL_FIX")){
							globalRef.gANullFixDone = true;
						}

						if (felder[0].equals("AdSense"))
						{
							globalRef.adSense.alleKampagnenAktivNo();
							for (int kamp = 1; kamp < felder.length; kamp++) {
								if (!felder[kamp].contains(";")) continue;
								String[] kampDetail = TextUtils.split(felder[kamp], ";");
								if (kampDetail.length >= 4) {
									String kampId = kampDetail[0];
									String kampName = kampDetail[1];//Für interne Kontrolle
									String kampUrl = kampDetail[2];
									String kampTxt = kampDetail[3];
									String kampFilePath = globalRef.appContext.getFilesDir() + "/" + "AdSenseKampagneLogo_" + kampId + ".png";
									int imageVorhanden = 1;
									if (!new File(kampFilePath).exists()) {
										imageVorhanden = 0;
										String szQuery = globalRef.Server;
										szQuery += "Werbung/AdSense/";
										szQuery += kampId;
										szQuery += ".png";
										new DownloadInternetDataThread(this, "AdSense" + kampId, szQuery).start();
									}
									globalRef.adSense.updateKampagne(kampId, 1, imageVorhanden, -1, -1, kampName, kampUrl, kampTxt);
								}
							}
							globalRef.adSense.alleKampagnenViewsNullen();
						}
						if (felder[0].equals("OPENSTREETMAPTILESERVER") && felder.length>2)
						{
							globalRef.OpenstreetmapTileServer = felder[1];
							globalRef.OpenstreetmapTileKey = felder[2];
							openStreetMapWerte =true;
						}
						if (felder[0].equals("OPENTOPOMAPTILESERVER") && felder.length>2)
						{
							globalRef.OpentopomapTileServer = felder[1];
							globalRef.OpentopomapTileKey = felder[2];
							openTopoMapWerte =true;
						}
					}
				}

			}
			//Globale Settings wegspeichern
			if (werteIo) {
				SharedPreferences settings = getSharedPreferences("com.Brimebex.prefs", 0);
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("LastServerLogin", Constants.zeitJetzt("yyyy-MM-dd"));
				ed.putString("AktuellsterRelease", globalRef.AktuellsterRelease);
				ed.putString("OverlayLastUpdate", globalRef.OverlayLastUpdate);
				ed.putString("Partner", globalRef.Partner);
				ed.putString("WerbeLogoNamen", globalRef.WerbeLogoNamen);
				ed.putString("WerbeSpruch", globalRef.WerbeSpruch);
				ed.putString("PartnerSelected", globalRef.PartnerSelected);
				ed.putString("PartnerTouren", globalRef.PartnerTouren);
				ed.putString("PartnerPois", globalRef.PartnerPois);
				if (openStreetMapWerte) {
					ed.putString("OpenstreetmapTileServer", globalRef.OpenstreetmapTileServer);
					ed.putString("OpenstreetmapTileKey", globalRef.OpenstreetmapTileKey);
				}
				if (openTopoMapWerte) {
					ed.putString("OpentopomapTileServer", globalRef.OpentopomapTileServer);
					ed.putString("OpentopomapTileKey", globalRef.OpentopomapTileKey);
				}
				if (kartenAblaufDatenWert) {
					ed.putString("KartenAblaufDaten", globalRef.KartenAblaufDaten);
				}
				if (globalRef.gANullFixDone) {
					ed.putBoolean("gANullFixDone", globalRef.gANullFixDone);
				}
				ed.commit();
			}
		}
	}

	// *** InternetFail ***
	@Override
	public void internetFail(String key) {
		Constants.AppendLog("internetFail ***", key);

		if (key.equals("GetGeneralInfos")) {
		}
		if (key.equals("WerbeLogo")) {
		}
		if (key.contains("AdSense")) {
		}
	}


	//Für den Kompass, der sich drehen soll...
	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		globalRef.mapCanvas.kompassWinkelGeandert(azimuth);
	}


	private String getMaphMapsForgANullFix() {
		String fullPath = globalRef.SdMapsDir.toString() + "/Maph/";

		String maphDate = "";

		File dir = new File(fullPath);
		String Mst[] = dir.list();
		if (Mst==null) {
			return maphDate;
		}

		for (String einMst: Mst) if (!einMst.contains(".")) {

			String filepathPrefix = fullPath+einMst+"/";

			//Änderungsdatum bestimmen und gleich weg damit...
			Date d=null;
			try {
				File file=new File( filepathPrefix  + "/id.txt");
				if (file.exists()) {
					d=new Date( file.lastModified());
					maphDate+="Maph"+einMst+"|" +
							String.format("%02d|%02d|%04d", d.getDate(), d.getMonth() + 1, d.getYear() + 1900) +
							"@";
				}
			}catch (Exception ignored){
			}

		}

		return maphDate;
	}

	private void qrCodeCall(Intent i) {
		Uri uri = i.getData();
		if (uri == null) return;

		String mapType="";
		String mapMst="";
		String mapMiddleX="";
		String mapMiddleY="";
		String text="";
		String toDosImDialog="";
		boolean prioLocal=false;
		boolean noMapMove=false;
		boolean stopTrack=false;

		Set<String> names = Constants.getQueryParameterNames(uri);
		for (String name:names) {
			String nameLower=name.toLowerCase();
			String parameter;
			if (nameLower.equals("trackid")) {
				parameter = uri.getQueryParameter(name);
				if (!parameter.contains(",")) toDosImDialog += "TrackId=" + parameter + "@";
			}
			if (nameLower.equals("trackids")) {
				parameter = uri.getQueryParameter(name);
				toDosImDialog += "TrackIds=" + parameter + "@";
			}
			if (nameLower.equals("network")) {
				parameter = uri.getQueryParameter(name);
				toDosImDialog += "Network=" + parameter + "@";
			}
			if (nameLower.equals("poiid")) {
				parameter = uri.getQueryParameter(name);
				if (!parameter.contains(",")) toDosImDialog += "PoiId=" + parameter + "@";
			}
			if (nameLower.equals("poiids")) {
				parameter = uri.getQueryParameter(name);
				toDosImDialog += "PoiIds=" + parameter + "@";
			}
			if (nameLower.equals("maptype")) {
				mapType = uri.getQueryParameter(name);
				if ("DE".equals(mapType) && globalRef.KuId.length()==0) mapType="AC";
			}
			if (nameLower.equals("mapmst")) {
				mapMst = uri.getQueryParameter(name);
			}
			if (nameLower.equals("mapmiddlex")) {
				mapMiddleX = uri.getQueryParameter(name);
			}
			if (nameLower.equals("mapmiddley")) {
				mapMiddleY = uri.getQueryParameter(name);
			}
			if (nameLower.equals("stoptrack")) {
				parameter = uri.getQueryParameter(name);
				if (parameter.equals("1")) stopTrack=true;
			}
			if (nameLower.equals("text")) {
				text = uri.getQueryParameter(name);
			}
			if (nameLower.equals("priolocal")) {
				parameter = uri.getQueryParameter(name);
				if (parameter.equals("1")) prioLocal=true;
			}
			if (nameLower.equals("nomapmove")) {
				parameter = uri.getQueryParameter(name);
				if (parameter.equals("1")) noMapMove=true;
			}
		}

		//Karte bewegen ohne TrackId, PoiId, etc...
		if (mapType.length()>0 && mapMst.length()>0) {
			globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(mapType, Constants.tryParseInt(mapMst), true);
		}
		if (mapType.length()>0 && mapMst.length()==0) {
			globalRef.mapCanvas.mapView.setNewMapType(mapType, true);
		}
		if (mapMiddleX.length()>0 && mapMiddleY.length()>0) {
			globalRef.mapCanvas.gotoLatLongPoint(Constants.tryParseDouble(mapMiddleX, 0), Constants.tryParseDouble(mapMiddleY, 0));
		}
		if (stopTrack && globalRef.mapCanvas.SingleTrackId.length()>0) {
			globalRef.mapCanvas.stopSingleTrack();
		}
		Bundle iParam = new Bundle();

		if (toDosImDialog.length()>0 || text.length()>0) {
			// *** Alle Methoden zur Verarbeitung vom QrCode mit Dialog-Rückmeldung aufrufen ***
			Intent intentQrCodeVerarbeiten=new Intent(this, QrCode.class);
			iParam.putInt("BackButtonTitle",R.string.sz_QR_Code);
			iParam.putString("ToDos",toDosImDialog);
			iParam.putString("Text",text);
			iParam.putBoolean("PrioLocal",prioLocal);
			iParam.putBoolean("NoMapMove",noMapMove);
			intentQrCodeVerarbeiten.putExtras(iParam);
			startActivityForResult(intentQrCodeVerarbeiten, Constants.IntentQrCode);
		}
	}

	public void showMainMenu() {
		Bundle iParam = new Bundle();
		Intent intentSuchenMenu=new Intent(this,SuchenMenu.class);
		iParam.putInt("BackButtonTitle",R.string.sz_Karte_);
		intentSuchenMenu.putExtras(iParam);
		startActivityForResult(intentSuchenMenu, Constants.IntentSuchenMenu);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	public @TargetApi(11)
	void actionBarHide() {
		ActionBar actionBar=getActionBar();
		if (actionBar.isShowing()) actionBar.hide();
	}
}
