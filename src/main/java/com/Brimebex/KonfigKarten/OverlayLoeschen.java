/*
 * Lists three fixed overlay tile databases and deletes the ones the user ticks. onCreate leaves if
 * no map is loaded, builds the top bar and a Handler on the UI thread, then starts a worker thread
 * running fillListContent. That method fills ListContent with one ContentHolder per layer under
 * keys 0 to 2 and posts MESSAGE_FUNCTION_END, which only then attaches the SuchenMenuAdapter.
 * Checkbox clicks update the holders and AnzahlLoeschKartenGesamt, which shows or hides the delete
 * button. A confirmed delete runs through the handler as MESSAGE_ACTION_DELETE_MAPS,
 * loescheKarten, MESSAGE_DELETEMAPS_GO, loescheKartenGo and MESSAGE_DELETEMAPS_IO, and the final
 * OK alert is tied to code 6, which closes the screen.
 */
package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.KachelDb;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.Map;
import java.util.TreeMap;

public class OverlayLoeschen extends ListActivity 
{
//@formatter:off
	private SuchenMenuAdapter	suchenMenuAdapter; 

	/**
	 * Keys are row positions 0, 1, 2 in insertion order, so the adapter and refreshViewData look
	 * rows up by position with get(position).
	 */
	private TreeMap<Integer, ContentHolder> ListContent;	// Inhalt fuer die Tabellenzellen (ContentHolder)		 
	/**
	 * Kept so the anonymous handler and listeners can pass the activity as a Context.
	 */
	private OverlayLoeschen self;
	private Handler handler;	
	private BitteWarten bitteWarten;
	int loeschKandidat=-1;
	/**
	 * Raised and lowered by the checkbox listener in getView and reset to 0 by refreshViewData;
	 * the delete button is visible only while it is above 0.
	 */
	int AnzahlLoeschKartenGesamt=0;	// Anzahl an Zusatzebenen, die geloescht werden muessen -> mit Haekchen versehen
//@formatter:on

	GlobalRef	globalRef;
	/**
	 * Must carry an int "BackButtonTitle", because customizeTableView uses it as the back button's
	 * string resource.
	 */
	Bundle		intentGetParams;
	
	/* ************************************************************************************************************
	 * Activity Events
	 * ************************************************************************************************************ */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Set before the worker thread starts, because the handler's MESSAGE_FUNCTION_END case
		// builds the adapter with it.
		self = this;
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = this.getIntent().getExtras();
					
		// When this reports an orientation change, the rest of setup is skipped, so no table,
		// handler or worker thread is created for this instance.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);

		// Without a loaded map the screen closes at once and none of the later fields are
		// initialised.
		if(globalRef.KuId==null){ // Wenn  Noch keine Karte geladen wurde
			finish();
			return;
		}
		
		if (orientationGeandert == true)
			return;

		ListContent = new TreeMap<Integer, ContentHolder>();			
		setContentView(R.layout.table_view);
		customizeTableView();
		// The handler must exist before the worker thread starts, since fillListContent ends by
		// posting to it; created here, it runs its messages on the UI thread.
		establishMessageHandler();
		
		
		bitteWarten = new BitteWarten(this,R.string.sz_Informationen_werden_ermittelt_,R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi,-1);
		
		// The database queries and bitmap work run off the UI thread; only the final message
		// returns to it.
		Runnable RunActionSuchen = new Runnable(){public void run() {
			fillListContent();			
		}};
		
		// Informationen ermitteln und Alter der Kacheln
		new Thread(RunActionSuchen).start();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean res = true;
		
		switch (keyCode)
		{
		// The search key is consumed and does nothing.
		case KeyEvent.KEYCODE_SEARCH:
			break;

		// Back goes through endActivity so it gets the same slide-out animation as the top bar's
		// back button.
		case KeyEvent.KEYCODE_BACK: 	
			endActivity();
			break;

		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		
		return res;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result from a started activity is handed up unchanged; a null result is ignored and
		// this screen stays open.
		if (data != null)
		{			
			endActivity(data);
		}
	}

