/*
 * Shows a settings screen whose checkboxes and data-field spinner are filled from the shared
 * globalRef object, and on leaving writes every value back to globalRef and to the
 * "com.Brimebex.prefs" preferences in a single commit. onCreate builds the layout only on the pass
 * where KuId is set and Constants.ifThenSetLandscape reports no orientation change. endActivity is
 * reached from the back button, the back key, a returned intent, or the handler's close message.
 * When the landscape setting changed, closing is deferred: endActivity posts a message, the
 * handler shows an alert and registers a close callback, and that callback runs endActivity again.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.SpinAdapter;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

/**
 * Settings screen. The checkboxes and the spinner mirror fields of globalRef. Leaving by the back
 * button or the back key copies them into globalRef and into the "com.Brimebex.prefs"
 * preferences.
 */
public class KonfigEinstellungen extends Activity {


	/**
	 * Shared application state from the GPSTracks singleton; read to fill the controls and
	 * overwritten in endActivity.
	 */
	private GlobalRef          globalRef;
	/**
	 * The activity itself, kept so the anonymous handler can pass it to Alerts.Ok.
	 */
	private Context  		   context;
	/**
	 * Assigned only at the end of onCreate by establishMessageHandler; endActivity uses it when
	 * the landscape setting changed.
	 */
	private Handler            handler;
	/**
	 * Extras of the starting intent; the caller must supply an int "BackButtonTitle", used as a
	 * string resource id for the back button text.
	 */
	Bundle                     intentGetParams;

	private Spinner spinnerAnzahlDatenfelder ;
	/**
	 * Items carry the keys "0" to "4"; endActivity parses the selected key back into
	 * DatenFelderAnzahl.
	 */
	ArrayAdapter<SpinAdapter> anzahlDatenfelderAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		globalRef = GPSTracks.getInstance().globalRef;
		context = this;

		intentGetParams = getIntent().getExtras();

		// Querformat ggf. setzen; true, wenn die Orientierung dabei geändert wurde
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		if (globalRef.KuId==null) {
			finish();  // Abbruch, falls app nicht konfiguriert ist
			return;
		}

		// onCreate wird hier erneut durchlaufen, da der Orientation Status geändert wurde
        if (orientationGeandert) return;

		// The layout is only set on the pass that keeps its orientation, so the controls are never
		// built twice.
		setContentView(R.layout.konfig_einstellungen);

