/*
 * Shows a track styling screen with five spinners for line width, transparency and the colours of
 * main route, variants and active recording, each filled from globalRef. Width and colour spinners
 * use the item position as the value itself, while the transparency spinner stores a 0..255 value
 * in each item's key. The three colour spinners tint their title labels as the selection changes.
 * Leaving by the back button, back key, a returned intent or the handler's close message runs
 * endActivity, which writes all five values to globalRef and "com.Brimebex.prefs", forces a full
 * map redraw and finishes.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.Colors;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

/**
 * Track style screen for line width, transparency and three colours. The values are saved to
 * globalRef and "com.Brimebex.prefs" when leaving.
 */
public class KonfigFarben extends Activity {


	/**
	 * Shared application state from the GPSTracks singleton; source of the initial selections and
	 * target of the saved values.
	 */
	private GlobalRef          globalRef;
	/**
	 * The activity itself, used by the anonymous handler for alerts.
	 */
	private Context  		   context;
	/**
	 * Created at the end of onCreate; its close message leads to endActivity.
	 */
	private Handler            handler;
	/**
	 * Extras of the starting intent; the caller must supply an int "BackButtonTitle" string
	 * resource id.
	 */
	Bundle                     intentGetParams;


	private Spinner spinnerLiniendicke ;
	/**
	 * Position equals line width in pixels, 0 to 20.
	 */
	ArrayAdapter<SpinAdapter> liniendickeAdapter;

	private Spinner spinnerTransparenz ;
	/**
	 * Keys hold 0..255 values, labels show the percentage.
	 */
	ArrayAdapter<SpinAdapter> transparenzAdapter;

	private Spinner spinnerHauptroute ;
	/**
	 * Position equals colour index 0 to 9, as in the two colour adapters below.
	 */
	ArrayAdapter<SpinAdapter> hauptrouteAdapter;

	private Spinner spinnerVarianten ;
	ArrayAdapter<SpinAdapter> variantenAdapter;

	private Spinner spinnerAufzeichnung ;
	ArrayAdapter<SpinAdapter> aufzeichnungAdapter;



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

		// Only reached on the pass that keeps its orientation, so the spinners are built once.
		setContentView(R.layout.konfig_farben);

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


		// Linienstärke
		spinnerLiniendicke = (Spinner) findViewById(R.id.sp_LinienDicke);
		liniendickeAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		// Keys and positions match, so setSelection below can use the stored width directly as a
		// position.
		for (int i=0 ; i<=20 ; i++) {
			liniendickeAdapter.add(new SpinAdapter(String.valueOf(i), i + " Pixel"));
		}
		liniendickeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLiniendicke.setAdapter(liniendickeAdapter);
		spinnerLiniendicke.setSelection(globalRef.TrackLinienDicke);


