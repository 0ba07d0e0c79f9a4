package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KartenDownloader;
import Helpers.SpinAdapter;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.MapInfo;
import com.Brimebex.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

//Mitglied des DownloadInternetDataThreadInterface
public class KartenSpeichern extends Activity implements DownloadInternetDataThreadInterface {

	private GlobalRef globalRef;
	private Handler handler;

	private Context context;
	private BitteWarten bitteWarten;

	Bundle intentGetParams;

	private Spinner spinnerUmkreis;
	private Spinner spinnerProdukte;
	private Spinner spinnerUbergeordnete;

	ArrayAdapter<SpinAdapter> umkreisAdapter;
	ArrayAdapter<SpinAdapter> produkteAdapter;
	ArrayAdapter<SpinAdapter> ubergeordneteAdapter;

	boolean AndereImeiMeldungGezeigt = false;
	boolean MapsSwissAllAktiv = false;

	long sdMegaAvailable = 0;
	String singleTrackId = "";
	int hoheInKm = 0;

	boolean spinnerInAction = false;
	
    private ArrayList<SpinAdapter> internetDataProdukte = new ArrayList<SpinAdapter>();
    private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten = new ArrayList<KachelZumDownloadenRecord>();

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		globalRef = GPSTracks.getInstance().globalRef;
		context = this;
        