	/**
	 * Undoes all ticks, for example after the user answers No. Looping i from 0 to size-1 relies
	 * on fillListContent having used the keys 0, 1, 2 with no gaps.
	 */
	void refreshViewData()
	{
		// View Daten aufraeumen...
		
		int arraySize=ListContent.size();
		for(int i=0;i<arraySize;i++)
		{
			ContentHolder tmp;			
			tmp=ListContent.get(i);
			// Clearing the flag makes getView inflate a fresh row instead of reusing a recycled
			// view, so the cleared checkbox state is actually drawn.
			tmp.viewHolderGeneriert=false; // muss in allen Eintraegen auf false gesetzt werden
			tmp.checkBox1=false;
		}
		// Mit den Haekchen gehen auch der Zaehler und der Loeschen-Button
		AnzahlLoeschKartenGesamt=0;
		findViewById(R.id.TopBarForwardButton).setVisibility(View.INVISIBLE);
		suchenMenuAdapter.notifyDataSetChanged();
	}
	
	
	private void establishMessageHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(Message nachricht)
			{
				// Dispatch is on arg1; arg2 is read only for the delete question.
				switch (nachricht.arg1)
				{
					case 6: 	// zurueck
						endActivity();
						break;

					// Stops any running goto on the map canvas and returns
					// "CallFunction"="gotoKarte" to the caller in the result extras.
					case 11: 	// zur Karte wechseln
						Bundle bundle;
						globalRef.mapCanvas.stopGoto(true);									
						bundle = new Bundle();
						bundle.putString("CallFunction", "gotoKarte"); 
						endActivity(bundle);
						break;											
					
					// The adapter is created only here, after the worker thread has filled
					// ListContent, so getView never runs on an empty or half-filled map.
					case Constants.MESSAGE_FUNCTION_END: // MessageHandler, der die FillListContent beendet
						suchenMenuAdapter = new SuchenMenuAdapter(self);
						setListAdapter(suchenMenuAdapter);
						bitteWarten.stoppMeldung();						
						break;

					case Constants.MESSAGE_ACTION_DELETE_MAPS: // Kartendaten Loeschen abfragen
					{						
						// arg2 == 1 is taken as Yes and starts deletion; any other value clears
						// all ticks.
						if (nachricht.arg2 == 1)
						{
							loescheKarten();	
						}
						else
						{
							refreshViewData();
						}
					}
					break;
												
					case Constants.MESSAGE_DELETEMAPS_IO: // Kartendaten Loeschen zurueck
					{						
						// Deletion has finished; the OK alert is tied to code 6, so closing it
						// ends the activity.
						bitteWarten.stoppMeldung();
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Information_, R.string.sz_Die_Zusatzebenen_sind_geloescht_,self);											
					}
					break;

					case Constants.MESSAGE_DELETEMAPS_GO: // gewaehlte Daten loeschen
					{
						loescheKartenGo();
					}
					break;
											
				} // switch
			} // handleMessage
		}; // Handler
	}


	/**
	 * Sets up the top bar: the title, a visible back button, and a delete button that starts
	 * hidden until a checkbox is ticked.
	 */
	private void customizeTableView()
	{
		// Titel
		((TextView) findViewById(R.id.TopBarTitel)).setText(R.string.sz_Loeschen_);

		/* Left Button "Zurueck" */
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

		/* Right Button "Loeschen" */
		Button synchButton = (Button) findViewById(R.id.TopBarForwardButton);
		synchButton.setVisibility(View.INVISIBLE);
		synchButton.setText(R.string.sz_Loeschen);

		synchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int anzahlLoeschKarten = 0;
				String frage;
				
				// Ties the upcoming Yes/No answer to MESSAGE_ACTION_DELETE_MAPS, which the handler
				// resolves through arg2.
				Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_DELETE_MAPS);
				
				frage = globalRef.getString(R.string.sz_Moechten_Sie_wirklich_alle_gewahlten_Zusatzebenen_loschen);
				frage += "\n";
				
				// AnzahlLoeschKarten errechnen
				for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet())
				{
					ContentHolder tmp=entry.getValue();
					if(tmp.checkBox1==true) 
					{
						anzahlLoeschKarten++;	
						frage += "- " + tmp.textTitel + "\n";
					}
				}
				
				// Guards the case where the button is visible but no holder is ticked; the user
				// only gets a hint and no delete question.
				if(anzahlLoeschKarten==0){
					Alerts.Ok(R.string.sz_Meldung_, 
							R.string.sz_Keine_Karten_gewahlt_Setzen_Sie_ein_Hakchen,
							self);
					return;
				}
				
				Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_,
								frage,
								R.string.sz_Ja_,
								R.string.sz_Nein_,
								self);		
				
		    }
		});

	}

	/**
	 * Passes a child activity's result straight through as this activity's result before closing.
	 */
	private void endActivity(Intent result)
	{
		setResult(RESULT_OK, result);
		endActivity();
	}

	/**
	 * Wraps the extras in a new Intent so the caller receives them with RESULT_OK.
	 */
	private void endActivity(Bundle bundle)
	{
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
		endActivity();
	}

	private void endActivity()
	{
		finish();
		// Must follow finish() to replace the default closing animation with a slide to the right.
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	/**
	 * Runs on the worker thread. Each of the three blocks follows the same pattern: open the
	 * layer's KachelDb, read its tile count, outdated count and file size, format a detail line,
	 * compose a preview bitmap and add the row.
	 */
	private void fillListContent()
	{					
		long TableZeilenNummer=0; // Schluessel der Tabellenzeile
		
		Resources myResources = GPSTracks.getInstance().getResources();
		Bitmap HikeAppKarte=null,HikeAppZahlen=null;
		Bitmap VeloAppKarte=null,VeloAppZahlen=null;
		Bitmap steepKarte=null,steepZahlen=null;
		Canvas hikeAppCanvas, velo_App_Canvas,steep_Canvas;
		String szDetail;
		
		Paint overPainter = new Paint();
		
		// -----------------------------------------------------------------------------		
		// --------HikeApp_CH-----------------------------------------------------------
		// -----------------------------------------------------------------------------
		
		KachelDb HikeApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "HikeApp_CH",1);
		long allKacheln=HikeApp_CH_Db.GetAnzahlKacheln();
		// The argument to extractOverlayLastUpdate is the layer's index (0 here, 1 and 2 below),
		// which must match the row's layer.
		long allKacheln_Veraltet = HikeApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(0));
		// Percentage of outdated tiles out of all tiles; the division is left to tryGetProzent,
		// which also gets called when a layer has no tiles.
		long aktuelleKacheln_Prozente= Constants.tryGetProzent(allKacheln_Veraltet, allKacheln); 
		long sizeMBytes = HikeApp_CH_Db.GetDbFileSizeBytes();

		// Bytes are shown as megabytes, for example 5,242,880 / 1024 / 1024 = 5.0 MB.
		szDetail=String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet),
								allKacheln,
								(double)sizeMBytes/1024.0/1024.0,
								aktuelleKacheln_Prozente);

		overPainter.setAlpha(255);
		// copy(..., true) yields a mutable bitmap, which Canvas needs to draw on; the decoded
		// resource alone could not be drawn into.
		HikeAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_karte).copy(Bitmap.Config.ARGB_8888, true);
		HikeAppZahlen= BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);

		
		hikeAppCanvas = new Canvas(HikeAppKarte);
		// Scales the overlay image over the whole base image, so both resources need not share one
		// size.
		hikeAppCanvas.drawBitmap(HikeAppZahlen, null, new RectF(0, 0, HikeAppKarte.getWidth(), HikeAppKarte.getHeight()), overPainter);	

		// Post-increment gives this row key 0 and the next rows 1 and 2; only this first row shows
		// the group header.
		ListContent.put((int)TableZeilenNummer++, 	new ContentHolder(	"HikeApp_CH",
																		true,
																		R.string.sz_Zusatzebenen,
																		HikeAppKarte,
																		R.string.sz_Wanderwege_Schweiz,
																		szDetail));
		
		// -----------------------------------------------------------------------------		
		// --------VeloApp_CH-----------------------------------------------------------
		// -----------------------------------------------------------------------------
		
			
		KachelDb VeloApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "VeloApp_CH",1);
		allKacheln=VeloApp_CH_Db.GetAnzahlKacheln();
		allKacheln_Veraltet = VeloApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(1));
		aktuelleKacheln_Prozente= Constants.tryGetProzent(allKacheln_Veraltet, allKacheln);
		sizeMBytes = VeloApp_CH_Db.GetDbFileSizeBytes();
		
		szDetail=String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet),
				allKacheln,
				(double)sizeMBytes/1024.0/1024.0,
				aktuelleKacheln_Prozente);

		overPainter.setAlpha(255);
		VeloAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_karte).copy(Bitmap.Config.ARGB_8888, true);
		VeloAppZahlen= BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);

		
		velo_App_Canvas = new Canvas(VeloAppKarte);
		velo_App_Canvas.drawBitmap(VeloAppZahlen, null, new RectF(0, 0, VeloAppKarte.getWidth(), VeloAppKarte.getHeight()), overPainter);	

		
		ListContent.put((int)TableZeilenNummer++, 	new ContentHolder(	"VeloApp_CH",
																		false,
																		R.string.sz_Zusatzebenen,
																		VeloAppKarte,
																		R.string.sz_Radwege_Schweiz,
																		szDetail));
		
		// -----------------------------------------------------------------------------		
		// ---------------------Steep_CH ------------------------------------------------
		// -----------------------------------------------------------------------------

		KachelDb Steep_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "Steep_CH",1);
		allKacheln=Steep_CH_Db.GetAnzahlKacheln();
		allKacheln_Veraltet = Steep_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(2));
		aktuelleKacheln_Prozente= Constants.tryGetProzent(allKacheln_Veraltet, allKacheln);
		sizeMBytes = Steep_CH_Db.GetDbFileSizeBytes();

		szDetail=String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet),
				allKacheln,
				(double)sizeMBytes/1024.0/1024.0,
				aktuelleKacheln_Prozente);
		
		// The slope overlay is drawn at half opacity (128 of 255), unlike the first two, which are
		// drawn fully opaque.
		overPainter.setAlpha(128);
		steepKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_karte).copy(Bitmap.Config.ARGB_8888, true);
		steepZahlen= BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_zahlen).copy(Bitmap.Config.ARGB_8888, true);

		
		steep_Canvas = new Canvas(steepKarte);
		steep_Canvas.drawBitmap(steepZahlen, null, new RectF(0, 0, steepKarte.getWidth(), steepKarte.getHeight()), overPainter);	

		ListContent.put((int)TableZeilenNummer++, 	new ContentHolder(	"Steep_CH",
																		false,
																		R.string.sz_Zusatzebenen,
																		steepKarte,
																		R.string.sz_Hangneigung_Schweiz,
																		szDetail));

				
		// Suchkriterien Ermittelt. ListContent wurde erstellt
		
		Message nachricht;			
		nachricht = new Message();
		nachricht.arg1 = Constants.MESSAGE_FUNCTION_END;
		// Hands control back to the UI thread, where the adapter is built and the wait notice is
		// closed.
		handler.sendMessageDelayed(nachricht, 100);
	}
	
	
    /**
     * Called after a Yes; shows a new wait notice and defers the actual deletion by 100 ms through
     * the handler.
     */
    void loescheKarten(){ 

		String meldung="";
		meldung = globalRef.getString(R.string.sz_Daten_werden_im_iPhone_geloescht_);
		meldung += "\n\n";
		meldung +=	globalRef.getString(R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi);

		bitteWarten= new BitteWarten(self,R.string.sz_Bitte_warten_,R.string.sz_Daten_werden_im_iPhone_geloescht_,-1);
		bitteWarten.zeigeMeldungMitAlpha1("", meldung);
		
		Message nachricht; 				
		nachricht = new Message();
		nachricht.arg1 = Constants.MESSAGE_DELETEMAPS_GO;		
		// Deletion runs inside handleMessage on the UI thread, so posting it lets the notice be
		// shown before that work holds the thread.
		handler.sendMessageDelayed(nachricht, 100);
    }	

    /**
     * Opens each ticked row's database by its keyText, the same name used in fillListContent, and
     * calls DeleteTabelle on it; unticked layers are untouched.
     */
    void loescheKartenGo(){
    	
		Message nachricht;
		KachelDb kachelDb;

		for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet())
		{
			ContentHolder tmp=entry.getValue();
			if(tmp.checkBox1==true) 
			{
				kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), tmp.keyText,1);
				kachelDb.DeleteTabelle();
			}
		}
		
		
		// eigenen Code Beenden
		nachricht = new Message();
		nachricht.arg1 = Constants.MESSAGE_DELETEMAPS_IO;
		// Posted only after every ticked layer has been processed, so the completion alert follows
		// all deletions.
		handler.sendMessageDelayed(nachricht, 1);
    	

    }
        