		// Transparenz
		spinnerTransparenz = (Spinner) findViewById(R.id.sp_LinienTransparenz);
		transparenzAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		for (int i=0 ; i<=100 ; i+=5) {
			// Cast truncates toward zero, e.g. 50 % gives 127.49… and so 127, 10 % gives 25.
			int wert = (int)(i * 2.55);  // Prozent zu Wert 0..255
			transparenzAdapter.add(new SpinAdapter(String.valueOf(wert), i + " %"));
		}
		transparenzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTransparenz.setAdapter(transparenzAdapter);
		// The stored value is found by its key string, so it matches only if it equals one of the
		// values built above.
		spinnerTransparenz.setSelection(SpinAdapter.getSpinnerArrayItem(transparenzAdapter, String.valueOf(globalRef.TrackTransparenz)));

		
	    // ### Farbe Hauptroute
		spinnerHauptroute = (Spinner) findViewById(R.id.sp_ColorHauptroute);
		hauptrouteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);

		// Ten colour names, indices 0 to 9; the position is the colour index saved to globalRef.
		for (int i=0 ; i<=9 ; i++) {
			hauptrouteAdapter.add(new SpinAdapter(String.valueOf(i), Colors.getColorName(i)));
		}
		hauptrouteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerHauptroute.setAdapter(hauptrouteAdapter);
		spinnerHauptroute.setSelection(globalRef.TrackColorHauptroute);

		
		final TextView titelHauptroute = (TextView) findViewById(R.id.TitelHauptroute);
		// Tints the title with the stored colour before any selection event arrives.
		titelHauptroute.setTextColor(Colors.getColor(255, globalRef.TrackColorHauptroute));  // Farbe initial
		
		spinnerHauptroute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View v, int i, long id){

		    	TextView titelHauptroute = (TextView) findViewById(R.id.TitelHauptroute);
		    	// The spinner's current position is the colour index, the same value as the
		    	// listener's i.
		    	int farbeHauptroute = spinnerHauptroute.getSelectedItemPosition();
		    	titelHauptroute.setTextColor(Colors.getColor(255, farbeHauptroute));  // Farbe manipulieren, wenn nach der initialisierung bewegt wird
		    }
		    
		    // Nothing to do; the title keeps its last tint.
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		

	    // ### Farbe Varianten
		spinnerVarianten = (Spinner) findViewById(R.id.sp_ColorVarianten);
		variantenAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		for (int i=0 ; i<=9 ; i++) {
			variantenAdapter.add(new SpinAdapter(String.valueOf(i), Colors.getColorName(i)));
		}
		variantenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerVarianten.setAdapter(variantenAdapter);
		spinnerVarianten.setSelection(globalRef.TrackColorVariante);

		
		final TextView titelVarianten = (TextView) findViewById(R.id.TitelVarianten);
		titelVarianten.setTextColor(Colors.getColor(255, globalRef.TrackColorVariante));  // Farbe initial
		
		spinnerVarianten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View v, int i, long id){

		    	TextView titelVarianten = (TextView) findViewById(R.id.TitelVarianten);
		    	int farbeVarianten = spinnerVarianten.getSelectedItemPosition();
		    	// Same live tinting as for the main route.
		    	titelVarianten.setTextColor(Colors.getColor(255, farbeVarianten));  // Farbe manipulieren, wenn nach der initialisierung bewegt wird
		    }
		    
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		

	    // ### Farbe Aufzeichnung
		spinnerAufzeichnung = (Spinner) findViewById(R.id.sp_ColorAufzeichnung);
		aufzeichnungAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		for (int i=0 ; i<=9 ; i++) {
			aufzeichnungAdapter.add(new SpinAdapter(String.valueOf(i), Colors.getColorName(i)));
		}
		aufzeichnungAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAufzeichnung.setAdapter(aufzeichnungAdapter);
		spinnerAufzeichnung.setSelection(globalRef.TrackColorActiveLog);

		
		final TextView titelAufzeichnung = (TextView) findViewById(R.id.TitelAufzeichnung);
		titelAufzeichnung.setTextColor(Colors.getColor(255, globalRef.TrackColorActiveLog));  // Farbe initial
		
		spinnerAufzeichnung.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View v, int i, long id){

		    	TextView titelAufzeichnung = (TextView) findViewById(R.id.TitelAufzeichnung);
		    	int farbeAufzeichnung = spinnerAufzeichnung.getSelectedItemPosition();
		    	// Same live tinting for the recording colour.
		    	titelAufzeichnung.setTextColor(Colors.getColor(255, farbeAufzeichnung));  // Farbe manipulieren, wenn nach der initialisierung bewegt wird
		    }
		    
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
	}


	


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Search key swallowed; back key routed through endActivity so the values are saved.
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

        // A result carrying an intent is passed to this screen's caller and the screen closes.
        if (data!=null) endActivity(data);   // Da ist ein Intent, also endActivity aufrufen
	}


	private void endActivity(Intent data) {

        // Set before finish so the caller receives it.
        setResult(RESULT_OK, data);
		endActivity();

	}

	private void endActivity() {

		SharedPreferences sharedPreferences = getSharedPreferences( "com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();  // ini Editor



		// Position is the width in pixels.
		globalRef.TrackLinienDicke = spinnerLiniendicke.getSelectedItemPosition();
		appSettings.putInt("TrackLinienDicke", globalRef.TrackLinienDicke);


		// Position to key to int, e.g. the 50 % entry yields key "127" and TrackTransparenz 127.
		globalRef.TrackTransparenz = Constants.tryParseInt(transparenzAdapter.getItem(spinnerTransparenz.getSelectedItemPosition()).key);
		appSettings.putInt("TrackTransparenz", globalRef.TrackTransparenz);


		// Position is the colour index, 0 to 9.
		globalRef.TrackColorHauptroute  = spinnerHauptroute.getSelectedItemPosition();
		appSettings.putInt("TrackColorHauptroute", globalRef.TrackColorHauptroute);


		globalRef.TrackColorVariante  = spinnerVarianten.getSelectedItemPosition();
		appSettings.putInt("TrackColorVariante", globalRef.TrackColorVariante);


		globalRef.TrackColorActiveLog = spinnerAufzeichnung.getSelectedItemPosition();
		appSettings.putInt("TrackColorActiveLog", globalRef.TrackColorActiveLog);


		// One synchronous commit writes all five keys together.
		appSettings.commit(); //Bestätigt alle Änderungen


		// A full redraw applies the new width, transparency and colours to tracks already drawn.
		globalRef.mapCanvas.mapView.mapRefreshBrutForce();


		finish();
		// Called after finish to replace the default exit animation with a slide.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}



	private void establishMessageHandler() { // Ist nötig, um das Ok callback vom thread auszulesen
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {

				// ############################## Fehler / Statusmeldungen ##################################

				case Constants.MESSAGE_ALERT_KEININTERNET:  // Keine Verbindung vorhanden
					// Registers the close callback before showing the alert, so confirming it
					// leads to MESSAGE_ACTION_CLOSEACTIVITY.
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;

				case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN:  // Keine Touren gefunden
					// Same pattern, with the no-results alert.
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;


				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:  // common ending for everything
					// Saves and closes through the same path as the back button.
					endActivity();
			  		break;

				}}};}
}
