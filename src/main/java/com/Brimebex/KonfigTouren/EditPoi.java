/*
 * Lets the user create a new point of interest or edit an existing one, entering its name,
 * description, category, folder and position in whichever coordinate system
 * globalRef.KoordinatenSystem selects. onCreate binds the views through customizeTableView. It
 * then looks the POI up in globalRef.PoisDetails by the PoiId intent extra and fills the form from
 * that record, or from the last GPS position when no record is found. Both save buttons run
 * savePoi, which converts the entered coordinates back to decimal degrees, stores the record in
 * PoisDetails and on the phone, and updates the map. The activity then finishes with a
 * CallFunction extra of gotoKarte for its caller.
 */
package com.Brimebex.KonfigTouren;

import Helpers.Constants;
import Helpers.DegreesMinutsSeconds;
import Helpers.SpinAdapter;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.Ordner;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.R;

import java.util.ArrayList;
import java.util.Date;

public class EditPoi extends Activity {

	// for alle Koordinatensysteme ausser Schweiz
	EditText TextNameDesPois;
	EditText BeschriebDesPois;
	/**
	 * Only the group that matches globalRef.KoordinatenSystem is filled in onCreate and read back
	 * in savePoi; the other groups are bound but left untouched.
	 */
	EditText editDezimalgradX;
	EditText editDezimalgradY;
	EditText editDezimalMinutenGradX;
	EditText editDezimalMinutenMinutenX;
	EditText editDezimalMinutenGradY;
	EditText editDezimalMinutenMinutenY;
	EditText editDezimalSekundenGradX;
	EditText editDezimalSekundenMinutenX;
	EditText editDezimalSekundenSekundenX;
	EditText editDezimalSekundenGradY;
	EditText editDezimalSekundenMinutenY;
	EditText editDezimalSekundenSekundenY;

	// nur fuer Schweizer Koordinaten
	EditText editSwissX;
	EditText editSwissY;

	/**
	 * Position the form opens with, in decimal degrees; its X and Y feed both the degree-format
	 * conversions and CalcLlToSwiss.
	 */
	Ko startKoordinate = new Ko(); 
	/**
	 * Decimal-degree position written by savePoi and read afterwards by SaveAndKarte and
	 * SaveAndGoto to move the map to the saved point.
	 */
	Ko mapPosi = new Ko();
	/**
	 * Key into globalRef.PoisDetails, taken from the intent in customizeTableView and set to empty
	 * when the extra is absent; savePoi overwrites it with the id it actually stored.
	 */
	String PoiId = "";
	/**
	 * Record being edited, or null for a new POI; savePoi tests it again to decide between
	 * creating a record and replacing one.
	 */
	PoiDetailRecord2 MapcanvasPoi =null;

	/**
	 * Read by the save callers to decide whether the saved POI must also be added to the map.
	 */
	boolean neuerPoi = false;

	Bundle intentGetParams;
	private GlobalRef globalRef;

	ArrayAdapter<SpinAdapter> kategorieAdapter;
	private Spinner spinnerKategorie;
	
	ArrayAdapter<SpinAdapter> ordnerAdapter;
	private Spinner spinnerOrdner;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = this.getIntent().getExtras();

		// ifThenSetLandscape reports whether it changed the orientation; when it did, none of the
		// form setup below runs in this instance.
		boolean orientationGeandert = Constants.ifThenSetLandscape(EditPoi.this, globalRef.OrientationLandscape );

		if (globalRef.KuId == null) {
			finish();
			return;
		}

