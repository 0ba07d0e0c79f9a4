/*
 * Reads a list of commands from the intent extras, shows a status text and queues a download for
 * each tour or POI that is not already on the device. When the downloads finish, or when nothing
 * needs downloading, it returns a "CallFunction" bundle that tells the caller what to open on the
 * map. startJobs sets PostCall and PostParameter1, and the handler reads them on
 * MESSAGE_DOWNLOAD_Beendet. The problem flag keeps that result from being sent after a connection
 * failure.
 */
package com.Brimebex;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class QrCode extends Activity {

	private GlobalRef globalRef;
	private QrCode self;
	private Bundle intentGetParams;
	private String ToDos = "";
	private String Text = "";
	private boolean PrioLocal=false;
	private boolean NoMapMove=false;
	private Handler handler;
	private String PostCall = "";
	private String PostParameter1 = "";
	private boolean problem = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		globalRef = GPSTracks.getInstance().globalRef;

		// Parameter mitbekommen
		intentGetParams = this.getIntent().getExtras();

		// Orientieren
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,
				globalRef.OrientationLandscape);

		// Without a customer id the activity closes at once, before any layout is set, and passes
		// no result.
		if(globalRef.KuId == null) {
			finish();
			return;
		}

		// Hauptseite aufrufen
		if (!orientationGeandert) {
			setContentView(R.layout.qr_code);
			customizeTableView();
			establishMessageHandler();
			startJobs();
		}
	}

	// Suchtaste ignorieren, Back-Taste beendet die Activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is swallowed and does nothing, while the back key closes the activity
		// like the top-bar button, without setting a result.
		boolean handelt;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			handelt = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			handelt = true;
			break;
		default:
			handelt = super.onKeyDown(keyCode, event);
			break;
		}
		return handelt;
	}

	// Tableview aufbereiten
	private void customizeTableView() {

		// Paramter
		ToDos = intentGetParams.getString("ToDos");
		Text = intentGetParams.getString("Text");
		PrioLocal = intentGetParams.getBoolean("PrioLocal");
		NoMapMove = intentGetParams.getBoolean("NoMapMove");

		// TopBar hinter anzeigen
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));

		// Backbutton programmieren
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
	}

	// zurück gehen
	private void endActivity(Bundle bundle) {
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		endActivity();
	}

	/**
	 * No setResult is called here, so on this path the caller gets Android's default
	 * RESULT_CANCELED.
	 */
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	// Handler für Messages anlegen/registrieren
	private void establishMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				// Only the last PostCall that startJobs set takes effect. For example,
				// "TrackId=12@PoiId=7" ends as gotoKarteAndShowPoiContent with PoiId "7". If no
				// command matched, an empty bundle is still returned with RESULT_OK.
				case Constants.MESSAGE_DOWNLOAD_Beendet:
					if (!problem) {
						Bundle extras = new Bundle();
						if (PostCall.equals("gotoKarte"))
							extras.putString("CallFunction", "gotoKarte");
						if (PostCall.equals("gotoKarteAndStartTrack")) {
							extras.putString("CallFunction",
									"gotoKarteAndStartTrack");
							extras.putString("TrackId", PostParameter1);
							extras.putBoolean("multimediaMeldungZeigen", false);
							// This flag is the inverse of NoMapMove, so the start point is centred
							// on the map unless NoMapMove was passed.
							extras.putBoolean("startpunktAufKartenmittelpunkt", (NoMapMove?false:true));
						}
						if (PostCall.equals("gotoKarteAndShowPoiContent")) {
							extras.putString("CallFunction",
									"gotoKarteAndShowPoiContent");
							extras.putString("PoiId",
									PostParameter1);
						}
						if (PostCall.equals("gotoKarteAndStartPois")) {
							extras.putString("CallFunction",
									"gotoKarteAndStartPois");
							extras.putString("PoiIds",
									PostParameter1);
						}
						endActivity(extras);
					}
					break;
				// Setting problem stops a later MESSAGE_DOWNLOAD_Beendet from returning a result.
				// MESSAGE_ACTION_CLOSEACTIVITY is registered with Alerts before the alert is
				// shown, and that case ends the activity.
				case Constants.MESSAGE_ALERT_KEININTERNET: // Keine Verbindung, Daten können nicht geladen werden
					problem = true;
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
							R.string.sz_Daten_koennen_nicht_geladen_werden_,
							self);
					break;
				case Constants.MESSAGE_ACTION_CLOSEACTIVITY: // Fehler/Meldung beendet
					problem = false;
					endActivity();
					break;
				}
			}
		};
	}

	// Arbeiten starten
	private void startJobs() {

		boolean etwasZuDownloaden = false;

		// Alle Texte zusammenstellen
		TextView qrCodeTxt = (TextView) findViewById(R.id.QrCodeTxt);
		// When a Text extra is given, it replaces this default and no per-command lines are added
		// below.
		String msg = globalRef
				.getString(R.string.sz_Die_per_QR_Code_angestossenen_Funktionen_werden_ausgefurt);

		if (Text.length() > 0) {
			msg = Text;
		}

		DownloadManager dm = new DownloadManager();

		// Alle Anweisungen durchgehen
		String[] toDos = ToDos.split("@");
		for (String toDoCommand : toDos) {
			// Anweisungen auftrennen
			String[] toDo = toDoCommand.split("=");

			// Können wir anfangen?
			if (toDo.length > 1) {
				String callFunction = toDo[0];
				String parameters = toDo[1];
				boolean localGefunden;
				// TrackId
				if (callFunction.equals("TrackId")) {
					PostCall = "gotoKarteAndStartTrack";
					PostParameter1 = parameters;
					localGefunden = false;
					// With PrioLocal set, a tour that is already stored is not queued. Without it,
					// the tour is always downloaded.
					if (PrioLocal)
						localGefunden = TourDetailRecord2.isTourOnHandy(parameters);
					if (!localGefunden) {
						etwasZuDownloaden = true;
						dm.addDownloadObject(parameters, "CalcTourAndMapFromServer","", true, 15, 11, null);
					}
					if (Text.length() == 0)
						msg += "\n\n"+ globalRef.getString(R.string.sz_Laden_der_Tour)
								+ " "+ parameters;
				}

				// TrackIds
				if (callFunction.equals("TrackIds")) {
					// IDs are separated by commas, and each one is trimmed. Empty entries, as in
					// "3,,4", are skipped. PostCall becomes gotoKarte, so no single track is
					// started.
					String[] trackIds = parameters.split(",");
					for (String trackId : trackIds) {
						if (trackId.length()>0) {
							localGefunden = false;
							if (PrioLocal)
								localGefunden = Records.TourDetailRecord2
										.isTourOnHandy(trackId.trim());
							if (!localGefunden) {
								etwasZuDownloaden = true;
								dm.addDownloadObject(trackId.trim(), "CalcTourAndMapFromServer","", true, 15, 11, null);
							}
						}
					}
					if (Text.length() == 0)
						msg += "\n\n"+ globalRef.getString(R.string.sz_Laden_der_Tour)
								+ ": " + toDoCommand;
					PostCall = "gotoKarte";
				}

				// Network
				if (callFunction.equals("Network")) {
					// Network tracks are always downloaded, with no local check. The same
					// "NETZWERK:" prefix is used for both the download and the track id returned.
					PostCall = "gotoKarteAndStartTrack";
					PostParameter1 = "NETZWERK:" + parameters;
					etwasZuDownloaden = true;
					dm.addDownloadObject("NETZWERK:" + parameters, "CalcTourAndMapFromServer","", true, 15, 11, null);
					if (Text.length() == 0)
						msg += "\n\n"+ globalRef.getString(R.string.sz_Laden_der_Tour)
								+ " "+ parameters;
				}

				// PoiId
				if (callFunction.equals("PoiId")) {
					PostCall = "gotoKarteAndShowPoiContent";
					PostParameter1 = parameters;
					localGefunden = false;
					if (PrioLocal)
						localGefunden = PoiDetailRecord2.isPoiOnHandy(parameters);
					if (!localGefunden) {
						etwasZuDownloaden = true;
						dm.addDownloadObject(parameters, "LoadPoiFromServer","", false, 0, 0, null);
					}
					if (Text.length() == 0)
						msg += "\n\n"+ globalRef.getString(R.string.sz_Laden_des_Pois)
								+ " "+ parameters;
				}
				// PoiIds
				if (callFunction.equals("PoiIds")) {
					// PostParameter1 below keeps the raw, untrimmed list, while the downloads use
					// the trimmed IDs.
					String[] poiIds = parameters.split(",");
					for (String poiId : poiIds) {
						if (poiId.length()>0) {
							localGefunden = false;
							if (PrioLocal)
								localGefunden = PoiDetailRecord2
										.isPoiOnHandy(poiId.trim());
							if (!localGefunden) {
								etwasZuDownloaden = true;
								dm.addDownloadObject(poiId.trim(), "LoadPoiFromServer","", false, 0, 0, null);
							}
						}
					}
					if (Text.length() == 0)
						msg += "\n\n"+ globalRef.getString(R.string.sz_Laden_des_Pois)
								+ ": " + toDoCommand;
					PostCall = "gotoKarteAndStartPois";
					PostParameter1 = parameters;
				}
			}
		}
		// Text zeigen
		qrCodeTxt.setText(msg);

		// Download starten
		if (ToDos.length() > 0) {
			if (etwasZuDownloaden) {
				dm.startDownloadManager(handler, self, null);
			}

			// else direkt zur Karte springen
			else {
				// When everything is already local, the finish message is sent straight away, so
				// the result is returned through the same handler case as after a download.
				Constants.sendMessage(handler, Constants.MESSAGE_DOWNLOAD_Beendet, 0, 10);
			}
		}
	}
}
