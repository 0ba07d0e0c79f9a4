/*
 * Builds the map's main menu as a list of seven fixed rows: each row either opens a child screen
 * with startActivityForResult or starts or stops track recording. onCreate stops early when there
 * is no customer id or when the orientation still has to switch. Otherwise it fills ListContent,
 * attaches the adapter, creates the handler and starts a tour sync whose end message refreshes the
 * rows. A child result that carries data is passed up unchanged through setResult and closes the
 * menu. A result without data only rebuilds the rows, so the recording row matches the current
 * state.
 */
package com.Brimebex.SuchenMenu;

import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.SynchMyGPSTracks;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;
import com.Brimebex.KonfigKarten.KonfigKarten;
import com.Brimebex.KonfigMenu.KonfigMenu;
import com.Brimebex.KonfigTouren.EditPoi;

import java.util.TreeMap;

/**
 * Hauptmenu der Karte (Menu-Knopf und Suchen-Taste). Jede Zeile startet einen Bildschirm, eine Zeile
 * startet bzw. stoppt die Aufzeichnung. Ein Resultat eines Kindes geht unveraendert an die Karte.
 * Beim Oeffnen werden die eigenen Touren und POIs mit dem Konto synchronisiert, wenn faellig.
 */
public class SuchenMenu extends ListActivity {
	/**
	 * Holds the activity so that starteKind, called from the row listeners, can start children and
	 * set the transition on it.
	 */
	private SuchenMenu self;
	GlobalRef globalRef;
	Bundle intentGetParams;
	private Handler handler;
	private BitteWarten bitteWarten;
	private SuchenMenuAdapter suchenMenuAdapter;

