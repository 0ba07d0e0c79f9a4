package com.Brimebex.SuchenMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.AlleStichworteRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.Brimebex.PoiBeschrieb.PoiBeschrieb;
import com.Brimebex.R;
import com.Brimebex.TourBeschrieb.TourBeschrieb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

public class SuchenMenuStichwortsucheResultate extends ListActivity
{
	private SuchenMenuStichwortsucheResultate self;
	private Context context;
	private ListView listView;
	private Timer iconDownloader;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Thumbnail downloads are keyed as "GetThumbNail" plus the row index, for example
	 * "GetThumbNail12". cancelPendingThumbDownloads, internetFinish and internetFail parse the
	 * index back out of that key. Other keys are left alone by the cancel.
	 */
	private ConcurrentSkipListMap<String, DownloadInternetDataThread> ConnectionArray = new ConcurrentSkipListMap<String, DownloadInternetDataThread>();
	
	//benoetigte globale Variablen
	private GlobalRef globalRef;
	Bundle intentGetParams;
	private Handler handler;
	
	//variablen um die richtige Anzahl Listenelemente mit Icons vorzuladen zu ermitteln
	private int oldFirstVisiblePosition = 0;
	private boolean viewGeandert = false;
	
	///////////////////////////////////////////////////////////////////
	// Activity function
	///////////////////////////////////////////////////////////////////

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//self Zugriff
		self = this;
		globalRef = GPSTracks.getInstance().globalRef;
		context = this;
		
		//Parameter holen
		intentGetParams = getIntent().getExtras();

