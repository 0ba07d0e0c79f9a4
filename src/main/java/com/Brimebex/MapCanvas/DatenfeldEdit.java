/*
 * List screen that picks what one of the map's four data fields shows. The adapter lists one row
 * per entry of MapCanvasDatenfelder.INHALT_TEXTE and checks the row whose position equals the
 * field's current content. Tapping a row passes its position to inhaltGewaehlt, which stores it,
 * redraws the map's data fields and closes the screen.
 */
package com.Brimebex.MapCanvas;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

/**
 * Auswahl des Inhalts eines Datenfelds. Extras: BackButtonTitle (Text-Resource des Zurück-Knopfs)
 * und feldNummer (1..4). Der gewählte Inhalt kommt in globalRef.Datenfeld<n> und in die Pref
 * "Datenfeld<n>", die GPSTracks beim Start liest. Das Resultat hat keine CallFunction.
 */
public class DatenfeldEdit extends ListActivity {

	private GlobalRef globalRef;
	private Bundle intentGetParams;
	private int feldNummer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();
		// A missing feldNummer extra means field 1.
		feldNummer = intentGetParams.getInt("feldNummer", 1);

		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		if (!orientationGeandert) {
			setContentView(R.layout.table_view);

			// Top Bar
			TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
			topBarTitel.setText(String.format(getString(R.string.sz_Datenfeld_Pd), feldNummer));

			Button backButton = (Button) findViewById(R.id.TopBarBackButton);
			backButton.setVisibility(View.VISIBLE);
			backButton.setText(intentGetParams.getInt("BackButtonTitle"));
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					endActivity();
				}
			});

			setListAdapter(new DatenfeldAdapter(this));
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without setting a result, so the content stays as it was.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			endActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Speichert den Inhalt für das Feld, zeichnet die Datenfelder der Karte neu und kehrt zurück.
	 */
	void inhaltGewaehlt(int inhalt) {
		// Numbers other than 1 to 3 go to Datenfeld4, and the preference key is clamped to 1..4,
		// so field 5 is stored as Datenfeld4 in both places.
		switch (feldNummer) {
			case 1: globalRef.Datenfeld1 = inhalt; break;
			case 2: globalRef.Datenfeld2 = inhalt; break;
			case 3: globalRef.Datenfeld3 = inhalt; break;
			default: globalRef.Datenfeld4 = inhalt; break;
		}
		SharedPreferences appPrefs = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = appPrefs.edit();
		appSettings.putInt("Datenfeld" + Math.min(Math.max(feldNummer, 1), 4), inhalt);
		// commit writes the preference synchronously, before the screen closes.
		appSettings.commit();

		// Without a map canvas there is nothing to redraw; globalRef and the preference already
		// hold the new value.
		if (globalRef.mapCanvas != null)
			globalRef.mapCanvas.datenfelderRepaint();

		// An empty intent with RESULT_OK tells the caller that a choice was made.
		setResult(RESULT_OK, new Intent());
		endActivity();
	}


	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}


	//
	//  Adapter-Klasse: eine Zeile je Inhalt, der aktuelle ist angehakt
	//
	class DatenfeldAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		DatenfeldAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Rows run parallel to INHALT_TEXTE, so a row's position is the content number that
			// gets stored.
			return MapCanvasDatenfelder.INHALT_TEXTE.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every call resets all subviews, including the hidden group
			// text and image, rather than relying on a fresh layout.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle_check, null);

			((TextView) convertView.findViewById(R.id.GruppenText)).setVisibility(View.GONE);
			((ImageView) convertView.findViewById(R.id.ImageView)).setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.TextTitel)).setText(MapCanvasDatenfelder.INHALT_TEXTE[position]);
			((TextView) convertView.findViewById(R.id.TextDetail)).setText(MapCanvasDatenfelder.INHALT_EINHEITEN[position]);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
			// The checkbox only shows the current choice; making it unclickable lets taps reach
			// the row's click listener.
			checkBox.setClickable(false);
			checkBox.setChecked(position == MapCanvasDatenfelder.inhaltVonFeld(feldNummer));

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					inhaltGewaehlt(position);
				}
			});
			return convertView;
		}
	}
}
