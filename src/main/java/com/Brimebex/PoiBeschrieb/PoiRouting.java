package com.Brimebex.PoiBeschrieb;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.SpinAdapter;

import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko2;
import com.Brimebex.MapCanvas.Poi;
import com.Brimebex.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Routing von einem wählbaren Start-Poi zum aktuellen Poi, entweder per Luftlinie (GoTo)
 * oder als Netzwerkroute, die vom Server berechnet wird.
 */
public class PoiRouting extends Activity
	implements DownloadInternetDataThreadInterface
{

	//Definitionen allgemein: ==========================================================================================
	private Context context;
	private GlobalRef globalRef;
	Bundle intentGetParams;
	
	//Definitionen spezifisch dieser Bildschirmseite: ===================================================================
	private String PoiId = "";
	private String PoiTitel = "";
	private Spinner spinnerStart;
	ArrayAdapter<SpinRoutingPoisAdapter> startAdapter;
	private Spinner spinnerBerechnungsmethode;
	ArrayAdapter<SpinAdapter> berechnungsmethodeAdapter;
	private String RoutingTrackId = "";	
	private Ko2 meinePosi = new Ko2();
	
	private BitteWarten bitteWarten;
	private Handler handler;
	
	//Bildschirm initialisieren =======================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		//Einstiegsdaten initialisieren:
        globalRef = GPSTracks.getInstance().globalRef;
		context = this;
        intentGetParams = this.getIntent().getExtras();
        
		//Orientierung entsprechend der Version einstellen
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
	
		//View anzeigen:
		if (globalRef.KuId != null) {
			if (!orientationGeandert) {
				setContentView(R.layout.poi_routing);
				establishMessageHandler();
				customizeTableView();
				refreshView();
	        }
		} else {
			//Aufgabe nicht möglich: Abnorm Abbrechen:
			this.finish();
	    }
    }

    //ScreenBildschirm initialisieren (Inhalt füllen) ==========================================================
	private void customizeTableView() {
		//Übergabeparameter in lokalen Vars für schnellere Verarbeitung ablegen:
		this.PoiId = intentGetParams.getString("PoiId");
		this.PoiTitel = intentGetParams.getString("Titel");
		this.meinePosi.X = intentGetParams.getDouble("PosiX");
		this.meinePosi.Y = intentGetParams.getDouble("PosiY");		

		//Topbar:
		TextView topBarTitel = (TextView) this.findViewById(R.id.TopBarTitel);
		topBarTitel.setText(PoiTitel);
		
		//Start-Pois Spinner:
		this.spinnerStart = (Spinner) findViewById(R.id.SpinnerStart);
		this.startAdapter = new ArrayAdapter<SpinRoutingPoisAdapter>(this,
			android.R.layout.simple_spinner_item);
	
		for (String key : this.globalRef.mapCanvas.Pois.keySet()) {
			Poi poi = globalRef.mapCanvas.Pois.get(key);
			if (!this.PoiId.equals(poi.poiId)) {
				//Aktuelle Position identifizieren - ansonsten im Spinner zeigen
				String titel;
				if (poi.titel.equals("MyPosition")) {
					titel = this.globalRef.getString(R.string.sz_GPS_Postion_);
				} else {
					titel = poi.titel;
				}
				SpinRoutingPoisAdapter item = new SpinRoutingPoisAdapter(poi.poiId, titel, poi.X, poi.Y);
				startAdapter.add(item);
			} else {
				//aktuelle Position anhand aktuellem POI ermitteln:
				meinePosi.X = poi.X;
				meinePosi.Y = poi.Y;
			}
		}
		startAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStart.setAdapter(startAdapter);
		spinnerStart.setSelection(0);	
		//Auswahlverarbeitung:
		spinnerStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
		    	refreshView();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//Berechnungsart-Spinner:
		this.spinnerBerechnungsmethode = (Spinner) findViewById(R.id.SpinnerBerechnungsmethode);
		this.berechnungsmethodeAdapter = new ArrayAdapter<SpinAdapter>(this, 
			android.R.layout.simple_spinner_item);
		berechnungsmethodeAdapter.add(new SpinAdapter("0", this.globalRef.getString(R.string.sz_Luftlinie_)));
		berechnungsmethodeAdapter.add(new SpinAdapter("1", this.globalRef.getString(R.string.sz_Wanderwegnetz_)));
		berechnungsmethodeAdapter.add(new SpinAdapter("2", this.globalRef.getString(R.string.sz_Fahrradnetz_)));
		berechnungsmethodeAdapter.add(new SpinAdapter("3", this.globalRef.getString(R.string.sz_Motorfahrzeugnetz)));
		berechnungsmethodeAdapter.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		spinnerBerechnungsmethode.setAdapter(berechnungsmethodeAdapter);
		spinnerBerechnungsmethode.setSelection(0);	
		//Auswahlverarbeitung:
		spinnerBerechnungsmethode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
		    	refreshView();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//BackButton:
		Button backButton = (Button) this.findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
		
		//StichwortSucheStarten-Button:
		Button stichwortSucheStarten = (Button) this.findViewById(R.id.StichwortSucheStarten);
		stichwortSucheStarten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Routing berechnen:
				globalRef.mapCanvas.addPoiOnMap(PoiId, false);
				int startPoi = spinnerStart.getSelectedItemPosition();
				int berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();
				if (berechnungsart == 0) {
					Bundle bundle = new Bundle();
					bundle.putString("CallFunction", "gotoKarteAndStartGoto");
					bundle.putString("StartPoiId", startAdapter.getItem(startPoi).id);
					bundle.putString("EndPoiId", PoiId);
					endActivity(bundle);
				} else { 		 
					//Netzwerkroutings mit Internetanfrage berechnen und in Goto anzeigen:
					startRoutingGoto(berechnungsart);
				}
			};
	});
	}
	
	//Hardkey-Aktionen =================================================================================================
	//ZurückButton auch gleichzeitig Abbruchknopf:
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret;
    	switch(keyCode){
		case KeyEvent.KEYCODE_SEARCH: //Suchtaste: wird ignoriert
			ret = true;
			break;    
		case KeyEvent.KEYCODE_BACK: //Zurückbutton - verlässt aktuelles Programmfenster
			endActivity();
			ret = true; 
			break;
		default: 
			ret = super.onKeyDown(keyCode, event);
			break;
    	}
    	return ret;
    }
    
    //Handler auf das zurückkommen aus einem Dialog ==============================================================
	private void establishMessageHandler(){
		this.handler = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1) {
				case Constants.MESSAGE_ALERT_KEININTERNET:
					//Anzeigen, dass Daten nicht übertragen werden können:
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, 
						R.string.sz_Daten_koennen_nicht_geladen_werden_,
						context);
					break;
				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
					//Abbruch ->Seite schliessen:
					endActivity();
					break;
				case Constants.MESSAGE_ACTION_REFRESHVIEW:
					//Information anzeigen
					int startPoi = spinnerStart.getSelectedItemPosition();
					int berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();
					TextView hilfe = (TextView) findViewById(R.id.Hilfe);
					Button btnText = (Button) findViewById(R.id.StichwortSucheStarten);
					if (berechnungsart == 0) {
						hilfe.setText(R.string.sz_Bitte_Start_der_Route_und_Berechnungsmethode_waehl1);
						int distance = meinePosi.DistanceTo(startAdapter.getItem(startPoi).Posi);
						//Entfernung evtl. korrigieren: Wenn mehr als 5000km, dann ist Ziel ausserhalb des Kartengebietes:
						if (distance > 4999999){
							distance = 0;
						}
						String buttonText = String.format(globalRef.getString(R.string.sz_GoTo_Distanz_Pd_m_), distance); 
						btnText.setText(buttonText);
					} else { 		 
						hilfe.setText(R.string.sz_Bitte_Start_der_Route_und_Berechnungsmethode_waehl2);
						btnText.setText(R.string.sz_Berechne_Route_);
					}
					break;
				case 10:
					//Berechnete Route auf der Karte anzeigen:
					Bundle bundle = new Bundle();
					bundle.putString("CallFunction", "gotoKarteAndStartTrack");
					bundle.putString("TrackId", RoutingTrackId);
					bundle.putBoolean("multimediaMeldungZeigen", false);
					bundle.putBoolean("startpunktAufKartenmittelpunkt", globalRef.TourenStartJump);
					endActivity(bundle);
					break;
				default: 
					break;
				}	
			}
		};	
	}
	
	//Aktivität beenden mit Bundle für neue Funktion: ================================================================= 
	private void endActivity(Bundle bundle){
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK,resultIntent);
		endActivity();
	}
	
	//Aktivität beenden: ===============================================================================================
	private void endActivity(){
		this.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	//Anzeige auffrischen:
	private void refreshView() {
       Message message = new Message();
       message.arg1 = Constants.MESSAGE_ACTION_REFRESHVIEW;
       handler.sendMessageDelayed(message, 10);
	}

	//Routing starten: ================================================================================================
	void startRoutingGoto(int iRoutingIndex) {
		//Startpunkt bestimmen
		int startPoi = spinnerStart.getSelectedItemPosition();
		SpinRoutingPoisAdapter poi = startAdapter.getItem(startPoi);
		Ko2 startKo = new Ko2(); 
		//aktueller Standort: globalRef.LastPosi - aktuelle Position mit Genauigkeit!
		//gegebene Koordinate:
		if ((poi.Posi.X == 0) && (poi.Posi.Y == 0)) {
			//meine aktuelle Position:
			startKo.CopyFrom(globalRef.LastPosi);
		} else {
			//fester Koordinate:
			startKo.CopyFrom(poi.Posi);
		}	
		
		//Server anfragen um Track zu erhalten: ====================================================================
		if (Constants.checkInternetConnection(globalRef.appContext)) {
			this.bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 240);
			this.bitteWarten.zeigeSekundenProgress(240);

			String szQuery = globalRef.Href2;
			szQuery += "cmd=NetworkSucheWegXxx";
			szQuery += "&LangDialog=" + globalRef.Sprache;
			szQuery += "&StartX=" + startKo.X;
			szQuery += "&StartY=" + startKo.Y;
			szQuery += "&ZielX=" + this.meinePosi.X; 
			szQuery += "&ZielY=" + this.meinePosi.Y; 
			switch (iRoutingIndex) {
			case 1:
				szQuery += "&RoutingNetz=X02";
				break;
			case 2:
				szQuery += "&RoutingNetz=X01";
				break;
			case 3:
				szQuery += "&RoutingNetz=X99";
				break;
			default:
				szQuery += "&RoutingNetz=X02";
				break;				
			}
			
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, 
				"NetworkSucheWegXxx", szQuery);
			downloadInternetDataThread.start();
		} else {
			Message message = new Message();
			message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET;
			handler.sendMessageDelayed(message, 10);
		}
	}
	
	public class SpinRoutingPoisAdapter {
		//Fixdaten:
		 String id = "";
		 public String titel = "";
		 Ko2 Posi = new Ko2();
		 //Konstruktor
		 public SpinRoutingPoisAdapter(String Id, String Titel, double X, double Y) {
			 this.id = Id;
			 this.titel = Titel;
			 this.Posi.X = X;
			 this.Posi.Y = Y;
		 }
		 //Wird für Spinneranzeige genutzt
		public String toString() {
            return titel;
        }
	}  
    
	//Internet-Download beendet - Route identifizieren: ===============================================================
	public void internetFinish(String szAnfrageArt, InputStream returnStream) {
		//Routingserver:
		if (szAnfrageArt.equals("NetworkSucheWegXxx")) {
			Ko2 PointKo;
			int segment = -1;
			
			//Verarbeitet TourRecord (Head und mehrere Segmente):
			TourDetailRecord2 Tour = new TourDetailRecord2();

			//Internetdaten laden und aufbereiten:
			String szRecords = "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {
				internetFail(szAnfrageArt);
				return;
			}
			SpinRoutingPoisAdapter startPoi = startAdapter.getItem(spinnerStart.getSelectedItemPosition());
			int berechnungsart = spinnerBerechnungsmethode.getSelectedItemPosition();
				
			if (szRecords.contains("\u000B") && szRecords.contains("\t")) {
				//Tour-Records-Aufteillen:
				String TourRecords[] = TextUtils.split(szRecords, "\u000B");

				//alle Records bezogen auf eine Tour durchlaufen bzw. sie wandeln und sichern:
				for (int i=0; i<TourRecords.length; i++) {
					//Records in Felder aufteilen: 
					//HEAD<Tabulator>Titel<Tabulator>Beschrieb<Tabulator>Zustand<Tabulator>Text<Tabulator>Länge<Tabulator>Zeit<Tabulator>Auf<Tabulator>Ab<Tabulator>Höhenpunkte
					//TRK<Tabulator>Segment<Tabulator><Koordinaten komprimiert><Tabulator>...
					
					if (TourRecords[i].contains("\t")) {
						String[] TourFelder = TextUtils.split(TourRecords[i], "\t");
						if (TourFelder[0].equals("HEAD")) {
							//Reiner Tourenhead
							Tour.TrackId = this.PoiId + "-" + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
							Tour.Titel = TourFelder[1];
							Tour.Titel = Tour.Titel.replace("aaaaa", startPoi.titel );
							Tour.Titel = Tour.Titel.replace("bbbbb", PoiTitel);
							Tour.Text = "";
							
							//Routing-Thumbnail:
							Resources myResources = GPSTracks.getInstance().getResources();
							Tour.thumbNail = BitmapFactory.decodeResource(myResources, R.drawable.menu_steinmitpfeil);
							
							//Tourentyp übermitteln:
							Tour.Art = globalRef.getString(R.string.sz_Routing_)+ " ";
							Tour.ArtNr = "999";
							switch (berechnungsart) {
							case 0: //Luftlinie
								Tour.Art += globalRef.getString(R.string.sz_Luftlinie_);
								Tour.ArtNr = "X2";
								break;
							case 1: //Wanderwegnetz
								Tour.Art += globalRef.getString(R.string.sz_Wanderwegnetz_);
								Tour.ArtNr = "X2";
								break;
							case 2: //Fahrradnetz
								Tour.Art += globalRef.getString(R.string.sz_Fahrradnetz_);
								Tour.ArtNr = "X1";
								break;
							case 3: //Motorfahrzeugnetz
								Tour.Art += globalRef.getString(R.string.sz_Motorfahrzeugnetz);
								break;
							default:
								break;
							}
							
							//Beschrieb
							Tour.Beschrieb = TourFelder[2].replace("\r", "");
							Tour.Beschrieb = Tour.Beschrieb.replace("VON «» NACH «»", "");
							Tour.Beschrieb = Tour.Beschrieb.replace("VON «» ", "");
							Tour.Beschrieb = Tour.Beschrieb.replace("NACH «»", "NACH «ZIEL»");
												
							//Zustand laufende Tour
							Tour.Zustandsberichte = TourFelder[3];
							
							//Infos
							Tour.Text = TourFelder[4];
							
							//Tourenwerte:
							Tour.PrLang = Constants.tryParseDouble(TourFelder[5], 0.0);
							Tour.PrZeit = Constants.tryParseDouble(TourFelder[6], 0.0);
							Tour.PrHoch = Constants.tryParseInt(TourFelder[7], 0);
							Tour.PrAbstieg = Constants.tryParseInt(TourFelder[8], 0);
							Tour.PrHoPu = Constants.tryParseInt(TourFelder[9], 0);

							Tour.fotosVorhanden = false; 
							Tour.profilVorhanden = false; 
							Tour.fotoPfade = ""; 
							Tour.fotoLegenden = ""; 
						}
						if (TourFelder[0].equals("TRK")) {
							//Einzelne Routing-Segmente in TrackList sichern
							segment++;
							if (segment < 100){
								if (!("0123456789".contains(TourFelder[1]))) {
									//'Korrigieren bei falscher Segment-Zählung im Server:
									segment = 100;
								}
							}
							for (String TrkPoint : TourFelder) {
								if (TrkPoint.length() >= 8) {
									//koordinaten decodieren
									PointKo = new Ko2(0, 0, segment);
									PointKo.UncompressKoordinate(TrkPoint);
									Tour.TourTrack.add(PointKo);
								}
							}
						}
					}
				}
			}
			//Track fertig empfangen - in globalRef sichern und laden: 
			this.RoutingTrackId = Tour.TrackId;
			this.globalRef.TourenDetails.put(Tour.TrackId, Tour);
	
			//Ladenachricht beenden:
			bitteWarten.stoppMeldung();
	
			//neue Route laden und anzeigen:
			Message message = new Message();
			message.arg1 = 10;
			handler.sendMessageDelayed(message, 10);
		}
		
	}

	//Internet-Fail: ===================================================================================================
	public void internetFail(String szAnfrageArt) {
		//Routingserver:
		if (szAnfrageArt.equals("NetworkSucheWegXxx")) {
			//Ladenachricht beenden:
			bitteWarten.stoppMeldung();
			//Anzeigen, dass Daten nicht übertragen werden können:
			Message message = new Message();
			message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET;
			handler.sendMessageDelayed(message, 10);
		}
	}
}