		if (!orientationGeandert) {
	    	setContentView(R.layout.edit_poi);

	    	// Must run before the lookup below, because it sets PoiId from the intent and binds
	    	// the text fields that the following branches fill.
	    	customizeTableView();

			DegreesMinutsSeconds KoX = new DegreesMinutsSeconds(); 
			DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();

			MapcanvasPoi =globalRef.PoisDetails.get(PoiId);

			// Category and folder default to those remembered from the last newly created POI; an
			// existing POI replaces both with its own values.
			int KatNr = globalRef.LetztePoiKategorie;
			String PoiOrdner = globalRef.LetzterPoiOrdner;

			if (MapcanvasPoi == null) {
				// Soll neuer POI erzeugt werden
				neuerPoi=true;

				// letzte gpsPosi - nicht Karten-Mittelpunkt 
				startKoordinate.CopyFrom(globalRef.LastPosi);

				// Name <= number ("%06d", poidetailsanz )
				TextNameDesPois.setText(String.format("%06d",globalRef.PoisDetails.size()));
				// Beschreibung <= Timestamp
				BeschriebDesPois.setText(Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss"));
				
			} else {
				neuerPoi=false;
				startKoordinate.X = MapcanvasPoi.PosiX;
				startKoordinate.Y = MapcanvasPoi.PosiY;
				TextNameDesPois.setText(MapcanvasPoi.Titel);
				BeschriebDesPois.setText(MapcanvasPoi.Beschrieb);
				KatNr = MapcanvasPoi.KatNr;
				PoiOrdner = MapcanvasPoi.Ordner;
			}

			// Spinner Kategorie
			spinnerKategorie = (Spinner) findViewById(R.id.Kategorie);

			// Each entry pairs a numeric category key, later parsed into KatNr, with the label
			// later stored as Kat; KatNr is matched against these keys as a string to preselect an
			// entry.
			kategorieAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);

			kategorieAdapter.add(new SpinAdapter("491",globalRef.getString(R.string.sz_Manuell_erfasster_POI_)));
			kategorieAdapter.add(new SpinAdapter("495",globalRef.getString(R.string.sz_Startpunkt)));
			kategorieAdapter.add(new SpinAdapter("494",globalRef.getString(R.string.sz_Zielpunkt)));
			kategorieAdapter.add(new SpinAdapter("493",globalRef.getString(R.string.sz_Verpflegungspunkt)));
			kategorieAdapter.add(new SpinAdapter("109",globalRef.getString(R.string.sz_Aussichtspunkt)));
			kategorieAdapter.add(new SpinAdapter("369",globalRef.getString(R.string.sz_Pass)));
			kategorieAdapter.add(new SpinAdapter("492",globalRef.getString(R.string.sz_Ablaufpunkt)));
			kategorieAdapter.add(new SpinAdapter("113",globalRef.getString(R.string.sz_Bahnhof)));
			kategorieAdapter.add(new SpinAdapter("120",globalRef.getString(R.string.sz_Bus)));
			kategorieAdapter.add(new SpinAdapter("1261",globalRef.getString(R.string.sz_Gondelbahn)));
			kategorieAdapter.add(new SpinAdapter("1255",globalRef.getString(R.string.sz_Seilbahn)));
			kategorieAdapter.add(new SpinAdapter("1523",globalRef.getString(R.string.sz_Sessellift)));
			kategorieAdapter.add(new SpinAdapter("1253",globalRef.getString(R.string.sz_Standseilbahn)));
			kategorieAdapter.add(new SpinAdapter("128",globalRef.getString(R.string.sz_Feuerstelle)));
			kategorieAdapter.add(new SpinAdapter("362",globalRef.getString(R.string.sz_Trinkwasser)));
			kategorieAdapter.add(new SpinAdapter("180",globalRef.getString(R.string.sz_Schiffanlegestelle)));


			kategorieAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerKategorie.setAdapter(kategorieAdapter);
			 
			// Eintrag setzen
			spinnerKategorie.setSelection(SpinAdapter.getSpinnerArrayItem(kategorieAdapter,String.valueOf(KatNr)));

	 
			// Spinner Ordner
			spinnerOrdner = (Spinner) findViewById( R.id.Ordner ) ;
	 
			ordnerAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);

