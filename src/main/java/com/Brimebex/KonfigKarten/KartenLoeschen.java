/*
 * Lists the map tile sets stored under the map folder and deletes the ones the user ticks.
 * onCreate starts ermittleKarten on a worker thread, which scans five subfolders into AlleKarten
 * and then posts MESSAGE_FUNCTION_END. The handler then builds one ContentHolder per record in
 * ListContent and hands them to SuchenMenuAdapter. Ticking rows updates each holder's checkBox1
 * and a running counter that shows or hides the delete button. Confirming shows a wait dialog,
 * deletes each ticked record's folder on another thread, and reports back through the same
 * handler, whose final notice is queued with code 6, the case that ends the activity.
 */
package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;

import Records.AlleKartenLoeschenRecord;
import Records.GlobalRef;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.Brimebex.MapInfo;
import com.Brimebex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class KartenLoeschen extends ListActivity {
	private KartenLoeschen self;
	GlobalRef globalRef;
	Bundle intentGetParams;
	private Handler handler;
	private BitteWarten bitteWarten;

	/**
	 * Maps row position to row content. Keys run 0..n-1 in display order, and each key also
	 * indexes AlleKarten, because both hold only records with at least one tile.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Filled by the worker thread in ermittleKarten and read on the UI thread only after
	 * MESSAGE_FUNCTION_END arrives.
	 */
	private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();

	int loeschKandidat = -1;
	/**
	 * Number of currently ticked rows. The delete button is shown when it rises above zero and
	 * hidden when it drops below one; refreshViewData resets it to 0.
	 */
	int AnzahlLoeschKartenGesamt = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this; // mit this kann man schlecht von inneren Classen zugreifen
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();
		// When the orientation call reports a change, all of the list setup below is skipped for
		// this call.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		// Without a KuId the activity closes at once.
		if (globalRef.KuId == null) { this.finish(); }
		else {
			if (!orientationGeandert) {
				ListContent = new TreeMap<Integer, ContentHolder>();
				setContentView(R.layout.table_view);
				customizeTableView();
				// The handler has to exist before the scan thread starts, because ermittleKarten
				// posts its completion message to it.
				establishMessageHandler();
				bitteWarten = new BitteWarten(this, R.string.sz_Informationen_werden_ermittelt_,
						R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi, -1);

				(new Thread(new Runnable() {
					@Override
					public void run() {
						 ermittleKarten(); // ermitteln
					}
				})).start();

			}
		}
	}
	
	// -------------------------------------------------------------------------
	// Menue
	// -------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnWert = true;
		switch (keyCode) {
		// The search key is consumed and does nothing. The back key goes through endActivity so
		// the slide transition is applied.
		case KeyEvent.KEYCODE_SEARCH: break;
		case KeyEvent.KEYCODE_BACK: endActivity(); break;
		default: returnWert = super.onKeyDown(keyCode, event);		
		}
		return returnWert;
	}

	// -------------------------------------------------------------------------
	// Spezialbehandlung Zurückkehren von anderen Activity 
	// -------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Data returned by a child activity is passed on unchanged as this activity's result, which
	  // also closes it. A null result leaves this screen open.
	  if (data != null) {
		  endActivity(data);
	  }
	}

	/**
	 * Clearing viewHolderGeneriert makes getView inflate fresh rows, so no checkbox shows a stale
	 * tick after the selection is dropped. The tick counter and the delete button go with it.
	 */
	void refreshViewData() {
		int arraySize = ListContent.size();
		for (int i = 0; i < arraySize; i++) {
			ContentHolder contentHolder = ListContent.get(i);
			contentHolder.viewHolderGeneriert = false;
			contentHolder.checkBox1 = false;
		}
		AnzahlLoeschKartenGesamt = 0;
		findViewById(R.id.TopBarForwardButton).setVisibility(View.INVISIBLE);
		suchenMenuAdapter.notifyDataSetChanged();
	}
	
	// -------------------------------------------------------------------------
	// MessagHandler 
	// -------------------------------------------------------------------------
	private void establishMessageHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Dispatch is by arg1, not what. The delete flow runs MESSAGE_ACTION_DELETE_MAPS,
				// then MESSAGE_DELETEMAPS_GO from loescheKarten, then MESSAGE_DELETEMAPS_IO from
				// loescheKartenGo.
				switch (msg.arg1) {
				case 6: endActivity(); break;
				// Stops the goto on the shared map canvas and returns CallFunction=gotoKarte to
				// the caller as the result.
				case 11: globalRef.mapCanvas.stopGoto(true);
					Bundle bundle = new Bundle();
					bundle.putString("CallFunction", "gotoKarte");
					endActivity(bundle);
					break;
					
				// Runs on the UI thread once the scan is done, so the adapter is created only now;
				// until then suchenMenuAdapter is null.
				case Constants.MESSAGE_FUNCTION_END:
					fillListContent(); 
					suchenMenuAdapter = new SuchenMenuAdapter(self);	
					setListAdapter(suchenMenuAdapter);
					bitteWarten.stoppMeldung();
					// When no tile sets are found, code 6 is handed to Alerts before the notice,
					// and case 6 above ends the activity.
					if (AlleKarten.size()< 1) {
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Keine_Karten_im_iPhone_,
								R.string.sz_Sie_haben_keine_Karten_im_iPhone_gespeichert_,
								self);
					}
					break;
					
				case Constants.MESSAGE_ACTION_DELETE_MAPS:
					// An arg2 of 1 starts the deletion; any other value drops every tick through
					// refreshViewData.
					if (msg.arg2 == 1) {
						loescheKarten();
					}
					else {
						refreshViewData();
					}
					break;
					
				// Deletion has finished: the wait dialog goes away and the final notice is queued
				// with code 6, so the screen closes from there.
				case Constants.MESSAGE_DELETEMAPS_IO:
					bitteWarten.stoppMeldung();
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Information_,
							R.string.sz_Die_Karten_sind_geloescht_,
							self);
					break;
					
				// File deletion is kept off the UI thread.
				case Constants.MESSAGE_DELETEMAPS_GO:
					(new Thread(new Runnable() {
						@Override
						public void run() {
							loescheKartenGo();
						}
					})).start(); break;
				}
			}
		};
	}

	// -------------------------------------------------------------------------
	// customize other three views
	// -------------------------------------------------------------------------
	private void customizeTableView() {
		// configure top bar
		TextView txtTitel = (TextView) findViewById(R.id.TopBarTitel);
		txtTitel.setText(R.string.sz_Karten_loeschen_);
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The back button label is a string resource id that the caller puts in the extras under
		// BackButtonTitle.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
		Button synchButton = (Button) findViewById(R.id.TopBarForwardButton);
		// Stays hidden until the first row is ticked.
		synchButton.setVisibility(View.INVISIBLE);
		synchButton.setText(R.string.sz_Loeschen);
		synchButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Registers the delete-maps code before either dialog is shown. The handler case
				// for that code reads arg2 to tell a confirmation from anything else.
				Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_DELETE_MAPS);

				String frage = globalRef.getString(R.string.sz_Moechten_Sie_wirklich_alle_gewahlten_Karten_loschen);
				frage += "\n";
			    int anzahlLoeschKarten = 0;
			    // TreeMap iteration is ascending by key, so the question lists the ticked maps in
			    // display order, one line each in the form "- title scale".
			    for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet()) {
			    	ContentHolder value = entry.getValue();
				    if (value.checkBox1) {
				    	anzahlLoeschKarten++;
				    	// keyText holds the row position as text, and that position is also the
				    	// record's index in AlleKarten.
				    	int loeschKandidat = Constants.tryParseInt(value.keyText);
				    	AlleKartenLoeschenRecord record = AlleKarten.get(loeschKandidat);
				    	frage += "- "+record.Titel+" "+record.Massstab+"\n"; 
				    }
			    }
				// With nothing ticked, only a notice is shown; otherwise a yes/no dialog carries
				// the built question.
				if (anzahlLoeschKarten==0) {
					Alerts.Ok(R.string.sz_Meldung_,
							R.string.sz_Keine_Karten_gewahlt_Setzen_Sie_ein_Hakchen,
								self);
				}
				else {
					Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_,
							frage,
						R.string.sz_Ja_, R.string.sz_Nein_, self);
				}		
			}
		});
	}

	// -------------------------------------------------------------------------
	// Tabelle mit dem Inhalt befüllen
	// -------------------------------------------------------------------------
	private void fillListContent() {
        // i counts only the rows that are added, so the keys stay contiguous from 0.
        int i = 0;
        Bitmap logo = null;
        Resources myResources = GPSTracks.getInstance().getResources();
        for (AlleKartenLoeschenRecord record : AlleKarten) {
        	if (record.AnzahlKacheln > 0) {
        		logo = null;
            	String TitelZusatzMaphKarten = "";
        		// Icon checks run in order and each later match overrides an earlier one, so a
        		// type containing both Maph and DE ends with the DE icon. A loaded Maph logo file
        		// still wins over any icon.
        		int drawable = R.drawable.menu_dinosaurier;
        		if (record.KartenTyp.equals("ST")) { drawable = R.drawable.menu_schweizer_wappen; }
        		if (record.KartenTyp.contains("Maph")) {
        			TitelZusatzMaphKarten = " ("+Constants.getMaphTourenArtText(globalRef, record.TourenArt)+")";
        			// A custom logo is tried only for Maph types whose Logo name is longer than
        			// five characters, and only if werbelogo_ plus that name exists in the app's
        			// files directory.
        			if (record.Logo.length() > 5) { 
        			    String iconMapLogoFilePath = globalRef.appContext.getFilesDir()+"/werbelogo_"+record.Logo;
        			    File file = new File(iconMapLogoFilePath);
        			    if (file.exists()) { logo = BitmapFactory.decodeFile(iconMapLogoFilePath); }
        			}
        			drawable = R.drawable.menu_hkf;
        		}
        		if (record.KartenTyp.contains("DE")) { drawable = R.drawable.menu_bkg; }
        		if (record.KartenTyp.contains("AT")) { drawable = R.drawable.menu_kompass_logo; }
        		if (record.KartenTyp.contains("HF")) { drawable = R.drawable.menu_hkfworld_logo; }
        		if (record.KartenTyp.contains("AL")) { drawable = R.drawable.menu_osm; }
        		if (record.KartenTyp.contains("AC")) { drawable = R.drawable.menu_otm; }

        		String szTitel = String.format(globalRef.getString(R.string.sz_Mst_P_), record.Massstab);
        		// Estimates 0.02 MB per tile, so 1500 tiles give 30.0 MB in the detail line.
        		double speicherbedarf = (double)record.AnzahlKacheln*0.02;  // ca. 20kB je Kachel
        		String szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_),
        				record.AnzahlKacheln, speicherbedarf);
        		// The resource icon is decoded only when no logo file was loaded.
        		if (logo == null) { logo = BitmapFactory.decodeResource(myResources, drawable); }
        		// Only the first record of each group carries the header text; the others get an
        		// empty group text, which getView hides.
        		if (record.newTitel) {
        			ListContent.put(i, new ContentHolder(""+i, true, record.Titel+TitelZusatzMaphKarten,
        					logo, szTitel, szDetail));
        		}
        		else {
        			ListContent.put(i, new ContentHolder(""+i, false, "", logo, szTitel, szDetail));
        		}
        		i++;
        	}
		}
    }
	
	// -------------------------------------------------------------------------
	// Activity beenden
	// -------------------------------------------------------------------------
	private void endActivity(Intent result) {
		// Both result variants report RESULT_OK; the bundle variant wraps its extras in a new
		// Intent.
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}

	private void endActivity(Bundle bundle) {
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}

	/**
	 * Both overloads, the back key and the back button finish through here, which applies the
	 * slide transition.
	 */
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	/**
	 * One list row: its display data, its tick state, and a flag telling getView whether a row
	 * view was already built for it.
	 */
	class ContentHolder { // holds the content of each cell 
		public boolean viewHolderGeneriert = false;
		public boolean checkBox1 = false;
		public boolean gruppeAnzeigen;
		public String keyText;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;

		/**
		 * In this constructor -1 means absent: it gives an empty text, or the trans90x60 drawable
		 * for the image.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel,
				int TextDetail) {
	        Resources myResources = GPSTracks.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				gruppenText = "";
			} else {
				gruppenText = getString(GruppenText);
			}
			
			if (Bild == -1) {
				bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			
			if (TextTitel == -1) {
				textTitel = "";
			} else {
				textTitel = getString(TextTitel);
			}
			
			if (TextDetail == -1) {
				textDetail = "";
			} else {
				textDetail = getString(TextDetail);
			}
		}

		/**
		 * Used by fillListContent with strings and a bitmap that are already resolved; the values
		 * are stored as given.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen,
				String GruppenText, Bitmap Bild, String TextTitel,
				String TextDetail) {
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild = Bild;
			textTitel = TextTitel;
			textDetail = TextDetail;
		}
	}

	public class SuchenMenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; nothing here looks rows up by id.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View rowView = convertView; // Re-use cells

			// A row is inflated fresh when there is no recycled view or when this row has never
			// been bound. After refreshViewData clears the flag, every row takes this path once.
			if (rowView == null
					|| ListContent.get(position).viewHolderGeneriert == false) {
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle_check, null);

				holder = new ViewHolder();
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
				holder.checkBox1 = (CheckBox) rowView.findViewById(R.id.CheckBox1);
				ListContent.get(position).viewHolderGeneriert = true;
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			
			// The position rides on the checkbox so the listener updates the right row after the
			// view is recycled, and the tick is the row's own.
			holder.checkBox1.setTag(position);
			holder.checkBox1.setChecked(ListContent.get(position).checkBox1);
			holder.checkBox1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					Integer posi = (Integer) cb.getTag();
					if (cb.isChecked()) {
						ListContent.get(posi).checkBox1 = true;
						// The counter and the button visibility change together: the first tick
						// shows the delete button, and removing the last tick hides it again.
						AnzahlLoeschKartenGesamt++;
						if (AnzahlLoeschKartenGesamt > 0) {
							Button synchButton = (Button) findViewById(R.id.TopBarForwardButton);
							synchButton.setVisibility(View.VISIBLE);
						}
					} else {
						ListContent.get(posi).checkBox1 = false;
						AnzahlLoeschKartenGesamt--;
						if (AnzahlLoeschKartenGesamt < 1) {
							Button synchButton = (Button) findViewById(R.id.TopBarForwardButton);
							synchButton.setVisibility(View.INVISIBLE);
						}
					}
				}
			});

			// Header rows show the group title; other rows hide the view with GONE, so it takes no
			// space.
			if (ListContent.get(position).gruppeAnzeigen) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);
			return rowView;
		}

		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
			CheckBox checkBox1;
		}
	}
	

	/**
	 * Runs on the worker thread. It clears AlleKarten, then scans the five folders in a fixed
	 * order, and that order becomes the list order.
	 */
	void ermittleKarten() {
		int AnzahlKacheln = 0; 
		AlleKarten.clear();
		AnzahlKacheln += createAlleKartenEintrage("Maps", globalRef.SdMapsDir.toString() + "/Maps/");
		AnzahlKacheln += createAlleKartenEintrage("Maph", globalRef.SdMapsDir.toString() + "/Maph/");
		AnzahlKacheln += createAlleKartenEintrage("Mapd", globalRef.SdMapsDir.toString() + "/Mapd/");
		AnzahlKacheln += createAlleKartenEintrage("OSM", globalRef.SdMapsDir.toString() + "/OSM/");
		AnzahlKacheln += createAlleKartenEintrage("OCM", globalRef.SdMapsDir.toString() + "/OCM/");

		// Completion is posted to the UI-thread handler after 100 ms, and arg1 selects the
		// MESSAGE_FUNCTION_END case.
		Message message = new Message(); // handler anstossen
		message.arg1 = Constants.MESSAGE_FUNCTION_END; // Tabelle erneuern mit neuem Inhalt
		handler.sendMessageDelayed(message, 100); // Verzoegerung	
	}

	/**
	 * Adds one record per scale subfolder of fullPath that holds tiles, and returns the total tile
	 * count for that folder. Tiles are counted two levels down: a scale folder whose subfolders
	 * hold 40 and 60 entries yields 100.
	 */
	int createAlleKartenEintrage(String land, String fullPath) {
		int AnzahlKacheln = 0;
		int totAnzahlKacheln = 0;
		boolean erster = true;
		File dir = null;
		String oldKartenTyp = "";
		
		dir = new File(fullPath);
		// File.list returns names in no guaranteed order. It returns null when fullPath is not a
		// readable directory, and then 0 is returned.
		String[] Mst = dir.list(); // Mst-Unterverzeichnisse
		if (Mst != null) {
			for (String einMst : Mst) {
				AnzahlKacheln = 0;
				// Names containing a dot are skipped as files rather than scale folders.
				if (einMst.contains(".")) {
					// Keine Unterverzeichnisse
				}
				else {
					MapInfo mapInfo = new MapInfo();
					mapInfo.MapInfoFromFilepathPrefix(fullPath + einMst + "/");
					// A change of MType starts a new group, so the next record gets the
					// header.
					if (!(mapInfo.MType.equals(oldKartenTyp))) {
						erster = true;
					}
					AlleKartenLoeschenRecord record = new AlleKartenLoeschenRecord();
					if (erster) { 
						erster = false;
						AnzahlKacheln = 0;
						record.newTitel = true;
					}
					String fullMstPath = fullPath + einMst;
					// Entries that are unreadable or not directories give null from list and add
					// nothing.
					String[] ch_MstXKo = new File(fullMstPath).list();
					if (ch_MstXKo != null) {
						for (String Mst_XYPath : ch_MstXKo) {
							String[] DirDetail = new File(fullMstPath + "/" + Mst_XYPath).list();
							if (DirDetail != null) {
								AnzahlKacheln += DirDetail.length;
								totAnzahlKacheln += DirDetail.length;
							} // open ChMstXY
						} // for ChMstXY
					} // open ChMstXKo
					// fullPath = Verzeichnis
					// mst = Verzeichnis-Name (eigentlich Massstab)
					record.Titel = mapInfo.szCopyright;
					record.Massstab = mapInfo.Massstab;
					record.KartenTyp = mapInfo.MType;
					record.Prefix = mapInfo.Prefix;
					record.PathBisZoom = fullMstPath;
					record.AnzahlKacheln = AnzahlKacheln;
					
					
					String filepathPrefix = fullPath + einMst + "/";
					// For Maph folders, id.txt is split on "@". With at least 56 fields, field 34
					// becomes the logo name and field 7 the tour type used in the header suffix.
					if (filepathPrefix.contains("Maph")) {
						// Bei HKF eventuell Logo einbauen	
						String idContent = Constants.readTextFile(filepathPrefix + "/id.txt");
						String[] mc = TextUtils.split(idContent, "@");
						if (mc.length >= 56) { 
							record.Logo = mc[34];
							record.TourenArt = mc[7];
						}
					}
					
					// A header record without tiles is dropped, so erster stays set and the next
					// record with tiles becomes the group header instead.
					if (record.AnzahlKacheln == 0 && record.newTitel) {
						erster = true;
					}	
					// Only records with tiles are kept, and only they move oldKartenTyp forward,
					// so an empty folder never starts or ends a group.
					if (record.AnzahlKacheln > 0) {
						AlleKarten.add(record);
						oldKartenTyp = mapInfo.MType;
					}
				}
			}
		}
		return totAnzahlKacheln;
	}

	/**
	 * Called on the UI thread after confirmation. It shows the wait dialog before the deletion is
	 * queued.
	 */
	void loescheKarten() {
		String meldung = globalRef.getString(R.string.sz_Daten_werden_im_iPhone_geloescht_)
				+"\n\n" + globalRef.getString(R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi);
		bitteWarten = new BitteWarten(self, 
				R.string.sz_Bitte_warten_, 
				R.string.sz_Daten_werden_im_iPhone_geloescht_, 
				-1);
		bitteWarten.zeigeMeldungMitAlpha1("", meldung);		

		Message message = new Message(); // handler anstossen
		message.arg1 = Constants.MESSAGE_DELETEMAPS_GO; // gewaehlte Karten loeschen
		// Posting it lets the wait dialog be drawn first; message 30 then deletes on a thread of
		// its own, which reports back with message 21.
		handler.sendMessageDelayed(message, 100); // Verzoegerung
	}
	
	/**
	 * Runs on the worker thread started by the MESSAGE_DELETEMAPS_GO case, and reads the ticks the
	 * UI thread set earlier in ListContent.
	 */
	void loescheKartenGo() {
	    for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet()) {
	    	ContentHolder value = entry.getValue();
		    if (value.checkBox1) {
		    	int loeschKandidat = Constants.tryParseInt(value.keyText);
		    	AlleKartenLoeschenRecord record = AlleKarten.get(loeschKandidat);
		    	// Removes the scale folder stored as PathBisZoom for each ticked row.
		    	Constants.deleteFiles(record.PathBisZoom);
		    }
	    }
		// The result goes back to the UI-thread handler, which stops the wait dialog and shows the
		// final notice.
		Message message = new Message(); // handler anstossen
		message.arg1 = Constants.MESSAGE_DELETEMAPS_IO; // Karten sind geloescht Meldung kommt
		handler.sendMessageDelayed(message, 1); 		
	}
}
