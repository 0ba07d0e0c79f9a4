/*
 * Builds a settings screen from the values held in globalRef and writes the user's choices back
 * when the screen is left. onCreate sets up the message handler and the layout, and
 * customizeTableView then fills five spinners and two text fields. Two TextWatchers keep the
 * validity flags isSpeicherortSdKarteIO and isEditEditorialToursOrdnernameIO current, and
 * endActivity reads those flags to decide whether the map folder and the tour folder name are
 * saved. The back button, the back key and a returned result all end in endActivity, which stores
 * the values in globalRef and the preferences. It then either finishes at once or posts an alert
 * message to the handler, whose close action finishes the activity.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.GetStorageSet;
import Helpers.SpinAdapter;

import Records.AlleTourenRecord;
import Records.GlobalRef;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.File;
import java.util.HashSet;

/**
 * Screen for the general settings. It reads the current values from globalRef and, on leaving,
 * writes them back to globalRef and to the "com.Brimebex.prefs" preferences.
 */
public class KonfigAllgemein extends Activity {
	
	/**
	 * Shared application state taken from the GPSTracks singleton in onCreate. customizeTableView
	 * reads every setting from it, and endActivity writes every changed setting back to it.
	 */
	private GlobalRef globalRef;
	/**
	 * Held so the handler's Alerts.Ok calls have a Context to show their dialogs.
	 */
	private Context context;
	/**
	 * Intent extras. customizeTableView reads "BackButtonTitle" from them as a string resource id,
	 * so the caller must supply that extra.
	 */
	Bundle intentGetParams;
	/**
	 * Created only by establishMessageHandler. endActivity posts alert messages to it, so it must
	 * exist before any path reaches endActivity.
	 */
	private Handler handler;

    private EditText textEditSpeicherortKartenManuell;
	private EditText textEditEditorialToursOrdnername;
	private Spinner spinnerInhaltssprache;
    private Spinner spinnerKoordinatensystem;
    private Spinner spinnerSpeicherortkarten;
    private Spinner spinnerGroesseKartenCache;
    private Spinner spinnerAnzahlDownloadVersuche;
	ArrayAdapter<SpinAdapter> inhaltsspracheAdapter;
    ArrayAdapter<SpinAdapter> koordinatensystemAdapter;
	ArrayAdapter<SpinAdapter> speicherortkartenAdapter;
	ArrayAdapter<SpinAdapter> groesseKartenCacheAdapter;
	ArrayAdapter<SpinAdapter> anzahlDownloadVersucheAdapter;
	
	/**
	 * Validity flags for the two text fields. They start true so that untouched fields still count
	 * as valid, and only the TextWatchers set them to false.
	 */
	boolean isSpeicherortSdKarteIO = true;
	boolean isEditEditorialToursOrdnernameIO = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = GPSTracks.getInstance().globalRef;
		context = this;
		
		// intent params
		intentGetParams = this.getIntent().getExtras();
	
