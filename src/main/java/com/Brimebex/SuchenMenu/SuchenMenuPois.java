/*
 * Lists the POIs of one top category from globalRef.AllePois, grouped by category, with their
 * distance to the last known position and thumbnails loaded on demand. A Timer calls
 * checkIconsToDownload every second on its own thread. Once the list has stopped scrolling and
 * getView has run, each visible row without a thumbnail is loaded from the file cache or fetched
 * by a DownloadInternetDataThread tracked in ConnectionArray. The download callbacks store and
 * cache the bitmap, then call refreshTable, which sends a message to the handler so
 * notifyDataSetChanged runs on the UI thread. poisListe and gruppenKopf are parallel lists indexed
 * by row; closing cancels the timer and any running downloads.
 */
package com.Brimebex.SuchenMenu;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.PoiOberkatsInfo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.PoiBeschrieb.PoiBeschrieb;
import com.Brimebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Liste der POIs aus globalRef.AllePois, die zur Oberkategorie FilterOberkatNr gehoeren, gruppiert
 * nach Kategorie. Die Thumbnails der sichtbaren Zeilen werden wie in den Suchresultaten nachgeladen.
 * Ein Tippen oeffnet PoiBeschrieb; dessen Resultat wird an den Aufrufer weitergegeben.
 */
public class SuchenMenuPois extends ListActivity
{
	/**
	 * Used by the row listeners to start PoiBeschrieb and set its transition.
	 */
	private SuchenMenuPois self;
	private ListView listView;
	/**
	 * Runs checkIconsToDownload off the UI thread; it is cancelled in both endActivity and
	 * onDestroy.
	 */
	private Timer iconDownloader;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Thumbnail-Downloads mit Key "GetThumbNail" plus Zeilenindex.
	 */
	private ConcurrentSkipListMap<String, DownloadInternetDataThread> ConnectionArray = new ConcurrentSkipListMap<String, DownloadInternetDataThread>();

	//benoetigte globale Variablen
	private GlobalRef globalRef;
	Bundle intentGetParams;
	private Handler handler;
	/**
	 * Stays 0 until onCreate reads FilterOberkatNr from the extras.
	 */
	private int filterOberkatNr = 0;

	// die angezeigten POIs (nach Kategorie gruppiert) und ob die Zeile einen Gruppenkopf zeigt
	private ArrayList<AllePoisRecord> poisListe = new ArrayList<AllePoisRecord>();
	/**
	 * Parallel to poisListe: entry i is true when row i is the first POI of its category and shows
	 * the header.
	 */
	private ArrayList<Boolean> gruppenKopf = new ArrayList<Boolean>();

	//variablen um die sichtbaren Listenelemente mit Icons nachzuladen
	private int oldFirstVisiblePosition = 0;
	/**
	 * Set to true by getView on the UI thread and cleared by the timer when it runs a download
	 * pass.
	 */
	private boolean viewGeandert = false;

	///////////////////////////////////////////////////////////////////
	// Activity function
	///////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		self = this;
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();

