package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KartenDownloader;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.MaphField35;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.MapInfo;
import com.Brimebex.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Takes an 8-character unlock code or a 13-character smartcode, checks it on the server, writes
 * the returned map header to the map's id.txt and downloads the tiles not yet stored.
 */
public class HkfKarteSpeichern extends Activity implements
		DownloadInternetDataThreadInterface {

	// Objekte
	private GlobalRef globalRef;
	private Handler handler;
	private BitteWarten bitteWarten;
	private Context context;
	Bundle intentGetParams;
	/**
	 * Set to the entered code, replaced by field 2 of the answer for smartcodes, and passed to
	 * KartenDownloader.
	 */
	private String VerwendeterFreischaltcode = "";

	// Zu ladende Kacheln
	private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten = new ArrayList<KachelZumDownloadenRecord>();

	/* Activity Lifecycle */

	// Wird beim Start der Activity benutzt
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalRef = GPSTracks.getInstance().globalRef;
		context = this;
		// Parameter mitbekommen
		intentGetParams = getIntent().getExtras();

		// Orientieren
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,
				globalRef.OrientationLandscape);

		// Hauptseite aufrufen
		if (!orientationGeandert) {
			setContentView(R.layout.hkf_karte_speichern);
			customizeTableView();
			establishMessageHandler();

			// Speicherplatz
			if (globalRef.SdMapsDir == null) {
				// The alert's 6 ends the activity, because internetFinish builds paths from
				// SdMapsDir.
				Alerts.callBackMessage(handler, 6);
				Alerts.Ok(R.string.sz_Mitteilung_,
						R.string.sz_Es_wurde_kein_Speicherplatz_, context);
			}
		}
	}

	// Tableview aufbereiten
	private void customizeTableView() {

		// Handelt es sich um HKF oder Smartcode
		Boolean isHkf = intentGetParams.getBoolean("IsHkf");
		TextView t = (TextView) findViewById(R.id.InKarteEinzeichnen);
		if (!isHkf)
			t.setText(R.string.sz_Geben_Sie_bitte_den_Freischaltcode_der_Karte_ein_S2);

		// TopBar hinter anzeigen
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});

		// Button Fertig drücken
		Button benutzernameSpeichern = (Button) findViewById(R.id.BenutzernameSpeichern);
		benutzernameSpeichern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hkfKarteSpeichern();
			}
		});
	}

	// Suchtaste verhindern bzw. auf Back-Taste wie auf Back-Button reagieren
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	// Daten zurück empfangen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Any returned Intent closes this activity as well and passes its data on with RESULT_OK,
		// whatever resultCode was; null data leaves it open.
		if (i != null) { // Nur wenn gefüllt
			endActivity(i); // Activity vollständig beenden
		}
	}

	// Activity beenden
	private void endActivity(Intent data) {
		setResult(android.app.Activity.RESULT_OK, data);
		endActivity();
	}

	// Activity beenden
	private void endActivity(Bundle bundle) {
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		endActivity();
	}

	// Activity beenden
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/* Activity Lifecycle Ende */

	// Handler für Messages anlegen/registrieren
	private void establishMessageHandler() {
		// Runs on the thread that created it in onCreate, so internetFinish and internetFail send
		// their alerts here instead of showing them directly.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 4: // Information zeigen
					Alerts.Ok(
							R.string.sz_Mitteilung_,
							R.string.sz_Alle_Karten_bereits_auf_dem_iPhone_gespeichert_,
							context);
					break;
				case 5: // Keine Internetverbindung
					Alerts.Ok(
							R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
							R.string.sz_Daten_koennen_nicht_geladen_werden_,
							context);
					break;
				case 6: // Fehler/Meldung beendet
					endActivity();
					break;
				case 11: {
					globalRef.mapCanvas.stopGoto(true);
					// Ergebnisse an Ursprung zurückgeben
					Bundle extras = new Bundle();
					extras.putString("CallFunction", "gotoKarte");
					endActivity(extras);
					break;
				}
				case 13: // Karte kann nicht bezogen werden
					// arg2 carries the string resource id of the message body.
					Alerts.Ok(R.string.sz_Karte_kann_nicht_bezogen_werden_,
							msg.arg2, context);
					break;
				case 17: // Download der Karten beginnen
					// The wait dialog stays open during the tile download and is closed by message
					// 18.
					KartenDownloader kartenDownloader = new KartenDownloader();
					kartenDownloader.startDownload(handler, bitteWarten, zuLadendeKarten, "",
							VerwendeterFreischaltcode, 0);

					break;
				case 18: // Download der Karten fertig
					bitteWarten.stoppMeldung();
					endActivity();
					break;
				}
			}
		};
	}

	// Freischaltcode/Smartcode prüfen
	private void hkfKarteSpeichern() {

		// Freischaltcode
		TextView FreischaltcodeView = (TextView) findViewById(R.id.Freischaltcode);
		String eingegebenerCode = FreischaltcodeView.getText().toString()
				.trim();

		// Gespeichert für die Benutzung mit KartenDownloader.java
		VerwendeterFreischaltcode = eingegebenerCode;

		// Nur, wenn die Länge stimmt, den Code Prüfen
		if (eingegebenerCode.length() != 8 && eingegebenerCode.length() != 13) {
			Alerts.Ok(
					R.string.sz_Information_,
					R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund,
					this);
		} else {
			// Basisadresse der Serverabfrage
			String szQuery = globalRef.Href2;

			// Meldung anzeigen
			bitteWarten = new BitteWarten(this,
					R.string.sz_Bitte_warten_,
					R.string.sz_Daten_werden_vom_Internet_geladen_, -1);

			// Prüfen Freischaltcode
			if (eingegebenerCode.length() == 8) {
				// Namen des Internetbefehls
				szQuery += "cmd=CheckFreischaltcode";
				// Sprache
				szQuery += "&LangDialog=" + globalRef.Sprache;
				// Kunden-Id
				szQuery += "&KuId=" + globalRef.KuId;
				// Freischaltcode
				szQuery += "&Freischaltcode=" + eingegebenerCode;

				// Nun den Download starten
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(
						this, "CheckFreischaltcode", szQuery);
				downloadInternetDataThread.start();
			}

			// Prüfen Smartcode
			if (eingegebenerCode.length() == 13) {
				// Namen des Internetbefehls
				szQuery += "cmd=CheckSmartcode";
				// Sprache
				szQuery += "&LangDialog=" + globalRef.Sprache;
				// Kunden-Id
				szQuery += "&KuId=" + globalRef.KuId;
				// Smartcode
				szQuery += "&Smartcode=" + eingegebenerCode;

				// Nun den Download starten
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(
						this, "CheckSmartcode", szQuery);
				downloadInternetDataThread.start();
			}
		}
	}

	// Daten wurden erfolgreich geladen
	public void internetFinish(String key, InputStream returnStream) {

		// Freischaltcode/Smartcode
		if (key.equals("CheckFreischaltcode") || key.equals("CheckSmartcode")) {
			// If the stream cannot be read, internetFail reports the failed connection and the
			// content stays "", which matches none of the branches below.
			String szFreischaltcodeContent = "";
			try {
				// Stream konvertieren
				szFreischaltcodeContent = DownloadInternetDataThread
						.convertStreamToString(returnStream);
			} catch (IOException e) {
				internetFail(key);
			}
			// Fehlercodes 0 bis 4 des Servers als Meldung anzeigen
			if (szFreischaltcodeContent.equals("0")) {
				bitteWarten.stoppMeldung();
				Message message = new Message();
				message.arg1 = 13;
				message.arg2 = R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund;
				handler.sendMessageDelayed(message, 1);
			}

			if (szFreischaltcodeContent.equals("1")) {
				bitteWarten.stoppMeldung();
				Message message = new Message();
				message.arg1 = 13;
				message.arg2 = R.string.sz_Die_iPhone_Geraetenummer_kann_nicht_ermittelt_werd;
				handler.sendMessageDelayed(message, 1);
			}

			if (szFreischaltcodeContent.equals("2")) {
				bitteWarten.stoppMeldung();
				Message message = new Message();
				message.arg1 = 13;
				message.arg2 = R.string.sz_Der_verwendete_Freischaltcode_wurde_bereits_fuer_e;
				handler.sendMessageDelayed(message, 1);
			}

			if (szFreischaltcodeContent.equals("3")) {
				bitteWarten.stoppMeldung();
				Message message = new Message();
				message.arg1 = 13;
				message.arg2 = R.string.sz_Unbekannter_Fehler;
				handler.sendMessageDelayed(message, 1);
			}

			if (szFreischaltcodeContent.equals("4")) {
				bitteWarten.stoppMeldung();
				Message message = new Message();
				message.arg1 = 13;
				message.arg2 = R.string.sz_Abgelaufen;
				handler.sendMessageDelayed(message, 1);
			}

			// Kartendaten nur auswerten, wenn die Antwort mindestens 56
			// durch @ getrennte Felder hat
			if (szFreischaltcodeContent.contains("@")) {
				String[] mc = TextUtils.split(szFreischaltcodeContent, "@");
				// Fields up to index 35 are read below; 56 is the minimum field count of a map
				// answer.
				if (mc.length >= 56) {
					// Map wieder neu eintragen
					MapInfo.CheckInGekaufteKarte(mc[8], false, false);

					// Pfad der id.txt der Karte
					String idKachelPath = globalRef.SdMapsDir.toString()
							+ mc[3].replace("Maph", "/Maph/") + "/id.txt";

					// Pfad muss innerhalb des Kartenverzeichnisses liegen
					if (!liegtImVerzeichnis(globalRef.SdMapsDir.toString(),
							idKachelPath)) {
						bitteWarten.stoppMeldung();
						Message message = new Message();
						message.arg1 = 13;
						message.arg2 = R.string.sz_Unbekannter_Fehler;
						handler.sendMessageDelayed(message, 1);
						return;
					}

					// Freischaltcode
					TextView FreischaltcodeView = (TextView) findViewById(R.id.Freischaltcode);

					// Platzhalter für Freischaltcode bzw. KuId im HKF ersetzen
					if (key.equals("CheckFreischaltcode")) {
						// replaceFirst treats "$" and "\" in the replacement as special, so the
						// code and KuId are inserted as regex replacements.
						szFreischaltcodeContent = szFreischaltcodeContent
								.replaceFirst("@Freischaltcode@",
										"@"
												+ FreischaltcodeView.getText()
														.toString().trim()
												+ "@");
						// Nur bei vorhandener KuId ersetzen
						if (globalRef.KuId.length() > 0)
							szFreischaltcodeContent = szFreischaltcodeContent
									.replaceFirst("@KuId@", "@" + globalRef.KuId + "@");
					}

					// Beim Smartcode den Freischaltcode aus der Antwort übernehmen
					if (key.equals("CheckSmartcode")) {
						VerwendeterFreischaltcode = mc[2];
					}

					// HKF in die ID.txt schreiben
					Constants.writeTextFile(idKachelPath, szFreischaltcodeContent);

					// Nun versuchen, alle Kacheln zu ermitteln und zu
					// speichern
					zuLadendeKarten.clear();
					int mapZoom = Constants.tryParseInt(mc[25]);
					MapInfo importKarte = new MapInfo();

					// Alle Aufmachen
					if (mc[35].length() > 10) { // Feld35 hat Inhalt, also
												// mehrere Karten
						MaphField35[] m35 = MaphField35.getMaphField35Array(mc[35]);
						for (MaphField35 m35Element : m35) {
							importKarte.GetMapInfo(mc[3], m35Element, mapZoom);
							double Kox = m35Element.KoX;
							double Koy = m35Element.KoY;
							int Wb = m35Element.WidthPix;
							int Hb = m35Element.HeightPix;
							int tileWidth = Constants.tryParseInt(mc[10]);
							// Als LL vorliegend, Ko nach Pix umrechnen
							Ko kp = new Ko();
							kp.CalcLlToPix(Kox, Koy, importKarte);
							// The limit adds one tile width so partial tiles at the edge are
							// included: X 0, Wb 500, tile 256 gives columns 0, 256 and 512. mc[10]
							// must parse to a positive width, otherwise the loop never advances.
							for (double i = kp.X; i <= (kp.X + Wb + tileWidth); i = i
									+ tileWidth) {
								for (double j = kp.Y; j <= (kp.Y + Hb + tileWidth); j = j
										+ tileWidth) {

									// Kachelnummer mit Pfad abrufen
									KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
									KachelNr.CalcKachelNamen((int) i, (int) j,
											importKarte, 0);

									// Wenn die Kachel noch nicht existiert,
									// kann sie geladen werden
									File file = new File(KachelNr.HandyKachelName);
									// Tiles already stored on the device are not queued again.
									if (!file.exists())
										zuLadendeKarten.add(KachelNr);
								}
							}
						}
					} else {
						importKarte.GetMapInfo(mc[3], mapZoom);
						// Fields 23 and 24 must be numeric; parseDouble throws otherwise.
						double Kox = Double.parseDouble(mc[23]);
						double Koy = Double.parseDouble(mc[24]);
						int Wb = Constants.tryParseInt(mc[31]);
						int Hb = Constants.tryParseInt(mc[32]);
						int tileWidth = Constants.tryParseInt(mc[10]);
						// Als LL vorliegend, Ko nach Pix umrechnen
						Ko kp = new Ko();
						kp.CalcLlToPix(Kox, Koy, importKarte);
						for (double i = kp.X; i <= (kp.X + Wb + tileWidth); i = i
								+ tileWidth) {
							for (double j = kp.Y; j <= (kp.Y + Hb + tileWidth); j = j
									+ tileWidth) {

								// Kachelnummer mit Pfad abrufen
								KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
								KachelNr.CalcKachelNamen((int) i, (int) j,
										importKarte, 0);

								// Wenn die Kachel noch nicht existiert, kann
								// sie geladen werden
								File file = new File(KachelNr.HandyKachelName);
								if (!file.exists())
									zuLadendeKarten.add(KachelNr);
							}
						}
					}
					// Nun falls das Array Einträge hat, mit dem Laden der
					// Karte beginngen
					if (zuLadendeKarten.size() > 0) {
						Message message = new Message();
						message.arg1 = 17;
						handler.sendMessageDelayed(message, 1);
					} else {
						// Meldung, dass alle erforderlichen Dateien bereits auf
						// dem iPhone gespeichert sind
						bitteWarten.stoppMeldung();
						Message message = new Message();
						message.arg1 = 4; // Alle sind bereits gespeichert!
						handler.sendMessageDelayed(message, 1);
					}
				}
			}
		}
	}

	// Prüfen, ob ein Pfad innerhalb eines Verzeichnisses liegt
	private static boolean liegtImVerzeichnis(String basis, String pfad) {
		// Canonical paths resolve ".." and links before comparing; an IOException counts as
		// outside.
		try {
			String basisPfad = new File(basis).getCanonicalPath();
			String zielPfad = new File(pfad).getCanonicalPath();
			// The trailing separator keeps "/maps2/x" from matching base "/maps".
			if (!basisPfad.endsWith(File.separator))
				basisPfad += File.separator;
			return zielPfad.startsWith(basisPfad);
		} catch (IOException e) {
			return false;
		}
	}

	// Daten wurden nicht erfolgreich geladen
	public void internetFail(String key) {

		// Freischaltcode/Smartcode
		if (key.equals("CheckFreischaltcode") || key.equals("CheckSmartcode")) {
			// Message 5 only shows an alert, so the activity stays open for another attempt.
			bitteWarten.stoppMeldung();
			Message message = new Message();
			message.arg1 = 5;
			handler.sendMessageDelayed(message, 10);
		}
	}

}
