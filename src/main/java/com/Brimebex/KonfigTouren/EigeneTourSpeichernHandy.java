/*
 * Edit screen for a private tour stored on the phone. onCreate finds the tour by TrackId in
 * globalRef.TourenDetails, or else loads it from the phone, then fills the text fields and two
 * key/label spinners. The save button runs saveTour, which writes the edited values back into that
 * same tour object and saves it on the phone. It then stores the chosen folder and type in
 * globalRef and the app preferences, so the next tour without its own values starts from them.
 */
package com.Brimebex.KonfigTouren;

import Helpers.Constants;
import Helpers.SpinAdapter;

import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.util.ArrayList;

/**
 * Bearbeitet eine eigene (private) Tour auf dem Handy: Titel, Beschreibung, Ordner und Art. Die
 * Tour kommt ueber die TrackId aus TourenDetails oder vom Handy und wird mit saveTourOnHandy
 * gespeichert. Zuletzt gewaehlte Ordner und Art werden angeboten und gemerkt.
 */
public class EigeneTourSpeichernHandy extends Activity {

	EditText TextNameDerTour;
	EditText BeschriebDerTour;
	EditText NeuerOrdnerName;

	String TrackId = "";
	TourDetailRecord2 tour = null;

	Bundle intentGetParams;
	private GlobalRef globalRef;

	ArrayAdapter<SpinAdapter> artAdapter;
	private Spinner spinnerArt;

	ArrayAdapter<SpinAdapter> ordnerAdapter;
	private Spinner spinnerOrdner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = this.getIntent().getExtras();

		// The setup below runs only when this call reports no orientation change; otherwise
		// onCreate returns without setting a layout.
		boolean orientationGeandert = Constants.ifThenSetLandscape(EigeneTourSpeichernHandy.this, globalRef.OrientationLandscape );

		if (globalRef.KuId == null) {
			finish();
			return;
		}