        intentGetParams = getIntent().getExtras(); 
        
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		if (globalRef.KuId == null || globalRef.mapCanvas.mapView.AktuelleKarte == null) {		//keine  Karte eingestellt  
			finish();
		} else {
			if (!orientationGeandert) {
				setContentView(R.layout.karten_speichern);
				establishMessageHandler();

				if (globalRef.SdMapsDir != null) customizeTableView();
				
				if (globalRef.SdMapsDir == null) {
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Es_wurde_kein_Speicherplatz_, context);
				}
			}
		}
	}
	
	private void customizeTableView() {
        Button backButton = (Button)findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endActivity();
			}
        });

		// AT050 = 13
		if (globalRef.mapCanvas.mapView.AktuelleKarte.Path.contains("/AT050/") && globalRef.mapCanvas.mapView.AktuelleKarte.Layer == 13) {
			globalRef.mapCanvas.setZoomInPressed();
		}

		//Karte
    	TextView karte = (TextView)findViewById(R.id.Karte);
        karte.setText(globalRef.mapCanvas.mapView.AktuelleKarte.szCopyright + " - " + globalRef.mapCanvas.mapView.AktuelleKarte.Massstab);
        
      	//Speicherbedarf
    	sdMegaAvailable = Constants.getMegaAvailable(globalRef.SdMapsDir.toString());
    	
    	TextView speicherbedarf = (TextView)findViewById(R.id.Speicherbedarf);
    	speicherbedarf.setText(String.format(globalRef.getString(R.string.sz_Speicherbedarf_Pd_MB_frei_), (float) sdMegaAvailable));
        
        
      	//Umkreis
    	singleTrackId = globalRef.mapCanvas.SingleTrackId;
    	
    	//Höhe bei 480 Pixel Brettigkeit
    	hoheInKm = (int) ((globalRef.mapCanvas.mapView.AktuelleKarte.PixelBreiteMeter * 480.0) / 1000.0) + 1;

    	spinnerUmkreis = (Spinner) findViewById(R.id.SpinnerUmkreis);
    	umkreisAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	fillUmkreisSpinner(true);

    	
      	//Produkte
    	TextView titelProdukte = (TextView)findViewById(R.id.TitelProdukte);
    	spinnerProdukte = (Spinner) findViewById(R.id.SpinnerProdukte);
    	produkteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	
      	//Übergeordnete
    	spinnerUbergeordnete = (Spinner) findViewById(R.id.SpinnerUbergeordnete);
    	ubergeordneteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);

	    for (int i = 0; i < 9; i++) {
			String text = String.format(globalRef.getString(R.string.sz_Pd_uebergeordnete_Massstaebe_), i);
			ubergeordneteAdapter.add(new SpinAdapter(i + "", text));
	    }
	    ubergeordneteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUbergeordnete.setAdapter(ubergeordneteAdapter);
		spinnerUbergeordnete.setSelection(0);
		

    	if (globalRef.KuId.length() == 0) {
    		spinnerProdukte.setVisibility(View.GONE);
    		titelProdukte.setVisibility(View.GONE);
    	}
    	
	    produkteAdapter.add(new SpinAdapter("WAEHLE", globalRef.getString(R.string.sz_Region_wahlen_)));
	    produkteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerProdukte.setAdapter(produkteAdapter);
	    spinnerProdukte.setSelection(0);

	    spinnerUmkreis.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        	if (!spinnerInAction) {
		        	if (spinnerProdukte.getSelectedItemPosition() != 0) {
		        		spinnerInAction = true;
		        		spinnerProdukte.setSelection(0);
		        	}
		        	recalcForRow();
	        	}
	        	else spinnerInAction = false;
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {
	    	}
	    });

	    spinnerProdukte.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        	if (!spinnerInAction) {
		        	if (spinnerUmkreis.getSelectedItemPosition() != 0) {
		        		spinnerInAction = true;
		        		spinnerUmkreis.setSelection(0);
		        	}
		        	recalcForRow();
	        	}
	        	else spinnerInAction = false;
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {
	    	}
	    });

	    spinnerUbergeordnete.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        	recalcForRow();
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {
	    	}
	    });

	    Button sucheStarten = (Button)findViewById(R.id.KartenbezugStarten);
	    sucheStarten.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Nach Bestätigung des Hinweises wird der Download gestartet
				Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_PREPAREDOWNLOAD);
				Alerts.Ok(R.string.sz_Nachfolgender_Vorgang_benoetigt_Zeit_, R.string.sz_Bitte_waehlen_Sie_einen_Standort_mit_gesicherter_I, context);

			}
	    });


    	String kartenVerzeichnis;
		if (globalRef.mapCanvas.mapView.AktuelleKarte.CalcSys.equals("OSM")) {
	    	if (globalRef.mapCanvas.mapView.AktuelleKarte.Prefix.contains("OS")) kartenVerzeichnis = globalRef.SdMapsDir + "/OSM/" + globalRef.mapCanvas.mapView.AktuelleKarte.Layer + "/";
	    	else kartenVerzeichnis = globalRef.SdMapsDir + "/OCM/" + globalRef.mapCanvas.mapView.AktuelleKarte.Layer + "/";
		}
		else kartenVerzeichnis = globalRef.SdMapsDir + "/" + globalRef.mapCanvas.mapView.AktuelleKarte.Path;
	
    	if (globalRef.mapCanvas.mapView.AktuelleKarte.LokalDownload == 1 && globalRef.KuId.length() == 0) {
			Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Das_Speichern_dieser_Karte_auf_dem_iPhone_ist_kost, context);
    	}
	    else {
			File MapsDir = new File(kartenVerzeichnis);
			if (MapsDir.exists()) {
				Alerts.Ok(R.string.sz_Hinweis_zu_Speicherbedarf_Angaben_, R.string.sz_Ausschnitte_der_Karte_befinden_sich_bereits_auf_Ih2, context);
			}
	    }
	    if (globalRef.KuId.length() != 0) getProdukteGuthaben();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;

	    switch (keyCode) {
	    	case KeyEvent.KEYCODE_SEARCH:
	    		back = true;
	    		break;
	    	case KeyEvent.KEYCODE_BACK:
	    		endActivity();
	            back = true;
	    	break;
	    	default:
	            back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null) {
			endActivity(data);
		}
	}

	private void endActivity(Intent data) {
		setResult(Activity.RESULT_OK, data);
		endActivity();
	}
	
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void establishMessageHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {

					case Constants.MESSAGE_ACTION_PREPAREDOWNLOAD:							//Download starten
						{
						bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_berechnet_, -1);

						//verzögert das Starten des Downloads um 100 Millisekunden	
						Message message = new Message();
				  		message.arg1 = Constants.MESSAGE_ACTION_STARTDOWNLOAD;
				  		handler.sendMessageDelayed(message, 100);
						}
						break;

					case Constants.MESSAGE_ACTION_STARTDOWNLOAD:							//Müssen Downloads gemacht werden?
						{
						startDownload();
						}
						break;

					case Constants.MESSAGE_ACTION_STOPPDOWNLOAD:					//Download beendet
						{
						bitteWarten.stoppMeldung();

						endActivity();
						}
						break;

					case Constants.MESSAGE_ACTION_DOWNLOADFAIL:					//Karte kann nicht bezogen werden
						{
						bitteWarten.stoppMeldung();

						if (msg.arg2 < 1) msg.arg2 = R.string.sz_Karte_kann_nicht_bezogen_werden_;
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Mitteilung_, msg.arg2, context);
						}
						break;
					
					case 40:						//Download abgebrochen und alle Meldungen schliessen
	  					{
						endActivity();
						}
	  					break;
	  					
					case 6:							//schliesst die KartenSpeichern-Activity
						{
						endActivity();
						}
						break;

					case 4:										//Suche beendet ohne speicherbare Kacheln
						{
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
						}
						break;

						
					case 5:													//es ist kein InternetDatenabruf möglich
						{
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
						}
						break;

						
					case 14:															//Anzeige der Produkte fuer MapDownload
						{
						 umkreisAdapter.clear();

						 fillUmkreisSpinner(false);
		 	    	
						 for (SpinAdapter i : internetDataProdukte) {
							produkteAdapter.add(i);
						 }
						 
						 //Sind keine Produkte vorhanden werden andere Optionen ausgeblendet
						 if (internetDataProdukte.isEmpty()) {
							 TextView titelProdukte = (TextView)findViewById(R.id.TitelProdukte);
							 titelProdukte.setVisibility(View.GONE);
							 spinnerProdukte.setVisibility(View.GONE);
						 }

						 internetDataProdukte.clear();
						}
						break;
						
					default:
						break;
				}
			}
		};
	}


	void fillUmkreisSpinner(boolean init) {
	    umkreisAdapter.add(new SpinAdapter("WAEHLE", globalRef.getString(R.string.sz_Umkreis_wahlen_)));
	    
	    //Bei ST-Karten ohne Alps/Alle-Produkt nur bis zum 4-fachen Umkreis, sonst bis zum 64-fachen
	    int iMax = globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && !MapsSwissAllAktiv ? 5 : 69;

		for (int i = 2; i < iMax; i = i * 2) {
			int umkreis = i * hoheInKm;
			String text = String.format("%s %d km", globalRef.getString(R.string.sz_Alle_im_Umkreis_von_), umkreis);
			umkreisAdapter.add(new SpinAdapter(umkreis + "", text));
		}
		
	    if (singleTrackId.length() > 0) {
			TourDetailRecord2 singleTrack = globalRef.TourenDetails.get(singleTrackId);
			String text = globalRef.getString(R.string.sz_Alle_zu_Tour_) + " " + singleTrack.Titel;
			umkreisAdapter.add(new SpinAdapter("TOUR", text));
	    }
	   
	    if (init) {
			umkreisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerUmkreis.setAdapter(umkreisAdapter);
	    }
		spinnerUmkreis.setSelection(0);
	}

	void getProdukteGuthaben() {
		String szQuery = globalRef.Href2;
		szQuery += "cmd=GetProdukteGuthaben";
		szQuery += "&LangDialog=" + globalRef.Sprache;
		szQuery += "&KuId=" + globalRef.KuId;
		szQuery += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
		szQuery += "&MapPrefix=" + globalRef.mapCanvas.mapView.AktuelleKarte.Prefix;

		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetProdukteGuthaben", szQuery);
		downloadInternetDataThread.start();
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if (key.equals("GetProdukteGuthaben")) {
			String szRecords = "";
	    	
	    	try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {
			}

			if (szRecords.contains("\u000B") && szRecords.contains("\t")) {
				String[] records = TextUtils.split(szRecords, "\u000B");

		    	for (int i = 0; i < records.length; i++) {
					if (records[i].contains("\t")) {
						String[] felder = TextUtils.split(records[i], "\t");
						
				    	if (felder[0].equals("FRE")) {
				    		if (felder.length >= 8) {
								String keyText = "\t" + "FREISCHALTCODE" + "\t" + felder[1] + "\t" + felder[3] + "\t" + felder[4] + "\t" + felder[5] + "\t" + felder[6] + "\t" + felder[7];
				    			internetDataProdukte.add(new SpinAdapter(keyText, felder[2] + " (" + felder[3] + " MB)"));
				    			if (felder[1].contains("MapsK")) if (felder[1].contains("Alps") || felder[1].contains("Alle")) MapsSwissAllAktiv = true;
				    		}
				    	}
					}
		    	}
			   
			    Message message = new Message();
	
			    message.arg1 = 14;
			    handler.sendMessageDelayed(message, 1);
			}
		}
	}

	@Override
	public void internetFail(String key) {
		//ein Fehler beim Laden der Produkte wird ignoriert
	    key.equals("GetProdukteGuthaben");
	}


	void recalcForRow() {

		float speicherbedarf = 0;
		int anzahlKacheln = 0;
		
	    int umkreisItemPosition = spinnerUmkreis.getSelectedItemPosition();
		int produkteItemPosition = spinnerProdukte.getSelectedItemPosition();
	    
	    if (umkreisItemPosition > 0) {
	    	String umkreisKey = umkreisAdapter.getItem(umkreisItemPosition).key;
			
			//Alle Kacheln Im-Bereich, oder aber alle Kacheln Zu-Tour ermitteln
			if (umkreisKey.equals("TOUR")) anzahlKacheln = SaveMapsZuTour(true);
			else {
				int iWert = Constants.tryParseInt(umkreisKey);
				anzahlKacheln = SaveMapsImUmkreis(iWert, true);
		   }
	    }

	    if (produkteItemPosition > 0) {
    		String eintrag = produkteAdapter.getItem(produkteItemPosition).key;
			String [] eintragFields = TextUtils.split(eintrag, "\t");
			
			if (eintragFields.length >= 6) {
				speicherbedarf = Constants.tryParseInt(eintragFields[3]);
				anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
				int imeiGleich =  Constants.tryParseInt(eintragFields[5]);			//0 wenn nicht gleich

				//Produkt ist auf einem anderen Handy aktiv: Hinweis nur einmal anzeigen
				if (imeiGleich == 0 && !AndereImeiMeldungGezeigt) {
					
	    			AndereImeiMeldungGezeigt = true;
					Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Diese_Karte_ist_aktuell_auf_einem_anderen_Handy_ak, context);
				}
			}
	    }

		//wenn keine Speicherprognose, aus der Anzahl Kacheln 
		if (speicherbedarf == 0) speicherbedarf = (float)(anzahlKacheln * 0.02);

		TextView speicherbedarfView = (TextView)findViewById(R.id.Speicherbedarf);
		TextView speicherbedarf_Mb = (TextView)findViewById(R.id.Speicherbedarf_MB);

		speicherbedarf_Mb.setText(String.format("%.1f MB", speicherbedarf));

		if (sdMegaAvailable < speicherbedarf) {
			speicherbedarfView.setTextColor(Color.RED);
			speicherbedarf_Mb.setTextColor(Color.RED);
		}
		else {
			speicherbedarfView.setTextColor(Color.BLACK);
			speicherbedarf_Mb.setTextColor(Color.BLACK);
		}
		
		//Kachelzeit Forecast in Sekunden
		int sekundenForecast = (int)(anzahlKacheln * 0.14);
		
		int hh = Math.abs(sekundenForecast / 3600);
		sekundenForecast -= hh * 3600;
		int mm = Math.abs(sekundenForecast / 60);
		sekundenForecast -= mm * 60;
		
		TextView downloadzeit_Sec = (TextView)findViewById(R.id.Downloadzeit_Sec);
		downloadzeit_Sec.setText(String.format("%02d:%02d:%02d", hh, mm, sekundenForecast));

		Button kartenbezugStarten = (Button)findViewById(R.id.KartenbezugStarten);
		kartenbezugStarten.setEnabled(false);
		if (globalRef.mapCanvas.mapView.KartenTyp.equals("DE")) kartenbezugStarten.setEnabled(true);
		if (globalRef.mapCanvas.mapView.KartenTyp.equals("HF") || globalRef.mapCanvas.mapView.KartenTyp.equals("AL") ||
			globalRef.mapCanvas.mapView.KartenTyp.equals("AC") || globalRef.mapCanvas.mapView.KartenTyp.equals("AT")) kartenbezugStarten.setEnabled(true);
		if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST")) kartenbezugStarten.setEnabled(true);

		if (umkreisItemPosition == 0 && produkteItemPosition == 0) kartenbezugStarten.setEnabled(false);
	}


	void startDownload() {
		String FreischaltProdukt = "";
		String Freischaltcode = "";
		int anzahlKacheln = 0;

		//Liste der zu ladenden Kacheln löschen
		zuLadendeKarten.clear();
		
	    int umkreisItemPosition = spinnerUmkreis.getSelectedItemPosition();
		int produkteItemPosition = spinnerProdukte.getSelectedItemPosition();
	    
	    if (umkreisItemPosition > 0) {
	    	String umkreisKey = umkreisAdapter.getItem(umkreisItemPosition).key;
			
			//Alle Kacheln Im-Bereich, oder aber alle Kacheln Zu-Tour suchen
			if (umkreisKey.equals("TOUR")) SaveMapsZuTour(false);
			else {
				int iWert = Constants.tryParseInt(umkreisKey); 
		    	SaveMapsImUmkreis(iWert, false);
		   }
	    }

	    if (produkteItemPosition > 0) {
	    	String eintrag = produkteAdapter.getItem(produkteItemPosition).key;
			String [] eintragFields = TextUtils.split(eintrag, "\t");
			if (eintragFields.length >= 6) {
				FreischaltProdukt = eintragFields[2];
				Freischaltcode = eintragFields[6];
				anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
			}
	    }

	    //wenn nicht zu freischaltendes, und keine zu ladenden -> Meldung und weiter ...
		if (zuLadendeKarten.size() <= 0 && FreischaltProdukt.length() <= 0) {
			Message message = new Message();

	  		message.arg1 = Constants.MESSAGE_ACTION_STOPPDOWNLOAD;
	  		handler.sendMessageDelayed(message, 1);
		}
		else {
			KartenDownloader kartenDownloader = new KartenDownloader();
			kartenDownloader.startDownload(handler, bitteWarten, zuLadendeKarten, FreischaltProdukt, Freischaltcode, anzahlKacheln);
		}
	}


	int SaveMapsImUmkreis(int umkreisKm, boolean simulation) {
		
	    double X = globalRef.LastPosi.X;
	    double Y = globalRef.LastPosi.Y;
	    int iMstZahler, iMstStart, iMstEnde;
	    Ko CanvasPixMitte = new Ko();
	    int iUmkreisAnzahlNeueKacheln = 0;
	    MapInfo importKarte = new MapInfo();

	    if (!simulation) zuLadendeKarten.clear();

	    //Maßstäbe ermitteln, für die Bezug gemacht werden soll
	    iMstStart = globalRef.mapCanvas.mapView.AktuelleKarte.Layer;
	    iMstEnde = iMstStart;
	    iMstEnde = iMstEnde  - spinnerUbergeordnete.getSelectedItemPosition();

	    for (iMstZahler = iMstStart; iMstZahler >= iMstEnde; iMstZahler--) {

	    	//Kartenklasse bereitstellen (für Meter pro Pixel und Maßstab-Text)
			importKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);

			//Nur Maßstäbe ohne Kachelskalierung werden gespeichert
			if (iMstZahler != importKarte.Layer || importKarte.KachelSkalierung != 1.0) break;
			
	    	//Umkreis in Pixel umrechnen
	    	double pixUmkreis = (umkreisKm * 1000.0) / importKarte.PixelBreiteMeter;

	    	//Position in der Karte des gewählten Maßstabes ausrechnen
	    	CanvasPixMitte.CalcLlToPix(X, Y, importKarte);

    		//Kacheln im Quadrat um die Position durchlaufen, mit einer Kachelbreite Überhang
    		for (int iX = (int)(CanvasPixMitte.X - pixUmkreis); iX <= (CanvasPixMitte.X + pixUmkreis + importKarte.KachelBreite); iX = iX + importKarte.KachelBreite) {
    			for (int iY = (int)(CanvasPixMitte.Y - pixUmkreis); iY <= (CanvasPixMitte.Y + pixUmkreis + importKarte.KachelBreite); iY = iY + importKarte.KachelBreite) {
    				if (iX >= 0 && iY >= 0) {
	    				iUmkreisAnzahlNeueKacheln++;

	    				if (simulation) continue;
	    				//Noch nicht vorhandene Kacheln werden in einer Liste vor Dowload gesammelt
	    				KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
	    				KachelNr.CalcKachelNamen(iX, iY, importKarte, 0);
	    				File file = new File(KachelNr.HandyKachelName);
	    				if (!file.exists()) zuLadendeKarten.add(KachelNr);
	    			}
    			}
    		}
	    }
	    return(iUmkreisAnzahlNeueKacheln);
	}

	
	/**
	 * Für die aktuelle Karte ab dem aktuellen Maßstab alle Kacheln entlang der gewählten Tour
	 * @return Anzahl der Kacheln (nur bei Simulation)
	 */
	int SaveMapsZuTour(boolean simulation) {
	    int iMstZahler, iMstStart, iMstEnde;
	    Ko punkt = new Ko();
	    int iUmkreisAnzahlNeueKacheln = 0;
	    MapInfo importKarte = new MapInfo();
	    int KachelX, KachelY;

	    zuLadendeKarten.clear();

	    TourDetailRecord2 tour = globalRef.TourenDetails.get(singleTrackId);
	    Ko ko;
	    int punktZahler, X, Y;
	    
	    //Maßstäbe ermitteln, für die Bezug gemacht werden soll
	    iMstStart = globalRef.mapCanvas.mapView.AktuelleKarte.Layer;
	    iMstEnde = iMstStart;
	    iMstEnde = iMstEnde  - spinnerUbergeordnete.getSelectedItemPosition();

	    for (iMstZahler = iMstStart; iMstZahler >= iMstEnde; iMstZahler--) {

	    	//Kartenklasse bereitstellen (für Meter pro Pixel und weitere Daten)
			importKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);

			//Nur Maßstäbe ohne Kachelskalierung werden gespeichert
			if (iMstZahler != importKarte.Layer || importKarte.KachelSkalierung != 1.0) break;
			
    		ko = new Ko();
			for (punktZahler = 0; punktZahler < tour.TourTrack.size(); punktZahler++) {
				ko = tour.TourTrack.get(punktZahler);
		    	punkt.CalcLlToPix(ko.X, ko.Y, importKarte);

		    	for (X = (int)punkt.X - importKarte.KachelBreite; X <= (int)punkt.X + importKarte.KachelBreite; X = X + importKarte.KachelBreite) {
		    		KachelX = (int)Math.floor(X / importKarte.KachelBreite);

		    		for (Y = (int)punkt.Y - importKarte.KachelBreite; Y <= (int)punkt.Y + importKarte.KachelBreite; Y = Y + importKarte.KachelBreite) {
		    			KachelY = (int)Math.floor(Y / importKarte.KachelBreite);

			    		//Liste der zu ladenden Kacheln durchlaufen ob die gerade hierfür anstehende schon vorhanden ist
			    		boolean kachelGefunden = false;
			    		for (KachelZumDownloadenRecord vergleichsKachel : zuLadendeKarten) {
			    			if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY) {
			    				kachelGefunden = true;
			    				break;
			    			}
			    		}
			    		if (!kachelGefunden) {
			    			KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
		    				KachelNr.CalcKachelNamen(X, Y, importKarte, 0);

		    				if (simulation) {
					    		iUmkreisAnzahlNeueKacheln++;
	    						zuLadendeKarten.add(KachelNr);
		    				}
		    				else {
			    				File file = new File(KachelNr.HandyKachelName);
			    				if (!file.exists()) zuLadendeKarten.add(KachelNr);
		    				}
			    		}
		    		}
		    	}
		    }
	    }
	    return(iUmkreisAnzahlNeueKacheln);
	}
}