			// The phone POI list is read only when globalRef holds none yet, and it is then kept
			// in globalRef for later use.
			if (globalRef.AllePhonePois.size()==0){
				globalRef.AllePhonePois = AllePoisRecord.readPhonePois(false);
			}
			ArrayList<Ordner> tourenOrdner = Ordner.GetOrdnerFromAllePois( globalRef.AllePhonePois );
			// The first entry has an empty key, so choosing it gives an empty folder name; named
			// folders follow, and folders with empty names are skipped.
			ordnerAdapter.add(new SpinAdapter("",globalRef.getString(R.string.sz_POIs_Sammlungen)));

			for (Ordner ordner:tourenOrdner){
				if (ordner.Name.length()>0) ordnerAdapter.add( new SpinAdapter(ordner.Name,ordner.Name));
			}
			ordnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerOrdner.setAdapter(ordnerAdapter);
			spinnerOrdner.setSelection(SpinAdapter.getSpinnerArrayItem(ordnerAdapter, PoiOrdner));


			// Both axes are converted into every degree format and into Swiss coordinates, even
			// though only the layout for the active system is shown.
			KoX.kalkuliereVonDezimalgrad(startKoordinate.X);
			KoY.kalkuliereVonDezimalgrad(startKoordinate.Y);

	    	Ko Swiss = new Ko();
			Swiss.CalcLlToSwiss(startKoordinate.X, startKoordinate.Y);

	    	LinearLayout SwissLayout			=(LinearLayout)findViewById(R.id.SwissLayout);
	    	LinearLayout DezimalGradLayout 		=(LinearLayout)findViewById(R.id.DezimalGradLayout);
	    	LinearLayout DezimalMinutenLayout 	=(LinearLayout)findViewById(R.id.DezimalMinutenLayout);
	    	LinearLayout DezimalSekundenLayout	=(LinearLayout)findViewById(R.id.DezimalSekundenLayout);

			// setup the koordinaten-layout (mit entsprechenden TextFelder) 