	/**
	 * Row contents keyed by list position. The adapter looks rows up by position, so the keys must
	 * run without gaps from 0, as fillListContent writes them.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// Shared application state: KuId, the orientation flag and mapCanvas are all read from
		// here.
		globalRef = GPSTracks.getInstance().globalRef;

		//Übernimm die Variabeln von der Starter-Activity
		intentGetParams = getIntent().getExtras();

		//Wenn vom vorhergehenden Fenster aus die Orientierung gewechselt wurde, darf nicht weitergemacht werden
		Boolean OrientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without KuId the start screen has not run yet, so the menu closes instead of working on
		// uninitialized state.
		if (globalRef.KuId != null) {
			if (!OrientationGeandert) {
				// The map must exist before fillListContent and the adapter use it.
				ListContent = new TreeMap<Integer, ContentHolder>();

				setContentView(R.layout.table_view);
				this.customizeTableView();
				this.fillListContent();
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);

				//Nachrichtenverarbeitung einrichten, das Ende des Synch kommt als 49
				establishMessageHandler();

				//Eigene Touren und POIs mit dem Konto abgleichen (Modus, Konto und Intervall prueft der Synch selbst)
				bitteWarten = new BitteWarten(this, R.string.sz_Bitte_warten_, R.string.sz_Touren_werden_synchronisiert_, 0);
				// The handler from establishMessageHandler is passed in so the end-of-sync message
				// reaches handleMessage on the UI thread; the handler must therefore be created
				// before this line.
				SynchMyGPSTracks synchMyGPSTracks = new SynchMyGPSTracks(handler, bitteWarten);
				// When no sync starts, the wait message is removed at once; otherwise
				// handleMessage removes it when the sync ends.
				if (!synchMyGPSTracks.StartSynchIfAllOk()) {
					bitteWarten.stoppMeldung();
				}
			} else {
				//Nichts, da entweder screen-orientation-Wechsel abgeschlossen wird oder fuer diesen Screen nichts gemacht wird
			}
		} else {
			//StartIntent muss zuerst ausgefuehrt werden
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// True tells Android the key was consumed. SEARCH and BACK are always consumed, and all
		// other keys are decided by super.
		boolean fertigAlles = true;
		switch(keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				//Keine Aktion fuer SEARCH-Button
				break;
			case KeyEvent.KEYCODE_BACK:
				// BACK closes without setResult, so the caller gets RESULT_CANCELED and no data.
				this.endActivity();
				break;
			default:
				fertigAlles = super.onKeyDown(keyCode, event);
				break;
		}
		return fertigAlles;
	}


	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		super.onActivityResult(RequestCode,ResultCode,data);
		// Data is non-null only when the child set a result, for example the CallFunction intent
		// from aufzeichnungStartenStoppen or a child that ends with a result.
		if (data != null) {
			//Resultat des Kindes unveraendert an die Karte weitergeben
			this.endActivity(data);
		} else {
			// The child closed without data, for example with its back button; the rows are
			// rebuilt because the recording state may have changed meanwhile.
			this.refreshListContent();
		}
	}

	private void establishMessageHandler() {
		// The Handler is created in onCreate on the UI thread, so handleMessage may touch views
		// and the adapter even when the sync runs elsewhere.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any other message is ignored.
				if (msg.arg1 == Constants.MESSAGE_DOWNLOAD_Beendet) {
					//Synch beendet
					bitteWarten.stoppMeldung();
					refreshListContent();
				}
			}
		};
	}

	/**
	 * Sets the title and the back button of this table through the code
	 */
	private void customizeTableView() {
		//TopBarTitel einblenden
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(R.string.sz_Menu_);
		//Nun noch den BackButton sichtbar machen; doch mit welchem Text ==> kommt von der callenden Activity mit
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The caller passes a string resource id under this key, and it becomes the back button's
		// label.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SuchenMenu.this.endActivity();
			}
		});
	}

	/**
	 * setResult must come before finish, or the caller would not receive the data.
	 */
	private void endActivity(Intent data) {
		this.setResult(RESULT_OK, data);
		this.endActivity();
	}

	private void endActivity() {
		finish();
		// Slides out to the right, the reverse of the transition in starteKind.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	//Alle Zeilen neu generieren lassen (Text der Aufzeichnung) und den Adapter informieren
	private void refreshListContent() {
		// fillListContent creates new ContentHolders with viewHolderGeneriert false, so getView
		// inflates fresh row views on the next pass.
		this.fillListContent();
		suchenMenuAdapter.notifyDataSetChanged();
	}

	private void fillListContent() {
		// The map is cleared and refilled, so positions 0 to 6 are always freshly built.
		ListContent.clear();

		// The arguments are: key text, whether to show a group header, the header string id or -1,
		// the icon, the title and the detail. Rows 0, 3 and 5 open the groups search, recording
		// and settings.
		ListContent.put(0, new ContentHolder("0", true, R.string.sz_Suchen_1, R.drawable.menu_suchen_touren, R.string.sz_Stichwortsuche_, R.string.sz_Stichworte_Touren_Pois_Berge_Adressen_));
		ListContent.put(1, new ContentHolder("1", false, -1, R.drawable.menu_suchen_pois, R.string.sz_Interessante_Punkte_, R.string.sz_Pois_in_der_Umgebung_));
		ListContent.put(2, new ContentHolder("2", false, -1, R.drawable.menu2_qrcode, R.string.sz_QR_Code_scannen, R.string.sz_QR_Code_auf_Tourenblatt_));
		//Text je nach Status der Aufzeichnung (1 = letztes Segment offen)
		if (globalRef.mapCanvas.bestimmeActiveLogAufzeichnungsStatus() == 1) {
			ListContent.put(3, new ContentHolder("3", true, R.string.sz_Aufzeichnung_, R.drawable.menu2_backup_letzte_aufzeichnung, R.string.sz_Aufzeichnung_stoppen_, R.string.sz_Aufzeichnung_wird_gespeichert_));
		} else {
			ListContent.put(3, new ContentHolder("3", true, R.string.sz_Aufzeichnung_, R.drawable.menu2_backup_letzte_aufzeichnung, R.string.sz_Aufzeichnung_starten_, R.string.sz_Weg_aufzeichnen_));
		}
		ListContent.put(4, new ContentHolder("4", false, -1, R.drawable.menu_kartenpunkt, R.string.sz_Neuer_POI_, R.string.sz_POI_an_der_aktuellen_Position_));
		ListContent.put(5, new ContentHolder("5", true, R.string.sz_Einstellungen_, R.drawable.menu2_einstellungen_karte, R.string.sz_Karten_, R.string.sz_Kartenauswahl_));
		ListContent.put(6, new ContentHolder("6", false, -1, R.drawable.menu2_einstellungen_allgemein, R.string.sz_Einstellungen_, R.string.sz_Farben_Login_Sprache_Infos_));
	}

	//Startet ein Kind mit BackButtonTitle (int) und der Slide-Animation
	private void starteKind(Class<?> kind, int requestCode) {
		Intent intent = new Intent(self, kind);
		Bundle bundle = new Bundle();
		// The child shows "Menu" on its back button; it reads the value the same way
		// customizeTableView does here.
		bundle.putInt("BackButtonTitle", R.string.sz_Menu_);
		intent.putExtras(bundle);
		// onActivityResult ignores the request code and looks only at whether data came back.
		self.startActivityForResult(intent, requestCode);
		self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	//Aufzeichnung starten oder stoppen, dann zurueck in die Karte
	private void aufzeichnungStartenStoppen() {
		// Uses the same status test as fillListContent, so the action always matches the label the
		// user tapped.
		if (globalRef.mapCanvas.bestimmeActiveLogAufzeichnungsStatus() == 1) {
			globalRef.mapCanvas.aufzeichnungStoppen();
			//Aufzeichnung als "ActiveLog" speichern (wie die automatische Speicherung im Hintergrund)
			new Thread(new Runnable() {
				public void run() {
					globalRef.mapCanvas.SaveActiveLog();
				}
			}).start();
		} else {
			globalRef.mapCanvas.aufzeichnungStarten();
		}
		Intent data = new Intent();
		// The map receives CallFunction = gotoKarte through the same path as results passed up
		// from children.
		data.putExtra("CallFunction", "gotoKarte");
		this.endActivity(data);
	}




	/**
	 * Used by a ListView to dynamically generate various rows
	 *
	 */
	private class SuchenMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		// Make a view to hold each row.
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// A view is reused only if one is offered and this position's flag is set; after
			// fillListContent every flag is false, so each row is inflated anew once.
			if (convertView != null && ListContent.get(position).viewHolderGeneriert) {
				// If it's not null, then we can reuse it.
				holder = (ViewHolder) convertView.getTag();
			} else {
				// 1. Get a view.
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				// 2. Generate a view holder, which keeps references to all important children views.
				holder = new ViewHolder();
				holder.gruppenText = (TextView)convertView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView)convertView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView)convertView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView)convertView.findViewById(R.id.TextDetail);
				// 3. Mark the row as generated; the corresponding variable will be reset in fillListContent.
				ListContent.get(position).viewHolderGeneriert = true;
				// 4. Place the information on the viewHolder
				convertView.setTag(holder);
			}
			// the row's key, also for a recycled row that showed another position before
			holder.key = ListContent.get(position).keyText;

			// Each key gets its own listener; setOnClickListener replaces the previous one, so a
			// recycled view always acts for its current row.
			if (holder.key.equals("0")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						starteKind(SuchenMenuStichwortsuche.class, Constants.IntentSuchenMenuStichwortsuche);
					}
				});
			}

			if (holder.key.equals("1")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						starteKind(SuchenMenuPoisOberkats.class, Constants.IntentSuchenMenuPoisOberkats);
					}
				});
			}

			if (holder.key.equals("2")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						starteKind(SuchenMenuQrcode.class, Constants.IntentSuchenMenuQrcode);
					}
				});
			}

			// Row 3 does not open a child; it toggles recording and returns straight to the map.
			if (holder.key.equals("3")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						aufzeichnungStartenStoppen();
					}
				});
			}

			if (holder.key.equals("4")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//Ohne PoiId erzeugt EditPoi einen neuen POI an der letzten GPS-Position
						starteKind(EditPoi.class, Constants.IntentEditPoi);
					}
				});
			}

			if (holder.key.equals("5")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						starteKind(KonfigKarten.class, Constants.IntentKonfigKarten);
					}
				});
			}

			if (holder.key.equals("6")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						starteKind(KonfigMenu.class, Constants.IntentKonfigMenu);
					}
				});
			}

			// Set the data to be displayed in this row.
			if (ListContent.get(position).gruppeAnzeigen) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			// bild is never left unset by the constructor: -1 gives the trans90x60 placeholder.
			holder.imageView.setImageBitmap((ListContent.get(position).bild));
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);
			// Return the whole row.
			return convertView;
		}

		/**
		 * Necessary functions to keep Android happy
		 */
		public long getItemId(int position) {
			// Every row returns id 0, so click handling relies on the row listeners, not on item
			// ids.
			return 0;
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			// Returns null for a position that is not a key in the map.
			return ListContent.get(position);
		}

		/**
		 * Holds the child views of a row
		 */
		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
			String key;
		}
	}

	/**
	 * Inner, not static: resolving strings through getString needs the SuchenMenu instance.
	 */
	class ContentHolder {
		/**
		 * Starts false and is set to true by getView once it has inflated a view for this row.
		 */
		public boolean viewHolderGeneriert;
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;

		/**
		 * -1 means "none" for any id: the texts become empty strings and the image becomes the
		 * transparent placeholder.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {
			// Bitmaps are decoded with the GPSTracks instance's resources, while strings come from
			// this activity.
			Resources myResources = GPSTracks.getInstance().getResources();
			this.viewHolderGeneriert = false;
			this.keyText = KeyText;
			this.gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				this.gruppenText = "";
			} else {
				// Unqualified, this getString also resolves to SuchenMenu.this.getString.
				this.gruppenText = getString(GruppenText);
			}
			if (Bild == -1) {
				this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				this.bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if (TextTitel == -1) {
				this.textTitel = "";
			} else {
				this.textTitel = SuchenMenu.this.getString(TextTitel);
			}
			if (TextDetail == -1) {
				this.textDetail = "";
			} else {
				this.textDetail = SuchenMenu.this.getString(TextDetail);
			}
		}
	}

}