		if (!orientationGeandert) {
			setContentView(R.layout.eigene_tour_speichern_handy);

			// liest die TrackId aus dem Intent
			customizeTableView();

			// Tour aus dem Speicher, sonst vom Handy
			tour = globalRef.TourenDetails.get(TrackId);
			if (tour == null) tour = TourDetailRecord2.loadTourFromHandy(TrackId);
			// A tour found in neither place closes the screen before any field is filled.
			if (tour == null) {
				endActivity();
				return;
			}

			TextNameDerTour.setText(tour.Titel);
			BeschriebDerTour.setText(tour.Beschrieb);

			// Ohne eigene Werte werden die zuletzt gewaehlte Art und der letzte Ordner angeboten
			String ArtNr = tour.ArtNr;
			if (ArtNr.length() == 0) ArtNr = globalRef.LetzteTourenKategorie;
			String TourOrdner = tour.Ordner;
			if (TourOrdner.length() == 0) TourOrdner = globalRef.LetzterTourenOrdner;

			// Spinner Art (Schluessel = ArtNr wie in setDefaultThumbNail)
			spinnerArt = (Spinner) findViewById(R.id.TourenArt);
			artAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
			artAdapter.add(new SpinAdapter("2", globalRef.getString(R.string.sz_Wanderungen_)));
			artAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_Velotouren_)));
			artAdapter.add(new SpinAdapter("4", globalRef.getString(R.string.sz_Mountainbiketouren_)));
			artAdapter.add(new SpinAdapter("6", globalRef.getString(R.string.sz_Skitouren_)));
			artAdapter.add(new SpinAdapter("7", globalRef.getString(R.string.sz_Schneeschuhtouren_)));
			artAdapter.add(new SpinAdapter("8", globalRef.getString(R.string.sz_Alpintouren_)));
			artAdapter.add(new SpinAdapter("9", globalRef.getString(R.string.sz_Nordic_Walking_)));
			artAdapter.add(new SpinAdapter("21", globalRef.getString(R.string.sz_Winterwanderungen_)));
			artAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerArt.setAdapter(artAdapter);
			// A type number that is not in the list selects position 0, which is the entry with
			// key "2".
			spinnerArt.setSelection(SpinAdapter.getSpinnerArrayItem(artAdapter, ArtNr));

			// Spinner Ordner: "" (kein Ordner), der letzte Ordner und die Ordner der eigenen Touren auf dem Handy
			spinnerOrdner = (Spinner) findViewById(R.id.TourenOrdner);
			ordnerAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
			ordnerAdapter.add(new SpinAdapter("", globalRef.getString(R.string.sz_Eigene_Touren_)));

			// Phone tours are read only when the list is empty, so a list that is already loaded
			// is reused.
			if (globalRef.AllePhoneTouren.size() == 0) {
				globalRef.AllePhoneTouren = AlleTourenRecord.readPhoneTouren(false);
			}
			ArrayList<String> tourenOrdner = new ArrayList<String>();
			tourenOrdner.add(globalRef.LetzterTourenOrdner);
			tourenOrdner.add(tour.Ordner);
			for (AlleTourenRecord phoneTour : globalRef.AllePhoneTouren) {
				if (phoneTour.privateTrack) tourenOrdner.add(phoneTour.Ordner);
			}
			// Position 0 holds the empty key and empty names are skipped, so a result of 0 means
			// the name is not listed yet; this drops duplicates. Example: last folder "Alpen",
			// tour folder empty and phone tours "Jura" and "Alpen" give the entries "", "Alpen",
			// "Jura".
			for (String ordner : tourenOrdner) {
				if (ordner.length() > 0 && SpinAdapter.getSpinnerArrayItem(ordnerAdapter, ordner) == 0) ordnerAdapter.add(new SpinAdapter(ordner, ordner));
			}
			ordnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerOrdner.setAdapter(ordnerAdapter);
			// TourOrdner is either the tour's folder or the last folder, and both were added
			// above, so a non-empty one is always found.
			spinnerOrdner.setSelection(SpinAdapter.getSpinnerArrayItem(ordnerAdapter, TourOrdner));
		}
	}


	private void customizeTableView(){

		// A missing TrackId becomes an empty string, so the lookups in onCreate get a non-null
		// key.
		TrackId = intentGetParams.getString("TrackId");
		if (TrackId == null) {TrackId="";}

		TextNameDerTour = (EditText)findViewById(R.id.TourName);
		BeschriebDerTour = (EditText)findViewById(R.id.TourBeschreibung);
		NeuerOrdnerName = (EditText)findViewById(R.id.NeuerTourenOrdnerName);

		final Button backButton = (Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The extra holds a string resource id, not text.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}});

		final Button speichern = (Button)findViewById(R.id.TourSpeichern);
		speichern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving happens before the screen closes; both Back and the top bar button leave
				// without saving.
				saveTour();
				endActivity();
			}});
	}

	/**
	 * Search is swallowed. Back closes the screen without saving.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean KeyUsed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			KeyUsed = super.onKeyDown(keyCode, event);
		}
		return KeyUsed;
	}

	private void endActivity(){
		finish();
		// Called right after finish so that the slide replaces the default closing animation.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Schreibt die Felder in die Tour (dasselbe Objekt wie in TourenDetails) und speichert sie auf
	 * dem Handy. Die Aenderungszeit PrModify wird gesetzt, damit der Synch die Tour hochlaedt.
	 */
	private void saveTour(){
		// Ein leerer Titel laesst den bisherigen stehen
		String titel = TextNameDerTour.getText().toString().trim();
		if (titel.length() > 0) tour.Titel = titel;
		tour.Beschrieb = BeschriebDerTour.getText().toString().trim();

		// Art and ArtNr both come from the selected entry, so the stored label always matches the
		// stored key.
		SpinAdapter art = artAdapter.getItem(spinnerArt.getSelectedItemPosition());
		tour.ArtNr = art.key;
		tour.Art = art.value;

		// Ein eingetippter Ordnername geht dem Spinner vor
		String neuerOrdner = NeuerOrdnerName.getText().toString().trim();
		if (neuerOrdner.length()==0) neuerOrdner = ordnerAdapter.getItem(spinnerOrdner.getSelectedItemPosition()).key;
		// OrdnerModify changes only when the folder really differs, while PrModify is set on every
		// save.
		if (!neuerOrdner.equals(tour.Ordner)) {
			tour.Ordner = neuerOrdner;
			tour.OrdnerModify = Constants.secSeit1970();
		}
		tour.PrModify = Constants.secSeit1970();

		tour.saveTourOnHandy(true);

		// Ordner und Art fuer das naechste Mal merken
		globalRef.LetzterTourenOrdner = tour.Ordner;
		globalRef.LetzteTourenKategorie = tour.ArtNr;
		// globalRef was set from the tour after the folder update, so choosing no folder also
		// stores an empty last folder.
		Constants.setAppSettings(getSharedPreferences("com.Brimebex.prefs",MODE_PRIVATE), "LetzterTourenOrdner", globalRef.LetzterTourenOrdner);
		Constants.setAppSettings(getSharedPreferences("com.Brimebex.prefs",MODE_PRIVATE), "LetzteTourenKategorie", globalRef.LetzteTourenKategorie);
	}
}