			switch (globalRef.KoordinatenSystem) {
				// Only one layout is made visible: 3 is Swiss, 0 decimal degrees, 1 degrees with
				// decimal minutes and 2 degrees, minutes and seconds; any other value shows none.
				// Swiss values are truncated to int and space-padded to width six, so 600000.7
				// shows as 600000.
				case 3: SwissLayout.setVisibility(LinearLayout.VISIBLE);
				editSwissX.setText(String.format("%6d",(int)Swiss.X));
				editSwissY.setText(String.format("%6d",(int)Swiss.Y));
				break;
				case 0: DezimalGradLayout.setVisibility(LinearLayout.VISIBLE);
				editDezimalgradX.setText(KoX.DezimalGrad_TextFeld);
				editDezimalgradY.setText(KoY.DezimalGrad_TextFeld);
				break;
				case 1: DezimalMinutenLayout.setVisibility(LinearLayout.VISIBLE);
				editDezimalMinutenGradX.setText(KoX.GradDezimalMinuten_Grad_TextFeld);
				editDezimalMinutenMinutenX.setText(KoX.GradDezimalMinuten_Dezimalminuten_TextFeld);
				editDezimalMinutenGradY.setText(KoY.GradDezimalMinuten_Grad_TextFeld);
				editDezimalMinutenMinutenY.setText(KoY.GradDezimalMinuten_Dezimalminuten_TextFeld);
				break;
				case 2: DezimalSekundenLayout.setVisibility(LinearLayout.VISIBLE);
				editDezimalSekundenGradX.setText(KoX.GradMinutenDezimalsekunden_Grad_TextFeld);
				editDezimalSekundenMinutenX.setText(KoX.GradMinutenDezimalsekunden_Minuten_TextFeld);
				editDezimalSekundenSekundenX.setText(KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld);
				editDezimalSekundenGradY.setText(KoY.GradMinutenDezimalsekunden_Grad_TextFeld);
				editDezimalSekundenMinutenY.setText(KoY.GradMinutenDezimalsekunden_Minuten_TextFeld);
				editDezimalSekundenSekundenY.setText(KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld);
			}
		}
	}


	/**
	 * Reads PoiId from the intent, binds every text field and wires the three buttons: back only
	 * closes, while the two save buttons run savePoi through SaveAndKarte or SaveAndGoto.
	 * intentGetParams is dereferenced directly, so the intent must carry extras.
	 */
	private void customizeTableView(){

		PoiId = intentGetParams.getString("PoiId");
		if (PoiId == null) {PoiId="";}

		TextNameDesPois = (EditText)findViewById(R.id.PoiName);
		BeschriebDesPois = (EditText)findViewById(R.id.Beschrieb);

		editSwissX = (EditText)findViewById(R.id.SwissX);
		editSwissY = (EditText)findViewById(R.id.SwissY);
		editDezimalgradX = (EditText)findViewById(R.id.DezimalgradX);
		editDezimalgradY  = (EditText)findViewById(R.id.DezimalgradY);
		editDezimalMinutenGradX = (EditText)findViewById(R.id.DezimalMinutenGradX);
		editDezimalMinutenGradY = (EditText)findViewById(R.id.DezimalMinutenGradY);
		editDezimalMinutenMinutenX = (EditText)findViewById(R.id.DezimalMinutenMinutenX);
		editDezimalMinutenMinutenY  = (EditText)findViewById(R.id.DezimalMinutenMinutenY);
		editDezimalSekundenGradX = (EditText)findViewById(R.id.DezimalSekundenGradX);
		editDezimalSekundenGradY = (EditText)findViewById(R.id.DezimalSekundenGradY);
		editDezimalSekundenMinutenX = (EditText)findViewById(R.id.DezimalSekundenMinutenX);
		editDezimalSekundenMinutenY = (EditText)findViewById(R.id.DezimalSekundenMinutenY);
		editDezimalSekundenSekundenX = (EditText)findViewById(R.id.DezimalSekundenSekundenX);
		editDezimalSekundenSekundenY = (EditText)findViewById(R.id.DezimalSekundenSekundenY);


		final Button backButton = (Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE); 
		// BackButtonTitle is read as a string resource id, which is what setText(int) expects.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}});
		
		final Button speichernKarte = (Button)findViewById(R.id.SpeichernKarte);
		speichernKarte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveAndKarte(); 
			}});
		
		final Button speichernGoto = (Button)findViewById(R.id.SpeichernGoto);
		speichernGoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveAndGoto(); 
			}});
		}    

	/**
	 * Search is consumed with no action and Back closes the screen like the back button does;
	 * every other key goes to the default handling, whose answer is returned.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data!=null) {
			endActivity(data);
		}
	}

	/**
	 * Wraps the bundle as extras of an otherwise empty Intent and returns it as RESULT_OK.
	 */
	private void endActivity(Bundle bundle){
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(Activity.RESULT_OK, result);
		endActivity();		
	}
	private void endActivity(Intent data){
		setResult(Activity.RESULT_OK, data);
		endActivity();		
	}
	/**
	 * Every ending passes through here; overridePendingTransition is called right after finish so
	 * that closing uses the slide animation.
	 */
	private void endActivity(){
		finish(); 

		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Saves first, then shows the point: a new POI is added to the map under PoiId, which savePoi
	 * has just set to the new id, while an edited one is only re-centred on mapPosi.
	 */
	private void SaveAndKarte(){
		savePoi();
		if (neuerPoi){
			globalRef.mapCanvas.addPoiOnMap(PoiId,true);
		} else {
			globalRef.mapCanvas.gotoLatLongPoint(mapPosi.X, mapPosi.Y);
		}
		// Bundle erzeugen um Daten zurueckzusenden
		Bundle bundle = new Bundle();
		bundle.putString("CallFunction", "gotoKarte");
		endActivity(bundle);
	}
	
	/**
	 * Saves, then starts navigation from the current GPS position to the saved POI when
	 * setCenterToLastGpsPosition returns true; otherwise it only centres the map on the saved
	 * coordinates.
	 */
	private void SaveAndGoto(){
		savePoi();
		if (neuerPoi){
			globalRef.mapCanvas.addPoiOnMap(PoiId,true);
		}
		if (globalRef.mapCanvas.setCenterToLastGpsPosition() == true) {
			globalRef.mapCanvas.startGoto("MyPosition", PoiId);
			globalRef.mapCanvas.mapView.mapRefresh(false);
		} else {
			globalRef.mapCanvas.gotoLatLongPoint(mapPosi.X, mapPosi.Y);
		}
		// Bundle erzeugen um Daten zurueckzusenden
		Bundle bundle = new Bundle();
		bundle.putString("CallFunction", "gotoKarte");
		endActivity(bundle);
	}
	
	
		/**
		 * Builds a fresh PoiDetailRecord2 from the form instead of changing MapcanvasPoi, so any
		 * field not assigned here keeps the new record's initial value rather than the old
		 * record's.
		 */
		private void savePoi(){
		TextView neuerOrdnerNameView = (TextView)this.findViewById(R.id.NeuerOrdnerName);

		globalRef.mapCanvas.AufzeichnungPoisVorhanden = true;
		globalRef.mapCanvas.AufzeichnungGespeichert = true;

		// Koordinaten setzen - Verschiedene Systeme..
		DegreesMinutsSeconds KoX = new DegreesMinutsSeconds(); 
		DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();

			// Each case leaves its result in KoX.DezimalGrad and KoY.DezimalGrad; for a system
			// outside 0 to 3 they keep whatever a fresh DegreesMinutsSeconds holds.
			switch (globalRef.KoordinatenSystem) {
			
			case 3: // SchweizKoordinaten
				// Swiss input is cleaned to integers, so any fractional part is dropped before
				// CalcSwissToLl turns it back into decimal degrees.
				int iSwissX = KoX.cleanStringForInt(editSwissX.getText().toString());
				int iSwissY = KoY.cleanStringForInt(editSwissY.getText().toString());
				Ko KoSwiss = new Ko(iSwissX,iSwissY);

				Ko Ll = new Ko();
				Ll.CalcSwissToLl( KoSwiss );

				KoX.DezimalGrad = Ll.X;
				KoY.DezimalGrad = Ll.Y;
				break;

			case 0: // DezimalGrad
				KoX.DezimalGrad = KoX.cleanStringForDouble(editDezimalgradX.getText().toString());
				KoY.DezimalGrad = KoY.cleanStringForDouble(editDezimalgradY.getText().toString());
				break;

			case 1: // DezimalMinuten
				KoX.kalkuliereVonGradDezimalMinuten(KoX.cleanStringForInt(editDezimalMinutenGradX.getText().toString()),KoX.cleanStringForDouble(editDezimalMinutenMinutenX.getText().toString()));
				KoY.kalkuliereVonGradDezimalMinuten(KoY.cleanStringForInt(editDezimalMinutenGradY.getText().toString()),KoY.cleanStringForDouble(editDezimalMinutenMinutenY.getText().toString()));
				break;

			case 2: // DezimalSekunden
				KoX.kalkuliereVonGradMinutenDezimalsekunden(KoX.cleanStringForInt(editDezimalSekundenGradX.getText().toString()),KoX.cleanStringForInt(editDezimalSekundenMinutenX.getText().toString()),KoX.cleanStringForDouble(editDezimalSekundenSekundenX.getText().toString()));
				KoY.kalkuliereVonGradMinutenDezimalsekunden(KoY.cleanStringForInt(editDezimalSekundenGradY.getText().toString()),KoY.cleanStringForInt(editDezimalSekundenMinutenY.getText().toString()),KoY.cleanStringForDouble(editDezimalSekundenSekundenY.getText().toString()));
				break;
			}
			
		PoiDetailRecord2 newPoi = new PoiDetailRecord2();
		newPoi.PosiX  = KoX.DezimalGrad;
		newPoi.PosiY  = KoY.DezimalGrad;

		// fuer neue Position auf Karte
		mapPosi.X = KoX.DezimalGrad;
		mapPosi.Y = KoY.DezimalGrad;

		
		// An emptied name falls back to the record count zero-padded to six digits, counted before
		// this POI is inserted: with 7 records the title becomes 000007.
		if (TextNameDesPois.getText().toString().length() < 1) {
			newPoi.Titel = String.format("%06d",  globalRef.PoisDetails.size());
		} else {
			newPoi.Titel = TextNameDesPois.getText().toString();
		}
		
		// via DecodeResource um thumb direkt mit Bitmap zu holen
		Resources myResources = GPSTracks.getInstance().getResources();
		// The icon is looked up by resource name at run time through getIdentifier, which returns
		// 0 when no drawable has that name.
		newPoi.thumbNail  = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("menu_kartenpunkt", "drawable", "com.Brimebex"));

		// Viele Detaildaten nutzungsabhaengige initialisieren
		newPoi.Kat = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).value;
		newPoi.KatNr = Constants.tryParseInt(kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).key);
		newPoi.Oberkat = globalRef.getString(R.string.sz_Manuell_erfasster_POI_);
		newPoi.OberkatNr=21;
		newPoi.privatePoi=true;

		newPoi.LastUpdate = Constants.secSeit1970();
		newPoi.Beschrieb = BeschriebDesPois.getText().toString().trim();
		
		// A typed new folder name takes precedence over the spinner; with both empty, the first
		// spinner entry gives an empty folder name.
		String neuerOrdner = neuerOrdnerNameView.getText().toString().trim();
		if (neuerOrdner.length()==0) neuerOrdner = ordnerAdapter.getItem(spinnerOrdner.getSelectedItemPosition()).key;
		newPoi.Ordner = neuerOrdner;
		
		// New POI: the id is USER_ followed by the current epoch milliseconds, and its category
		// and folder are remembered in globalRef and in the app preferences as the defaults for
		// the next new POI.
		if (MapcanvasPoi==null) {
			// Soll neuer POI erzeugt werden, kategorie und ordner auf Handy updaten
			Date jetzt = new Date();
			newPoi.PoiId =  String.format("USER_%d", jetzt.getTime());
			globalRef.PoisDetails.put(newPoi.PoiId, newPoi);

			globalRef.LetztePoiKategorie = newPoi.KatNr;
			globalRef.LetzterPoiOrdner = newPoi.Ordner;
			Constants.setAppSettings(getSharedPreferences("com.Brimebex.prefs",MODE_PRIVATE), "LetztePoiKategorie", globalRef.LetztePoiKategorie);
			Constants.setAppSettings(getSharedPreferences("com.Brimebex.prefs",MODE_PRIVATE), "LetzterPoiOrdner", globalRef.LetzterPoiOrdner);
			
		} else {
			// An edited POI keeps its id; its map marker is moved first, and then the old entry is
			// replaced by the new record under the same key.
			newPoi.PoiId = MapcanvasPoi.PoiId;
			globalRef.mapCanvas.updatePoiIdKoordinate(PoiId, KoX.DezimalGrad, KoY.DezimalGrad);
			globalRef.PoisDetails.remove(newPoi.PoiId);
			globalRef.PoisDetails.put(newPoi.PoiId, newPoi);
		}
		
		// After the record is stored on the phone and added to the map, PoiId is switched to the
		// saved id so that SaveAndKarte and SaveAndGoto refer to it.
		newPoi.savePoiOnHandy(true);
		
		globalRef.mapCanvas.addPoiOnMap(newPoi.PoiId,false);
		PoiId = newPoi.PoiId;
	}
}