		// True means the activity is recreated in landscape, so the list is not built on this
		// pass.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		//Daten vorhanden, sonst gibts schwere probleme
		if (globalRef.KuId != null)
		{
			if (!orientationGeandert)
			{
				// Bundle.getInt yields 0 when the key is missing, the same as the field's default.
				filterOberkatNr = intentGetParams.getInt("FilterOberkatNr");

				setContentView(R.layout.table_view);
				customizeTableView();
				// The list is filled before the adapter is attached, so getCount is correct on the
				// first layout.
				fuellePoisListe();
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
				establishMessageHandler();
				// Kept for the timer thread, which reads the visible positions from it.
				listView = getListView();

				//icons downloaders initialisieren: laeuft auf dem Timer-Thread, jede Sekunde
				iconDownloader = new Timer("iconDownloader");
				// First tick after 1000 ms, then every 1000 ms until cancelled.
				iconDownloader.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						//lade Bilder evtl.
						suchenMenuAdapter.checkIconsToDownload();
					}
				}, 1000, 1000);
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				endActivity();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		// SEARCH and BACK are consumed; all other keys return what super decides.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Resultat der Detailseite unveraendert weitergeben, die Liste schliesst dann.
		if (data != null)
			endActivity(data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// der Timer endet auch, wenn das System die Liste ohne endActivity beendet
		if (iconDownloader != null)
			iconDownloader.cancel();
	}

	///////////////////////////////////////////////////////////////////
	// Helpers
	///////////////////////////////////////////////////////////////////

	/**
	 * Uebernimmt die POIs der gewaehlten Oberkategorie, nach Kategorie gruppiert (Reihenfolge der
	 * Kategorien und der POIs wie in AllePois).
	 */
	private void fuellePoisListe()
	{
		// Two passes: the first collects the distinct categories in order of first appearance, the
		// second appends each category's POIs. Example: matching A(X), B(Y), C(X) gives the rows
		// A, C, B with headers true, false, true.
		poisListe.clear();
		gruppenKopf.clear();
		ArrayList<String> kategorien = new ArrayList<String>();
		for (AllePoisRecord poi : globalRef.AllePois)
		{
			// Only POIs of the chosen top category count; contains keeps each category once.
			if (poi.OberkatNr == filterOberkatNr && !kategorien.contains(poi.Kat))
				kategorien.add(poi.Kat);
		}
		for (String kat : kategorien)
		{
			// Marks the first POI of each category so getView shows the header on it.
			boolean erste = true;
			for (AllePoisRecord poi : globalRef.AllePois)
			{
				if (poi.OberkatNr == filterOberkatNr && poi.Kat.equals(kat))
				{
					poisListe.add(poi);
					gruppenKopf.add(erste);
					erste = false;
				}
			}
		}
	}

	private void establishMessageHandler()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				//Bilder geladen
				if (msg.arg1 == Constants.MESSAGE_TABLE_REFRESH)
					suchenMenuAdapter.notifyDataSetChanged();
			}
		};
	}

	private void customizeTableView()
	{
		//Titel: Name der Oberkategorie
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		// Centers the title and places it to the right of the back button instead of using the
		// layout's placement.
		topBarTitel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		topBarTitel.setLayoutParams(lp);
		// Fallback title when no top category matches; the loop below overwrites it, and the last
		// match wins.
		topBarTitel.setText(R.string.sz_Interessante_Punkte_);
		for (PoiOberkatsInfo oberKat : globalRef.Oberkats)
		{
			if (oberKat.OberkatNr == filterOberkatNr)
				topBarTitel.setText(oberKat.OberkatText);
		}

		//Back Button laden
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				endActivity();
			}
		});
	}

	private void refreshTable()
	{
		//Adapter ueber den Handler (UI-Thread) aktualisieren
		Constants.sendMessage(handler, Constants.MESSAGE_TABLE_REFRESH, 0, 200);
	}

	private void cancelPendingThumbDownloads()
	{
		// Iterates over a snapshot of the keys; remove returns null when a callback has already
		// taken the entry, and that key is then skipped.
		for (String key : new ArrayList<String>(ConnectionArray.keySet()))
		{
			DownloadInternetDataThread downloadInternetDataThread = ConnectionArray.remove(key);
			if (downloadInternetDataThread != null)
			{
				downloadInternetDataThread.stoppThread();
				// Recovers the row from the key, for example "GetThumbNail7" gives 7; the bounds
				// check ignores indexes past the list's end.
				int iIndex = Constants.tryParseInt(key.replace("GetThumbNail", ""));
				if (iIndex < poisListe.size())
				{
					// kann spaeter wieder geladen werden
					poisListe.get(iIndex).thumbGeladen = false;
					poisListe.get(iIndex).thumbAmLaden = false;
				}
			}
		}
	}

	private void endActivity(Intent result)
	{
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}

	private void endActivity()
	{
		// The timer is cancelled first so that no new downloads start while the running ones are
		// stopped.
		if (iconDownloader != null)
			iconDownloader.cancel();
		cancelPendingThumbDownloads();

		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	///////////////////////////////////////////////////////////////////
	// subclasses
	///////////////////////////////////////////////////////////////////

	public class SuchenMenuAdapter extends BaseAdapter implements DownloadInternetDataThreadInterface
	{
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return poisListe.size();
		}

		public Object getItem(int position)
		{
			return poisListe.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * position is final so the click listener created below captures this row's index.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			ViewHolder holder;

			if (rowView == null)
			{
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				holder = new ViewHolder();
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
				rowView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) rowView.getTag();
			}

			//setze ein onclick listener auf die zelle
			rowView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AllePoisRecord poi = poisListe.get(position);

					Intent intent = new Intent(self, PoiBeschrieb.class);
					Bundle intentParams = new Bundle();
					intentParams.putInt("BackButtonTitle", R.string.sz_Pois_);
					intentParams.putString("PoiId", poi.PoiId);
					intent.putExtras(intentParams);
					startActivityForResult(intent, Constants.IntentPoiBeschrieb);
					self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			//fuelle Zelle mit Daten
			AllePoisRecord poi = poisListe.get(position);
			if (gruppenKopf.get(position))
			{
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(poi.Kat);
			}
			else
			{
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			// Shows whatever bitmap the POI holds now; a loaded thumbnail appears after the
			// refresh from refreshTable.
			holder.imageView.setImageBitmap(poi.thumbNail);
			holder.textTitel.setText(poi.Titel);

			// Entfernung zur letzten bekannten Position
			Ko poiKoordinate = new Ko(poi.PosiX, poi.PosiY);
			// Under 1000 the distance is shown in metres, otherwise in kilometres with one
			// decimal: 850 gives "850 m" and 1234 gives "1.2 km" (the decimal separator follows
			// the default locale).
			int distanz = poiKoordinate.DistanceTo(globalRef.LastPosi);
			if (distanz < 1000)
				holder.textDetail.setText(String.format("%d m", distanz));
			else
				holder.textDetail.setText(String.format("%.1f km", distanz / 1000.0));

			//signalisiere dem Actualisierer, dass sich etwas geandert hat
			viewGeandert = true;

			return rowView;
		}

		class ViewHolder
		{
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}

		/**
		 * Laeuft auf dem Timer-Thread. Laedt die Bilder der sichtbaren Zeilen, sobald die Liste
		 * seit dem letzten Aufruf nicht mehr gescrollt wurde.
		 */
		private void checkIconsToDownload()
		{
			int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();
			// Loads only when the first visible row is the same as on the last tick and getView
			// has run since; while scrolling, no downloads start. Example: ticks with 0 then 0 and
			// a bind in between load rows 0 to the last visible one.
			if (aktuellFirstVisiblePosition == oldFirstVisiblePosition && viewGeandert)
			{
				viewGeandert = false;
				int lastVisiblePosition = listView.getLastVisiblePosition();
				for (int x = aktuellFirstVisiblePosition; x <= lastVisiblePosition; x++)
				{
					// Skips rows already loaded or currently loading, and positions past the
					// list's end.
					if (x < poisListe.size()
							&& poisListe.get(x).thumbGeladen == false
							&& poisListe.get(x).thumbAmLaden == false)
					{
						startIconDownload(x);
					}
				}
			}
			// Stored on every tick, whether or not a pass ran, so scrolling is detected against
			// the previous second.
			oldFirstVisiblePosition = aktuellFirstVisiblePosition;
		}

		private void startIconDownload(int position)
		{
			AllePoisRecord poi = poisListe.get(position);

			//icon vom Local Cache laden
			String szThumbFile = getFilesDir() + "/TourenFotos_Thumb_" + poi.PoiId + "_1.png";
			File FotoFile = new File(szThumbFile);
			Bitmap Image = null;
			if (FotoFile.exists())
			{
				Image = BitmapFactory.decodeFile(szThumbFile);
			}
			// A readable cached file settles the row at once, without a download.
			if (Image != null)
			{
				poi.thumbNail = Image;
				poi.thumbGeladen = true;
				poi.thumbAmLaden = false;
				refreshTable();
				return;
			}
			// nicht lesbare Datei loeschen, das Bild wird neu geladen
			if (FotoFile.exists())
			{
				// An unreadable file is removed so that internetFinish can write a new one.
				FotoFile.delete();
			}

			//lade Foto von www
			String szQuery = globalRef.Server + "Fotos/PoiThumbs/" + poi.PoiId + "_1.png";
			// Set before the thread starts so the next tick does not start a second download for
			// this row.
			poi.thumbAmLaden = true;
			// The key carries the row index, which the callbacks and cancelPendingThumbDownloads
			// parse back out.
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetThumbNail" + position, szQuery);
			downloadInternetDataThread.timeoutTime = 60;
			ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
			downloadInternetDataThread.start();
		}

		/**
		 * synchronized on the adapter, so internetFinish and internetFail never run at the same
		 * time.
		 */
		public synchronized void internetFinish(String key, InputStream returnStream)
		{
			if (key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);
				int iIndex = Constants.tryParseInt(key.replace("GetThumbNail", ""));
				if (iIndex < poisListe.size())
				{
					AllePoisRecord poi = poisListe.get(iIndex);
					// decodeStream returns null for data it cannot decode; the row is still marked
					// loaded below, so it is not tried again.
					Bitmap thumb = BitmapFactory.decodeStream(returnStream);
					if (thumb != null)
					{
						poi.thumbNail = thumb;
						//Speichere File auf Handy, unter dem Namen den startIconDownload sucht
						try
						{
							try (FileOutputStream thumbFile = openFileOutput("TourenFotos_Thumb_" + poi.PoiId + "_1.png", 0))
							{
								// PNG is lossless, so the quality value has no effect.
								thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbFile);
							}
						}
						catch (Exception e) {}
					}
					poi.thumbGeladen = true;
					poi.thumbAmLaden = false;
					refreshTable();
				}
			}
		}

		/**
		 * No refresh here, because the thumbnail did not change.
		 */
		public synchronized void internetFail(String key)
		{
			if (key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);
				int iIndex = Constants.tryParseInt(key.replace("GetThumbNail", ""));
				if (iIndex < poisListe.size())
				{
					// kein neuer Versuch, der Default-Thumbnail bleibt
					poisListe.get(iIndex).thumbGeladen = true;
					poisListe.get(iIndex).thumbAmLaden = false;
				}
			}
		}
	}

}