////****************************************************************************************//X
////************************************************************************************//X
////**************ContentHolder 																		 **************************//X		
////******************************************************************************************//X
////*****************************************************************************************//X    
    class ContentHolder 
    { 
        /**
         * Set when getView has inflated a view for this row; getView reuses a convertView only
         * while this is true.
         */
        public boolean viewHolderGeneriert=false; // V falls das view Item schon einmal generiert wurde. 
        public boolean checkBox1=false; 
        /**
         * keyText is the database name passed to KachelDb; gruppenText is the section header shown
         * only when gruppeAnzeigen is true.
         */
        public String  keyText,gruppenText;  
        public Bitmap  bild;  
        public String  textTitel;
        public String  textDetail;  
         
        public boolean gruppeAnzeigen;  
         
        /**
         * GruppenText and TextTitel are string resource ids; -1 gives an empty string and any
         * other value is resolved through the activity's getString.
         */
        public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, Bitmap Bild, int TextTitel, String TextDetail) 
        { 
        	keyText=KeyText;
        	gruppeAnzeigen=GruppeAnzeigen; 
        	if (GruppenText==-1) this.gruppenText = ""; else this.gruppenText = getString(GruppenText);  
        	bild=Bild;  
        	if (TextTitel==-1) this.textTitel = ""; else this.textTitel = getString(TextTitel);  
        	this.textDetail = TextDetail;  
        } 
    };  