		// customizeTableView looks up views, so it must follow setContentView.
		customizeTableView();
		establishMessageHandler();
	}



	private void customizeTableView() {

		// onClick für zurückknopf definieren
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// setText(int) treats the value as a string resource id.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		   		endActivity();
			}
		});


		CheckBox cb_DatenAbInternet = (CheckBox) findViewById(R.id.cb_DatenAbInternet);
		// Each box is only switched on, so its unchecked state comes from the layout.
		if (globalRef.KartenVomServerLaden) cb_DatenAbInternet.setChecked(true);


		CheckBox cb_OrientationLandscape = (CheckBox) findViewById(R.id.cb_OrientationLandscape);
		if (globalRef.OrientationLandscape) cb_OrientationLandscape.setChecked(true);


		// Landscape Einstellung für Handy oder für alte Versionen versteckt
		if (!globalRef.isTablet || !globalRef.isSdkAb3 ) {
			// The hidden checkbox still exists and endActivity still reads it, so on phones and
			// older SDKs OrientationLandscape is written back unchanged.
			RelativeLayout zeileOrientationLandscape = (RelativeLayout) findViewById(R.id.ZeileOrientationLandscape);
           zeileOrientationLandscape.setVisibility(View.GONE);
		}



		CheckBox cb_KarteAusrichten = (CheckBox) findViewById(R.id.cb_KarteAusrichten);
		if (globalRef.KarteBewegungsrichtung) cb_KarteAusrichten.setChecked(true);


		CheckBox cb_ZoomInStufen = (CheckBox) findViewById(R.id.cb_ZoomInStufen);
		if (globalRef.ZoomInStufen) cb_ZoomInStufen.setChecked(true);


		CheckBox cb_PinchZoomWechseltMstNicht = (CheckBox) findViewById(R.id.cb_PinchZoomWechseltMstNicht);
		if (globalRef.PinchZoomWechseltMstNicht) cb_PinchZoomWechseltMstNicht.setChecked(true);


		CheckBox cb_KarteSkalieren = (CheckBox) findViewById(R.id.cb_KarteSkalieren);
		if (globalRef.KarteSkalieren2) cb_KarteSkalieren.setChecked(true);


		CheckBox cb_MassstabAnzeigen = (CheckBox) findViewById(R.id.cb_MassstabAnzeigen);
		if (globalRef.MassstabAnzeigen) cb_MassstabAnzeigen.setChecked(true);


		CheckBox cb_ZentrumAnzeigen = (CheckBox) findViewById(R.id.cb_ZentrumAnzeigen);
		if (globalRef.MapZentrumAnzeigen) cb_ZentrumAnzeigen.setChecked(true);


		CheckBox cb_MagnetischerKompass = (CheckBox) findViewById(R.id.cb_KompassNutzen);
		if (globalRef.MagnetischerKompass) cb_MagnetischerKompass.setChecked(true);


		// Anzahl Datenfelder im unteren Kartenbereich
		spinnerAnzahlDatenfelder = (Spinner) findViewById(R.id.sp_AnzahlDatenfelder);
		anzahlDatenfelderAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		anzahlDatenfelderAdapter.add(new SpinAdapter("0", globalRef.getString(R.string.sz_Keine_Datenfelder)));
		anzahlDatenfelderAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_1_Datenfeld)));
		// The resource string is a format pattern that receives the field count.
		anzahlDatenfelderAdapter.add(new SpinAdapter("2", String.format(globalRef.getString(R.string.sz_X_Datenfelder), 2)));
		anzahlDatenfelderAdapter.add(new SpinAdapter("3", String.format(globalRef.getString(R.string.sz_X_Datenfelder), 3)));
		anzahlDatenfelderAdapter.add(new SpinAdapter("4", String.format(globalRef.getString(R.string.sz_X_Datenfelder), 4)));
		anzahlDatenfelderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAnzahlDatenfelder.setAdapter(anzahlDatenfelderAdapter);
		// The stored count is turned into its key and looked up, e.g. DatenFelderAnzahl 3 gives
		// "3" and position 3.
		spinnerAnzahlDatenfelder.setSelection(SpinAdapter.getSpinnerArrayItem(anzahlDatenfelderAdapter, String.format("%d", globalRef.DatenFelderAnzahl)));

	}




	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is routed through endActivity so the settings are saved instead of the
        // screen just closing.
        switch( keyCode ) {
 		case KeyEvent.KEYCODE_SEARCH:
			return true;// Such-Button ignorieren
		case KeyEvent.KEYCODE_BACK :
			endActivity();	// Zurück Button gedrückt
        	return true;
        default:
        	return super.onKeyDown(keyCode, event);
        }

    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // A result that carries an intent is handed on to this screen's caller and the screen
        // closes, saving the settings on the way.
        if (data!=null) endActivity(data);   // Da ist ein Intent, also endActivity aufrufen
	}


	private void endActivity(Intent data) {

        // The result must be set before endActivity calls finish, or the caller would not receive
        // it.
        setResult(RESULT_OK, data);
		endActivity();

	}

	private void endActivity() {

		// These two record whether closing must wait for an alert, and which message the handler
		// should receive.
		boolean messageZeigen=false;
		int messageId=0;


		// The same preferences file as the track colour screen; all keys below are written to it.
		SharedPreferences sharedPreferences = getSharedPreferences( "com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();  // ini Editor


		CheckBox cb_DatenAbInternet = (CheckBox) findViewById(R.id.cb_DatenAbInternet);
		globalRef.KartenVomServerLaden = cb_DatenAbInternet.isChecked();
		appSettings.putBoolean("KartenVomServerLaden", globalRef.KartenVomServerLaden);


		// The old value is kept to detect a change before globalRef is overwritten.
		boolean oldOrientationLandscape = globalRef.OrientationLandscape;
		CheckBox cb_OrientationLandscape = (CheckBox) findViewById(R.id.cb_OrientationLandscape);
		globalRef.OrientationLandscape = cb_OrientationLandscape.isChecked();
		appSettings.putBoolean("OrientationLandscape", globalRef.OrientationLandscape);
		// A changed landscape setting defers closing, e.g. false before and true now posts
		// MESSAGE_MESSAGE_ORIENTATION_LANDSCAPE.
		if (oldOrientationLandscape!=globalRef.OrientationLandscape) {
			messageId=Constants.MESSAGE_MESSAGE_ORIENTATION_LANDSCAPE;   // Querformat-Einstellung geändert
			messageZeigen=true;
		}


		CheckBox cb_KarteAusrichten = (CheckBox) findViewById(R.id.cb_KarteAusrichten);
		globalRef.KarteBewegungsrichtung = cb_KarteAusrichten.isChecked();
		appSettings.putBoolean("KarteBewegungsrichtung", globalRef.KarteBewegungsrichtung);


		CheckBox cb_ZoomInStufen = (CheckBox) findViewById(R.id.cb_ZoomInStufen);
		globalRef.ZoomInStufen= cb_ZoomInStufen.isChecked();
		appSettings.putBoolean("ZoomInStufen", globalRef.ZoomInStufen);


		CheckBox cb_PinchZoomWechseltMstNicht  = (CheckBox) findViewById(R.id.cb_PinchZoomWechseltMstNicht);
		globalRef.PinchZoomWechseltMstNicht = cb_PinchZoomWechseltMstNicht.isChecked();
		appSettings.putBoolean("PinchZoomWechseltMstNicht", globalRef.PinchZoomWechseltMstNicht);


		CheckBox cb_KarteSkalieren = (CheckBox) findViewById(R.id.cb_KarteSkalieren);
		globalRef.KarteSkalieren2= cb_KarteSkalieren.isChecked();
		appSettings.putBoolean("KarteSkalieren2", globalRef.KarteSkalieren2);

		// Karte neu skalieren und neu zeichnen
		globalRef.mapCanvas.mapView.setKartenScale();
		// Runs on every exit, whether or not the scale setting changed.
		globalRef.mapCanvas.mapView.mapRefresh(false);


		CheckBox cb_MassstabAnzeigen = (CheckBox) findViewById(R.id.cb_MassstabAnzeigen);
		globalRef.MassstabAnzeigen=cb_MassstabAnzeigen.isChecked();
		appSettings.putBoolean("MassstabAnzeigen", globalRef.MassstabAnzeigen);


		CheckBox cb_ZentrumAnzeigen = (CheckBox) findViewById(R.id.cb_ZentrumAnzeigen);
		globalRef.MapZentrumAnzeigen=cb_ZentrumAnzeigen.isChecked();
		appSettings.putBoolean("MapZentrumAnzeigen", globalRef.MapZentrumAnzeigen);


		CheckBox cb_MagnetischerKompass = (CheckBox) findViewById(R.id.cb_KompassNutzen);
		globalRef.MagnetischerKompass = cb_MagnetischerKompass.isChecked();
		appSettings.putBoolean("MagnetischerKompass", globalRef.MagnetischerKompass);


		// Position to key to int, e.g. position 2 yields key "2" and DatenFelderAnzahl 2.
		globalRef.DatenFelderAnzahl = Constants.tryParseInt(anzahlDatenfelderAdapter.getItem(spinnerAnzahlDatenfelder.getSelectedItemPosition()).key);
		appSettings.putInt("DatenFelderAnzahl", globalRef.DatenFelderAnzahl);



		// One synchronous commit writes all keys together.
		appSettings.commit(); //Bestätigt alle Änderungen



		if (messageZeigen) {
			Message message = new Message();
			message.arg1 = messageId;
			// The activity stays open here; the handler shows the alert, and its close callback
			// re-enters endActivity, which now finds old and new orientation equal and finishes.
			handler.sendMessageDelayed(message, 10);
		} else {

			// Redraws the centre marker and data fields so the new flags and field count take
			// effect before leaving.
			globalRef.mapCanvas.zentrumRefresh();
			globalRef.mapCanvas.datenfelderRepaint();

			finish();
			// Called after finish to replace the default exit animation with a slide.
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}



	/**
	 * The handler is created on the thread running onCreate, so the alert code runs on that
	 * thread.
	 */
	private void establishMessageHandler() { // Ist nötig, um das Ok callback vom thread auszulesen
		this.handler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.arg1) {

				case Constants.MESSAGE_MESSAGE_ORIENTATION_LANDSCAPE:  // Karte im Querformat geändert

					// The close callback is registered before the alert is shown, so confirming it
					// leads to MESSAGE_ACTION_CLOSEACTIVITY below.
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Karte_im_Querformat_geandert, R.string.sz_Die_Anderung_wird_erst_nach_dem_nachsten_Programmstart_wirksam, context);
					break;

				// ############################## Fehler / Statusmeldungen ##################################

				case Constants.MESSAGE_ALERT_KEININTERNET:  // Keine Verbindung vorhanden
					// Same pattern as above: register the close callback, then show the alert.
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;

				case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN:  // Keine Touren gefunden
					// Same pattern, with the no-results alert.
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;


				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:  // common ending for everything

					// Re-enters endActivity; after an orientation alert the values already match
					// globalRef, so this pass saves again and finishes.
					endActivity();
			  		break;

				}}};}
}