		//prufe richtige orientation
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		//Daten vorhanden, sonst gibts schwere probleme
		if(globalRef.KuId != null)
		{
			// When the orientation had to be changed, no layout, adapter, handler or timer is set
			// up here.
			if(!orientationGeandert)
			{
				//Layout setzen
				setContentView(R.layout.table_view);

				//layout Elemente anpassen
				customizeTableView();

				//set title
				TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
				topBarTitel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
				topBarTitel.setLayoutParams(lp);
				topBarTitel.setText(globalRef.getString(R.string.sz_Suchresultate_));

				//Adapter festlegen
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
				
				//richtigen Handler actualisieren
				establishMessageHandler();
				
				//get List
				listView = getListView();
				
				//icons downloaders initialisieren
				iconDownloader = new Timer("iconDownloader");
				// TimerTask runs on the timer's own thread: first after 1000 ms, then every 1000
				// ms. checkIconsToDownload and everything it calls therefore run off the UI
				// thread.
				iconDownloader.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						//lade Bilder evtl.
						suchenMenuAdapter.checkIconsToDownload();
					}
				},1000,1000);
				
			}
		}
		else
		{
			// Without KuId the screen closes at once.
			finish();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// The search key is consumed and does nothing here.
			case KeyEvent.KEYCODE_SEARCH:
				break;
			//ganz zuruck
			case KeyEvent.KEYCODE_BACK:
				endActivity();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Any data a child activity returns is passed straight on as this activity's result, and
		// this list closes. Without data the list stays open.
		if (data != null)
			endActivity(data);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The timer also stops when the system ends this screen without endActivity.
		if (iconDownloader != null)
			iconDownloader.cancel();
	}
	
	///////////////////////////////////////////////////////////////////
	// Message Handler
	///////////////////////////////////////////////////////////////////
	
	private void establishMessageHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// arg1 codes: 3 refreshes the list, 4 reports nothing found, 5 reports a
				// connection problem, 6 closes the activity. Codes 4 and 5 pass code 6 to
				// Alerts.callBackMessage before showing their alert.
				switch(msg.arg1)
				{
					//fertig geladen und aufbereitet
					case Constants.MESSAGE_TABLE_REFRESH:
						suchenMenuAdapter.notifyDataSetChanged();
						break;
					//leider nichts gefunden
					case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN:
						Alerts.callBackMessage(handler,Constants.MESSAGE_ACTION_CLOSEACTIVITY);
						Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
						break;
					//Alerts Internet Problem
					case Constants.MESSAGE_ALERT_KEININTERNET:
						Alerts.callBackMessage(handler,Constants.MESSAGE_ACTION_CLOSEACTIVITY);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
						break;
					//ganz zurück
					case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
						endActivity();
				}
			}
		};
	}
	
	private void customizeTableView()
	{
		//Back Button laden
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//beenden
				endActivity();
			}
		});
	}
	
	private void refreshTable()
	{
		//actualisere Adapter
		Message message = new Message();
		message.arg1 = Constants.MESSAGE_TABLE_REFRESH;
		// The adapter is refreshed through the handler made in onCreate, so notifyDataSetChanged
		// runs on that thread and not on the timer or download thread. The 200 ms delay lets
		// several finished icons share one redraw.
		handler.sendMessageDelayed(message, 200);
	}
	
	private void cancelPendingThumbDownloads()
	{
		try
		{
			DownloadInternetDataThread downloadInternetDataThread;
			//ueber eine Kopie der Keys iterieren, da waehrenddessen entfernt wird
			for (String key : new ArrayList<String>(ConnectionArray.keySet()))
			{
				downloadInternetDataThread = ConnectionArray.get(key);
				if (downloadInternetDataThread != null)
				{
					//wir brechen nur die bilder downloads ab nicht z.B. das daten update
					if (key.contains("GetThumbNail"))
					{
						//terminiere den download
						ConnectionArray.get(key).stoppThread();
						
						//entferne das Bild aus dem Daten Array, es kann spaeter wieder neu geladen werden
						String szIndex = key.replace("GetThumbNail", "");
						int iIndex = Constants.tryParseInt(szIndex);
						// Both flags are reset so the row counts as not loaded and can be fetched
						// again later.
						globalRef.AlleStichworte.get(iIndex).thumbGeladen = false;
						globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
						
						//entferne den Thread aus dem Array
						ConnectionArray.remove(key);
					}
				}
			}
		}
		catch (Exception e) {}
	}
		
	private void endActivity(Intent result)
	{
		//setze result werte
		setResult(Activity.RESULT_OK,result);
		
		//ende activity und cancel pending downloads
		endActivity();
	}
	
	private void endActivity(Bundle bundle)
	{
		//create Intent
		Intent result = new Intent();
		result.putExtras(bundle);

		//setze result und ende activity
		setResult(Activity.RESULT_OK,result);
		
		//ende activity und cancel pending downloads
		endActivity();
	}
	
	
	private void endActivity()
	{
		//stope Timer
		iconDownloader.cancel();
		
		//canceling pending downloads
		cancelPendingThumbDownloads();
				
		finish();
		// The slide-out-right transition mirrors the slide-in-right used when a detail screen is
		// opened.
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
			return (globalRef.AlleStichworte.size());
		}

		public Object getItem(int position)
		{
			return (globalRef.AlleStichworte.get(position));
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			//variabeln
			View rowView = convertView;
			ViewHolder holder;
			
			//tourenArrayIndex festlegen
			int tourenArrayIndex = position;
			
			//layout fuer diese Zeile aufbauen und evtl. casten
			if (rowView == null)
			{
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				// Creates a ViewHolder und speichere die Referenzen in den ViewHolder
				holder = new ViewHolder();
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);

				//speichere den Viewholder als TAG für diese zelle
				rowView.setTag(holder);
			}
			else
			{
				// lade die ViewHolder mit dem TAG
				holder = (ViewHolder) rowView.getTag();
			}
			
			//setze ein onclick listener auf die zelle
			rowView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//festlegen TourenIndex und rowIndex
					int tourenArrayIndex = position;
					//get Stichworte Object
					AlleStichworteRecord record = globalRef.AlleStichworte.get(tourenArrayIndex);
					
					//Tour ausgewählt
					if (record.IdOderKoordinate.length() == 6)
					{
						Intent intent = new Intent(self, TourBeschrieb.class);
						
						//parameter 
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Suchen_1);
						intentParams.putString("TrackId", record.IdOderKoordinate);	
						intentParams.putString("ArtNr", "2");
						intentParams.putBoolean("privateWwwTour", false);
						intentParams.putInt("DatabaseForIndex", 1);
						intentParams.putInt("AlleTourenArrayIndex", tourenArrayIndex);
						intent.putExtras(intentParams);
						startActivityForResult(intent,Constants.IntentTourBeschrieb);
						
						//übergang
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					
					//POI ausgewählt
					if (record.IdOderKoordinate.length() == 8)
					{
						//put object to CoreApplication Global AllePois
						AllePoisRecord poiGrob = new AllePoisRecord();
						poiGrob.PoiId = record.IdOderKoordinate;
						poiGrob.Titel = record.Titel;
						poiGrob.Kat =  record.Art;
						poiGrob.KatNr = 109;
						poiGrob.Oberkat = globalRef.getString(R.string.sz_Suchresultat_);
						poiGrob.OberkatNr = 20;
						if(record.thumbNail != null)
						{
							// A bitmap copy with isMutable false gives the POI record its own
							// immutable bitmap, separate from the row's bitmap.
							poiGrob.thumbNail = record.thumbNail.copy(record.thumbNail.getConfig(), false);
						}
						poiGrob.thumbGeladen = record.thumbGeladen;
						poiGrob.thumbVorhanden = record.thumbVorhanden;
						poiGrob.thumbAmLaden = false;
						// PoiBeschrieb receives only the PoiId, so the record is added to
						// globalRef.AllePois before the activity starts.
						globalRef.AllePois.add(poiGrob);
						
						//intent erstellen
						Intent intent = new Intent(self,PoiBeschrieb.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Suchen_1);
						intentParams.putString("PoiId", record.IdOderKoordinate);
						intent.putExtras(intentParams);

						//zu activity wechseln
						startActivityForResult(intent,Constants.IntentPoiBeschrieb);
						
						//übergang
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					///////////////////////////////
					// mapcanvas Poi wurde erstellt
					///////////////////////////////
					if (record.IdOderKoordinate.contains("/"))
					{
						PoiDetailRecord2 MapcanvasPoi = new PoiDetailRecord2();
						//split coordinate
						String[] Koordinate = TextUtils.split(record.IdOderKoordinate, "/");

						//erzeuge PoiId und ersetze / und . das nicht zu uns passt
						String Id = record.IdOderKoordinate.replace("/", "-").replace(".", "_");

						//set poi record
						MapcanvasPoi.PoiId = Id;
						MapcanvasPoi.Titel = record.Titel;
						MapcanvasPoi.Beschrieb = record.IdOderKoordinate + " " + record.Zusatz;
						if (record.thumbNail != null)
						{
							MapcanvasPoi.thumbNail = record.thumbNail.copy(record.thumbNail.getConfig(), false);
						}
						MapcanvasPoi.Kat = record.Art;
						MapcanvasPoi.KatNr = 109;
						MapcanvasPoi.Oberkat = globalRef.getString(R.string.sz_Suchresultat_);
						MapcanvasPoi.OberkatNr = 22;
						// Koordinate[0] becomes PosiX and Koordinate[1] becomes PosiY.
						// Float.parseFloat throws if a part is not a number.
						MapcanvasPoi.PosiX = Float.parseFloat(Koordinate[0]);
						MapcanvasPoi.PosiY = Float.parseFloat(Koordinate[1]);
						globalRef.PoisDetails.put(Id, MapcanvasPoi);


						//return bundle to karte
						Bundle bundle = new Bundle();
						bundle.putString("CallFunction", "gotoKarteAndStartPoi");
						bundle.putString("PoiId", Id);
						bundle.putBoolean("startpunktAufKartenmittelpunkt", true);
						// A coordinate entry opens no new screen. It returns CallFunction and
						// PoiId to the caller and closes this list.
						endActivity(bundle);
					}
					
					
				}
			});
			
			//fuelle Zelle mit Daten
			AlleStichworteRecord record = globalRef.AlleStichworte.get(tourenArrayIndex);
			
			if(record.newTitel == true)
			{
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(record.Art);
			}
			else
			{
				// The text is cleared as well, because a recycled row may still hold a group
				// header.
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			//image setzen
			holder.imageView.setImageBitmap(record.thumbNail);
			//titel setzen
			holder.textTitel.setText(record.Titel);
			//detail setzen
			holder.textDetail.setText(record.Zusatz);
			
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

		private void checkIconsToDownload()
		{
			//nachladen nur wenn sich etwas an den Icons geändert hat
			int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();
			// Icons load only when the first visible row is the same as on the previous tick and
			// getView has run since, so nothing downloads while the list is still scrolling.
			// oldFirstVisiblePosition is updated on every tick, so loading starts about one second
			// after scrolling stops.
			if(aktuellFirstVisiblePosition == oldFirstVisiblePosition && viewGeandert)
			{
				viewGeandert = false;
				
				//lade die sichtbaren Bilder nach
				int lastVisiblePosition = listView.getLastVisiblePosition();

				for (int x = aktuellFirstVisiblePosition; x <= lastVisiblePosition; x++)
				{
					int tourenArrayIndex = x;
					
					//Bild noch nicht pruefen
					if (tourenArrayIndex<globalRef.AlleStichworte.size()
							&& globalRef.AlleStichworte.get(tourenArrayIndex).thumbGeladen == false
							&& globalRef.AlleStichworte.get(tourenArrayIndex).thumbAmLaden == false)
					{
						startIconDownload(tourenArrayIndex);
					}
				}
			}
			oldFirstVisiblePosition = aktuellFirstVisiblePosition;
		}
		
		private void startIconDownload(int position)
		{
			//icon von Local Cache laden
			String szThumbFile = "";
			// IdOderKoordinate of length 6 is a tour and length 8 is a POI. For example, "123456"
			// maps to files/TourenFotos_Thumb_123456_1.png. Coordinate entries get the placeholder
			// file instead.
			if(globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 6 ||
					globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 8)
				szThumbFile = getFilesDir() + "/TourenFotos_Thumb_" + globalRef.AlleStichworte.get(position).IdOderKoordinate + "_1.png";
			
			//Bild konnte nicht gefunden werden => lade Platzhalterbild
			if(szThumbFile.length() == 0)
				szThumbFile = getFilesDir() + "/TourenFotos_Thumb_NichtDa_1.png";
			
			File FotoFile = new File(szThumbFile);
			Bitmap Image = null;
			if (FotoFile.exists())
			{
				Image = BitmapFactory.decodeFile(szThumbFile);
			}

			//Info zeigen & return wenn Bild vorhanden, sonst lade Bild von www
			if (Image != null)
			{
				globalRef.AlleStichworte.get(position).thumbNail = BitmapFactory.decodeFile(szThumbFile);
				globalRef.AlleStichworte.get(position).thumbGeladen = true;
				globalRef.AlleStichworte.get(position).thumbAmLaden = false;
				
				//actualisiere table
				refreshTable();

				return;
			}

			//wenn FotoFile vorhanden aber nicht decoded werden konnte, dann losche das FotoFile
			if (FotoFile.exists())
			{
				// A file that exists but will not decode is deleted, so the image is fetched from
				// the server again.
				FotoFile.delete();
			}

			//setze werte
			String szQuery;
						
			//lade Foto von www
			//setze URL
			szQuery = globalRef.Server;
			//tour
			if(globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 6)
				szQuery += "Fotos/ThumbNails/";
			//poi Foto
			if(globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 8)
				szQuery += "Fotos/PoiThumbs/";
			
			szQuery += globalRef.AlleStichworte.get(position).IdOderKoordinate;
			szQuery += "_1.png";

			//starte Internet Download
			globalRef.AlleStichworte.get(position).thumbAmLaden = true;
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetThumbNail" + position, szQuery);
			
			downloadInternetDataThread.timeoutTime = 60;
			downloadInternetDataThread.start();

			//fuege DownloadInternetData zur ConnectionArray hinzu
			ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
		}

		/**
		 * synchronized serialises the two download callbacks on this adapter.
		 */
		public synchronized void internetFinish(String key, InputStream returnStream)
		{
			//remove Download
			if (key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);

				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);

				// The index is checked against the current list size before it is used.
				if (iIndex < globalRef.AlleStichworte.size())
				{
					globalRef.AlleStichworte.get(iIndex).thumbNail = BitmapFactory.decodeStream(returnStream);
					globalRef.AlleStichworte.get(iIndex).thumbGeladen = true;
					globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
					
					//actualisiere table
					refreshTable();
					
					//Speichere File auf Handy
					try
					{
						// The file is saved under the same name startIconDownload looks for, so
						// the next attempt for this row loads it from local storage.
						try (FileOutputStream thumbFile = openFileOutput("TourenFotos_Thumb_"+ globalRef.AlleStichworte.get(iIndex).IdOderKoordinate+ "_1.png", 0))
						{
							globalRef.AlleStichworte.get(iIndex).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, thumbFile);
						}
					}
					catch(Exception e) {}
				}
			}
		}

		public synchronized void internetFail(String key)
		{
			if (key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);

				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);
				if (iIndex < globalRef.AlleStichworte.size())
				{
					// A failed download still sets thumbGeladen, so checkIconsToDownload does not
					// retry this row. thumbNail keeps its old value.
					globalRef.AlleStichworte.get(iIndex).thumbGeladen = true;
					globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
				}
			}
		}
	}

}