////
    ////****************************************************************************************//X
    ////****************************************************************************************//X
    //****************SuchenMenuAdapter
    ////****************************************************************************************//X
    ////****************************************************************************************//X
    	public class SuchenMenuAdapter extends BaseAdapter {
    	
    		private LayoutInflater	mInflater;
    
    		public SuchenMenuAdapter(Context c)
    		{
    			mInflater = LayoutInflater.from(c);
    		}
    
    		public int getCount()
    		{
    			return ListContent.size();
    		}
    
    		public Object getItem(int position)
    		{
    			// Position is used as the map key, which works because rows were stored under keys
    			// 0 to size-1.
    			return ListContent.get(position);
    		}
    
    		public long getItemId(int position)
    		{
    			// Every row reports the same id 0.
    			return 0;
    		}
    
    		public View getView(int position, View convertView, ViewGroup parent)
    		{
    			View v = convertView;
    			ViewHolder holder;
    
    			// A recycled view is reused only if its row is flagged as generated; otherwise a
    			// fresh row layout is inflated and its child views are cached in a new ViewHolder.
    			if (v != null && ListContent.get(position).viewHolderGeneriert) // V Falls das view Item schon generiert wurde 
    				holder = (ViewHolder) v.getTag();
    			else
    			{
    				// Erstellte View als Topf mit den Gewaelten Kontrollen erzeugen
    				v = mInflater.inflate(R.layout.cell_image_title_subtitle_check,null);
    
    				holder = new ViewHolder();
    				holder.gruppenText 	= (TextView) v.findViewById(R.id.GruppenText);
    				holder.imageView 	= (ImageView) v.findViewById(R.id.ImageView);
    				holder.textTitel 	= (TextView) v.findViewById(R.id.TextTitel);
    				holder.textDetail 	= (TextView) v.findViewById(R.id.TextDetail);
    				holder.checkBox1 	= (CheckBox) v.findViewById(R.id.CheckBox1);
    
    				ListContent.get(position).viewHolderGeneriert = true;
    				v.setTag(holder);
    			}
    
    			// Kontrollen referenzieren
    			holder.checkBox1.setTag(Integer.valueOf(position));
    			holder.checkBox1.setChecked(ListContent.get(position).checkBox1);
    			
	    			// A new listener is attached on every bind, replacing the previous one, so it
	    			// always reads the current tag.
	    			holder.checkBox1.setOnClickListener(new View.OnClickListener()
	    			{
	    				public void onClick(View v)
	    				{
	    					CheckBox cb 	= (CheckBox) v;
	    					Integer posi 	= (Integer) cb.getTag();
	    					
	    					if (cb.isChecked()) {   						
	    							
	    							ListContent.get(posi).checkBox1=true; 
	    							// Each tick raises the counter. Ticking two rows gives 2;
	    							// unticking one leaves 1, which keeps the delete button
	    							// visible.
	    							AnzahlLoeschKartenGesamt++;
	    							if(AnzahlLoeschKartenGesamt>0)
	    							{
	    								// Button Aktivieren
	    									Button synchButton = (Button)findViewById(R.id.TopBarForwardButton);
	    									synchButton.setVisibility(View.VISIBLE);
	    							}
	    					} else {
	    							ListContent.get(posi).checkBox1=false;
	    							AnzahlLoeschKartenGesamt--;
	    							// The button hides only once the count drops below 1, meaning
	    							// no row is ticked.
	    							if(AnzahlLoeschKartenGesamt<1)
	    							{
	    								// Button Deaktivieren
	    	    							Button synchButton = (Button)findViewById(R.id.TopBarForwardButton);
	    	    							synchButton.setVisibility(View.INVISIBLE);								
	    							}
	    					}
	    				}
	    			});

	    			if (ListContent.get(position).gruppeAnzeigen)
	    				{
	    					holder.gruppenText.setVisibility(View.VISIBLE);
	    					holder.gruppenText.setText(ListContent.get(position).gruppenText);
	    				}
	    				else
	    				{
	    					// GONE rather than INVISIBLE, so rows without a header take no space
	    					// for it.
	    					holder.gruppenText.setVisibility(View.GONE);
	    					holder.gruppenText.setText("");
	    				}
	    			
	    			holder.imageView.setImageBitmap(ListContent.get(position).bild);	    		
	    			holder.textTitel.setText(ListContent.get(position).textTitel);
	    			holder.textDetail.setText(ListContent.get(position).textDetail);
	
	    		return v;
    		}
    
    		/**
    		 * Caches the child views of one inflated row so they are looked up once per inflate.
    		 */
    		class ViewHolder
    		{
    			TextView gruppenText, textTitel, textDetail;
    			CheckBox checkBox1;
    			ImageView imageView;
    		}
    	}
}