		// set orientation
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        // Without a KuId the screen closes at once. When ifThenSetLandscape reports a change of
        // orientation, this call sets up neither the handler nor the layout.
        if (globalRef.KuId != null) {
        	if (orientationGeandert == false) {
	        	// handler, message
	        	establishMessageHandler();
	        	// anzeige table-view
	        	setContentView(R.layout.konfig_allgemein);
	        	// customize
	            customizeTableView();
        	}
        } else finish();
	}
    
    /**
     * Wires the back button and builds every spinner adapter from SpinAdapter key/label pairs. It
     * preselects the current globalRef values and attaches the watchers and listeners that keep
     * the two validity flags current.
     */
    private void customizeTableView() {
		// backbutton, finish()
		Button backButton = (Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// getInt yields a resource id, so setText uses the resource overload rather than showing a
		// number.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}});
		
        // spinner inhalt
    	spinnerInhaltssprache = (Spinner)findViewById(R.id.sp_InhaltsSprache);
		inhaltsspracheAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		inhaltsspracheAdapter.add(new SpinAdapter("d", "Deutsch"));
		inhaltsspracheAdapter.add(new SpinAdapter("e", "English"));
		inhaltsspracheAdapter.add(new SpinAdapter("f", "Français"));
		inhaltsspracheAdapter.add(new SpinAdapter("i", "Italiano"));
		inhaltsspracheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerInhaltssprache.setAdapter(inhaltsspracheAdapter);
        // The selection is looked up by key, so globalRef.Sprache must be one of "d", "e", "f" or
        // "i" for its own entry to be chosen.
        spinnerInhaltssprache.setSelection(SpinAdapter.getSpinnerArrayItem(inhaltsspracheAdapter, globalRef.Sprache));

        // spinner Koordinatensystem
    	spinnerKoordinatensystem = (Spinner)findViewById(R.id.sp_KoordinatenSystem);
    	koordinatensystemAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		koordinatensystemAdapter.add(new SpinAdapter("0", globalRef.getString(R.string.sz_LatLon_Dezimalgrad_)));
		koordinatensystemAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_LatLon_Grad_Dezimalminuten_Geocaching_)));
		koordinatensystemAdapter.add(new SpinAdapter("2", globalRef.getString(R.string.sz_LatLon_Grad_Minuten_Dezimalsekunden_)));
		koordinatensystemAdapter.add(new SpinAdapter("3", globalRef.getString(R.string.sz_Schweizer_Koordinatensystem_CH1903_)));
		koordinatensystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerKoordinatensystem.setAdapter(koordinatensystemAdapter);
		// The value is used directly as a position. This works because the keys "0" to "3" are
		// added in that order, so KoordinatenSystem must lie in 0..3.
		spinnerKoordinatensystem.setSelection(globalRef.KoordinatenSystem);

        // spinner SD-Karte
		spinnerSpeicherortkarten = (Spinner)findViewById(R.id.sp_SpeicherortKarten);
		speicherortkartenAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
				// Any exception while probing the storage locations ends the probing. The list
				// keeps the entries added so far, and the fallback entry below can still be
				// appended.
				try {
								// Android < 4.4

					if (android.os.Build.VERSION.SDK_INT < 19) {
							// Before API 19 the set comes from GetStorageSet, plus the root of the
							// current map folder. Because this is a HashSet, a root already found
							// is listed only once, and the order of the entries is not fixed. For
							// example, "/mnt/sdcard/GPS-Tracks/Maps" adds "/mnt/sdcard".
							HashSet<String> storages = GetStorageSet.getAvailableStorageSet("/GPS-Tracks/Maps");
							storages.add(globalRef.SdMapsDir.toString().replace("/GPS-Tracks/Maps", ""));
							for (String storage : storages) {
								File MapsDirExtern = new File(storage + "/GPS-Tracks/Maps");
								long sdMegaAvailable = Constants.getMegaAvailable(MapsDirExtern.toString());
								String mbFrei = " (" + sdMegaAvailable + " MB " + globalRef.getString(R.string.sz_frei) + ")";
								speicherortkartenAdapter.add(new SpinAdapter(MapsDirExtern.toString(), storage + mbFrei));
								}
						} else {
								
						// Build.VERSION.SDK >= 19: der Systemspeicher

						File internerPath =  globalRef.appContext.getFilesDir();
						File mapsDirIntern = new File(internerPath.toString() + "/GPS-Tracks/Maps");
						// Free space is measured on the app's files directory itself, not on the
						// Maps subfolder, which may not exist yet.
						long sdMegaAvailable = Constants.getMegaAvailable(internerPath.toString());
						String mbFrei = " (" + sdMegaAvailable + " MB " + globalRef.getString(R.string.sz_frei) + ")";

						speicherortkartenAdapter.add(new SpinAdapter(mapsDirIntern.toString(), globalRef.getString(R.string.sz_Systemspeicher) + mbFrei));


						// Build.VERSION.SDK >= 19: die Interne SD Card

						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) ) {
							File SdMapsDir = Environment.getExternalStorageDirectory();
							File MapsDir = new File(SdMapsDir.getAbsolutePath() + "/GPS-Tracks/Maps");
							sdMegaAvailable = Constants.getMegaAvailable(SdMapsDir.toString());
							mbFrei = " (" + sdMegaAvailable + " MB " + globalRef.getString(R.string.sz_frei) + ")";


							speicherortkartenAdapter.add(new SpinAdapter(MapsDir.toString(), globalRef.getString(R.string.sz_Interne_SD_Card) + mbFrei));
						}	

						// Build.VERSION.SDK >= 19: die Externen SD Cards

						File[] dirArray = getExternalFilesDirs(globalRef.appContext);
						int index = 1;
						for (File extDir : dirArray) 
						{
							// Ein nicht eingehängter Datenträger liefert null
							if (extDir == null) continue;
							File mapsDirExtern = new File(extDir.toString() + "/GPS-Tracks/Maps");								long sdMegaAvailable2 = Constants.getMegaAvailable(extDir.toString());
							String mbFrei2 = " (" + sdMegaAvailable2 + " MB " + globalRef.getString(R.string.sz_frei) + ")";
							speicherortkartenAdapter.add(new SpinAdapter(mapsDirExtern.toString(), globalRef.getString(R.string.sz_Externe_SD_Card) + " " + index + mbFrei2));
							index++;
							}

					}
				} catch (Exception e) {}
		// Ein Ordner ausserhalb der Liste (manuell gewählt) kommt dazu, sonst setzt die erste Auswahl des Spinners ihn auf den ersten Eintrag
		if (SpinAdapter.getSpinnerArrayItem(speicherortkartenAdapter, globalRef.SdMapsDir.toString()) == 0 && (speicherortkartenAdapter.getCount() == 0 || !speicherortkartenAdapter.getItem(0).key.equals(globalRef.SdMapsDir.toString())))
			speicherortkartenAdapter.add(new SpinAdapter(globalRef.SdMapsDir.toString(), globalRef.SdMapsDir.toString().replace("/GPS-Tracks/Maps", "")));
		
		speicherortkartenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSpeicherortkarten.setAdapter(speicherortkartenAdapter);
		spinnerSpeicherortkarten.setSelection(SpinAdapter.getSpinnerArrayItem(speicherortkartenAdapter, globalRef.SdMapsDir.toString()));
		spinnerSpeicherortkarten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The field gets the storage root without "/GPS-Tracks/Maps", which fires the
				// field's TextWatcher and checks the path again. The Spinner also reports its
				// initial selection after layout, which replaces the root set below with the
				// root of the selected entry.
				String speicherortKarte = speicherortkartenAdapter.getItem(spinnerSpeicherortkarten.getSelectedItemPosition()).key.replace("/GPS-Tracks/Maps", "");
				// Setting the text fires the TextWatcher below, so choosing an entry also updates
				// isSpeicherortSdKarteIO and the field's colour.
				textEditSpeicherortKartenManuell.setText(speicherortKarte);		
			}
			public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		
		// edittext SD-Karte manuell
        textEditSpeicherortKartenManuell = (EditText)findViewById(R.id.sp_SpeicherortKartenManuell);
        // The field shows only the storage root. endActivity appends "/GPS-Tracks/Maps" again when
        // it saves.
        textEditSpeicherortKartenManuell.setText(globalRef.SdMapsDir.toString().replace("/GPS-Tracks/Maps", ""));
		textEditSpeicherortKartenManuell.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable editable) {
	        	String speicherortKarteManuell = textEditSpeicherortKartenManuell.getText().toString();
	        	// Text of three characters or fewer, an empty field too, counts as invalid
	        	// without a check. For example, "/mn" turns the field red.
	        	if (speicherortKarteManuell.length() > 3) {
	        		// The red background and the false flag together make endActivity keep the
	        		// previous map folder.
	        		if (GetStorageSet.checkFsVorhanden(speicherortKarteManuell)) {
	        			textEditSpeicherortKartenManuell.setBackgroundColor(Color.WHITE);
	        			isSpeicherortSdKarteIO = true;
	        		} else {
	        			textEditSpeicherortKartenManuell.setBackgroundColor(Color.RED);
	        			isSpeicherortSdKarteIO = false;
	        		}
	        	} else {
	        		textEditSpeicherortKartenManuell.setBackgroundColor(Color.RED);
	        		isSpeicherortSdKarteIO = false;
	        	}
	        }
	        public void   beforeTextChanged(CharSequence s, int start, int count, int after){};
	        public void   onTextChanged(CharSequence s, int start, int before, int count){};
	        });
        
        // spinner Groesse KartenCache
		spinnerGroesseKartenCache = (Spinner)findViewById(R.id.sp_GroesseKartenCache);
		groesseKartenCacheAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		groesseKartenCacheAdapter.add(new SpinAdapter("100", "100 " + globalRef.getString(R.string.sz_Kacheln_Handy)));
		groesseKartenCacheAdapter.add(new SpinAdapter("200", "200 " + globalRef.getString(R.string.sz_Kacheln_Tablet)));
		groesseKartenCacheAdapter.add(new SpinAdapter("400", "400 " + globalRef.getString(R.string.sz_Kacheln_Desktop)));
		groesseKartenCacheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGroesseKartenCache.setAdapter(groesseKartenCacheAdapter);
		// The int is turned into a string by concatenation, so 200 finds the entry with key "200".
		spinnerGroesseKartenCache.setSelection(SpinAdapter.getSpinnerArrayItem(groesseKartenCacheAdapter, globalRef.KachelnAvailable + ""));
		
        // spinner zahl der Download Versuche von Topo-Karten beim Laden
		spinnerAnzahlDownloadVersuche = (Spinner)findViewById(R.id.sp_AnzahlDownloadVersuche);
		anzahlDownloadVersucheAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
		anzahlDownloadVersucheAdapter.add(new SpinAdapter("1", "1 " + globalRef.getString(R.string.sz_Versuche)));
		anzahlDownloadVersucheAdapter.add(new SpinAdapter("2", "2 " + globalRef.getString(R.string.sz_Versuche)));
		anzahlDownloadVersucheAdapter.add(new SpinAdapter("3", "3 " + globalRef.getString(R.string.sz_Versuche)));
		anzahlDownloadVersucheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAnzahlDownloadVersuche.setAdapter(anzahlDownloadVersucheAdapter);
		// Same lookup by key as the cache size. A stored value outside 1..3 does not match any
		// key.
		spinnerAnzahlDownloadVersuche.setSelection(SpinAdapter.getSpinnerArrayItem(anzahlDownloadVersucheAdapter, globalRef.AnzahlDownloadVersuche + ""));

        // EditText Editorial Tours Ordnername
			textEditEditorialToursOrdnername = (EditText)findViewById(R.id.sp_EditorialToursOrdnername);
			textEditEditorialToursOrdnername.setText(globalRef.EditorialToursOrdnername);
			textEditEditorialToursOrdnername.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable editable) {
					String editorialToursOrdnername = textEditEditorialToursOrdnername.getText().toString().trim();
					// The name is trimmed before its length is tested, so at least two non-blank
					// characters are needed. For example, " a " trims to "a", which has length 1,
					// and the field turns red.
					if (editorialToursOrdnername.length() > 1) {
						textEditEditorialToursOrdnername.setBackgroundColor(Color.WHITE);
						isEditEditorialToursOrdnernameIO = true;
					} else {
						textEditEditorialToursOrdnername.setBackgroundColor(Color.RED);
						isEditEditorialToursOrdnernameIO = false;
					}
				}
				public void   beforeTextChanged(CharSequence s, int start, int count, int after){};
				public void   onTextChanged(CharSequence s, int start, int before, int count){};
			});
    }


    /**
     * The search key is swallowed without any action. The back key goes through endActivity so
     * that the settings are saved before the screen closes, and returning true stops the default
     * back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
        	break;
        case KeyEvent.KEYCODE_BACK:
        	endActivity();
            break;
        default:
            retValue = super.onKeyDown(keyCode, event);
            break;
        }
        return retValue;
    }

	
    // nach dem back aus dem Subscreen
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);	
		if (data != null) endActivity(data);
    }
    
	private void endActivity(Intent data) {
		// The result is set before endActivity runs, so it is already in place when finish is
		// called either directly or from the handler.
		setResult(RESULT_OK, data);
		endActivity();
    }
    
	/**
	 * Saves in a fixed order: language, coordinate system, cache size, download attempts, map
	 * folder, tour folder name. It then commits, forces a map redraw, and finally either finishes
	 * or posts one message.
	 */
	private void endActivity() {
		// allgemein
        SharedPreferences settings = this.getSharedPreferences("com.Brimebex.prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor appSettings = settings.edit();
        boolean messageZeigen = false;
    	int messageId = 0;
    	
		// sprache
		globalRef.Sprache = inhaltsspracheAdapter.getItem(spinnerInhaltssprache.getSelectedItemPosition()).key;
		appSettings.putString("Sprache", globalRef.Sprache);
		
	    // koordinatenSystem
		globalRef.KoordinatenSystem = Constants.tryParseInt(koordinatensystemAdapter.getItem(spinnerKoordinatensystem.getSelectedItemPosition()).key);
		appSettings.putInt("KoordinatenSystem", globalRef.KoordinatenSystem);
		
		// groesse Kachel Cache: wenn geändert, Meldung anzeigen
		int oldKachelnAvailable = globalRef.KachelnAvailable;
		globalRef.KachelnAvailable = Constants.tryParseInt(groesseKartenCacheAdapter.getItem(spinnerGroesseKartenCache.getSelectedItemPosition()).key);
		appSettings.putInt("KachelnAvailable", globalRef.KachelnAvailable);
		// Only a real change of cache size asks for the alert. Keeping the old value the same does
		// not.
		if (oldKachelnAvailable != globalRef.KachelnAvailable) {
			messageId = Constants.MESSAGE_MESSAGE_KACHELN_CACHE;
			messageZeigen = true;
		}
		
		// anzahl der download versuche von topo-karten
		globalRef.AnzahlDownloadVersuche = Constants.tryParseInt(anzahlDownloadVersucheAdapter.getItem(spinnerAnzahlDownloadVersuche.getSelectedItemPosition()).key);
		appSettings.putInt("AnzahlDownloadVersuche", globalRef.AnzahlDownloadVersuche);

		// speicherort karten
		if (isSpeicherortSdKarteIO) {
			// A root typed with a trailing slash produces a double slash, which the next line
			// collapses. For example, "/storage/sdcard/" becomes
			// "/storage/sdcard//GPS-Tracks/Maps", which is turned into
			// "/storage/sdcard/GPS-Tracks/Maps".
			String sdMapsDir = textEditSpeicherortKartenManuell.getText().toString() + "/GPS-Tracks/Maps";
			sdMapsDir = sdMapsDir.replace("//GPS-Tracks/Maps", "/GPS-Tracks/Maps");
			// The comparison ignores case, so a path that differs from the current folder only in
			// letter case is not saved.
			if (sdMapsDir.equalsIgnoreCase(globalRef.SdMapsDir.toString()) == false && sdMapsDir.length() > 0) {
				File MapsDir = new File(sdMapsDir);
				// A new folder is created together with a ".nomedia" file inside it. An existing
				// folder is used as it is.
				if (MapsDir.exists() == false) {
					MapsDir.mkdirs();
					Constants.writeTextFile(MapsDir.toString() + "/.nomedia", ".nomedia");
				}
				appSettings.putString("SdMapsDir", sdMapsDir);
				globalRef.SdMapsDir = MapsDir;
				// This overwrites any cache-size message. When both settings change, only the
				// alert about the map folder is shown.
				messageId = 2; messageZeigen = true;
			}
		}
		String editorialToursOrdnername = textEditEditorialToursOrdnername.getText().toString().trim();
		// The name is saved only when it is valid and differs from the current one. Every
		// non-private tour in AllePhoneTouren then takes the new folder name.
		if (isEditEditorialToursOrdnernameIO && !editorialToursOrdnername.equals(globalRef.EditorialToursOrdnername)) {
			// abspeichern
			appSettings.putString("EditorialToursOrdnername", editorialToursOrdnername);
			globalRef.EditorialToursOrdnername = editorialToursOrdnername;
			// ev. konkrete Tour ändern
			for (AlleTourenRecord track : globalRef.AllePhoneTouren) {
				if (track.privateTrack == false) track.Ordner = globalRef.EditorialToursOrdnername;
			}
		}
		// Commit writes the preferences synchronously before the map is redrawn and the screen
		// closes.
		appSettings.commit();
		
		// redraw
		globalRef.mapCanvas.mapView.mapRefreshBrutForce();
        
		// Meldungen?
        if (messageZeigen) {
    		// The message id travels in arg1, which handleMessage switches on. The 10 ms delay
    		// lets endActivity return before the alert is shown.
    		Message m = new Message();
	    	m.arg1 = messageId;
	    	handler.sendMessageDelayed(m, 10);
        } else {
            // speichervorgang ohne anzeige..
            finish();
            // The slide animation is applied only on this direct exit. The alert path closes
            // through the handler without it.
            overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }
    
    // *********************************************************
	// Messages
	// *********************************************************
	private void establishMessageHandler() {
		// Dispatches on msg.arg1. Each alert case first registers MESSAGE_ACTION_CLOSEACTIVITY as
		// the callback with Alerts and then shows its dialog. The close case calls finish, so the
		// screen is closed by that action rather than by showing the alert.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1) {
				// The literal 2 matches the messageId that endActivity sets when the map folder
				// changes.
				case 2:
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Kartenspeicherort_gewechselt_, 
							  R.string.sz_Ab_sofort_wird_Ihr_neu_gewahlter_Karten_Speicher_und_Zugriffsort_verwendet_ , context);
					break;
				case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN:
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;
				
				case Constants.MESSAGE_ALERT_KEININTERNET:
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;

				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
					finish();
					break;
				case Constants.MESSAGE_MESSAGE_KACHELN_CACHE:
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Karten_Cache_geandert, R.string.sz_Die_Grosse_des_Karten_Cache_wird_erst_nach_dem_nachsten, context);
		            break;
				}
			}
		};
	}
	
	/**
	 * Called only in the branch where SDK_INT is at least 19, so the API 19 method
	 * getExternalFilesDirs is available there.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private File[] getExternalFilesDirs(Context c) {
		return c.getExternalFilesDirs(null);
	}
}
