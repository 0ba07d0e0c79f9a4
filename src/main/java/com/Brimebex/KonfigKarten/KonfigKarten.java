package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;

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

import java.util.TreeMap;

/**
 * Settings screen listing the map sources. Choosing a source row finishes with a result Bundle
 * ("CallFunction", "MapType") for the caller. The SAVE and DEL rows open sub-activities, whose
 * non-null result is passed straight through to the caller.
 */
public class KonfigKarten  extends ListActivity {

	private Handler handler;
	private TreeMap<Integer, ContentHolder> ListContent;
	Bundle intentGetParams;	
	private KonfigKarten self;
	GlobalRef globalRef;
	private SuchenMenuAdapter suchenMenuAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		try{
			self = this;

			globalRef = GPSTracks.getInstance().globalRef;

			// Parameter übernehmen
			intentGetParams = getIntent().getExtras();

			// Orientation setzen
			boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

			// Without KuId or a current map type there is nothing to list. The else branch is
			// skipped, so no list or handler is built.
			if (globalRef.KuId == null || globalRef.mapCanvas.mapView.KartenTyp==null){
				finish();
			}
			else{
			
				// When the orientation was just changed, nothing is built here. handler,
				// ListContent and suchenMenuAdapter then stay null, yet onRestart and
				// onActivityResult use them.
				if (!orientationGeandert){

					// ES WIRD EINE INTERNET-VERBINDUNG GEBRAUCHT!
					Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2,0.1f);

					// 	Tabelleninhalt erstellen
					ListContent = new TreeMap<Integer, ContentHolder>();

					// 	Layout erzeugen
					setContentView(R.layout.table_view);
					customizeTableView();

					// 	Tabelleninhalt füllen
					fillListContent();

					// 	Adapter setzen
					suchenMenuAdapter = new SuchenMenuAdapter(this);	
					setListAdapter( suchenMenuAdapter);

					// 	Nachrichtenverarbeitung einrichten
					establishMessageHandler();			
				}
			}
		}
		catch(Exception e){
			finish();
		}
	}

	@Override
	public void onRestart(){		
		super.onRestart();
		// Die Liste neu erstellen
		Message message = new Message();
		// arg1 7 makes the handler rebuild the rows. Posting it runs the rebuild on the main
		// thread after onRestart has returned.
		message.arg1 = 7;		
		handler.sendMessageDelayed(message, 1);
	}

	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled;
	        // The search key is consumed, so it has no effect on this screen.
	        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	            // Consume the search key
	            handled = true;
	        } else if (keyCode == KeyEvent.KEYCODE_BACK){
	        	// Back sets no result, so the caller receives RESULT_CANCELED unless a result was
	        	// set earlier.
	        	endActivity();
	        	handled = true;
	        }else {
	            // Let Android handle everything else
	            handled = super.onKeyDown(keyCode, event);
	        }
	        return handled;
	    }


	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A null Intent means the sub-activity ended without data. Every row's flag is cleared so
		// getView inflates fresh views instead of reusing recycled ones. Any non-null result is
		// forwarded unchanged to the caller.
		if (data==null)
		{
			int j;
			// Keys run 0..size-1 without gaps, as fillListContent assigns them, so get(i) finds an
			// entry for every i.
			j=ListContent.size();
			for (int i=0;i<j;i++){
				ListContent.get(i).viewHolderGeneriert=false;
			}			
			suchenMenuAdapter.notifyDataSetChanged();
		}
		else{
			endActivity(data);
		}
	}


	private void customizeTableView(){

		TextView TopBarTitel = (TextView) self.findViewById(R.id.TopBarTitel);
		TopBarTitel.setText(R.string.sz_Karten_);

		Button	backButton = (Button) self.findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The starting Intent must carry "BackButtonTitle" as a string resource id. Missing extras
		// end in the catch in onCreate, which finishes the activity.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}});
	}

	private void endActivity(Intent data){
		setResult(RESULT_OK, data);
		endActivity();
	}

	private void endActivity(Bundle bundle){
		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);	
		endActivity();
	}

	private void endActivity(){
		finish();
		// Called after finish() so the closing uses the slide-right animation instead of the
		// default.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);							
	}


	// *************************************************	
	private void establishMessageHandler() {		
		// Create the Handler. It will implement the callback method
		handler = new Handler() {
			// Callback method - handle the request from the thread that calls this method.
			@Override
			public void handleMessage(Message msg) {
				// Codes: 5 shows the no-connection alert, 6 closes the screen, 7 rebuilds the
				// list. Case 7 is last, so the missing break has no effect.
				switch (msg.arg1) {
				case 5: // Fehlermeldung
					// Registers code 6 on this handler before the alert is shown; case 6 ends the
					// activity.
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, self);
					break;
				case 6: 
					endActivity();
					break;			
				case 7: // Liste neu erzeugen
					fillListContent();
					suchenMenuAdapter.notifyDataSetChanged();	
				}				
			}	
		};
	}

	private void fillListContent(){

		// Rows are keyed 0, 1, 2 ... in insertion order. The adapter treats a list position as the
		// map key, so the keys must stay gap-free from 0. This gives 7 rows, or 9 with the DEL and
		// OVL rows when SdMapsDir is set.
		int i = 0;
		ListContent.clear();

		{
			// Only the row of the current map type shows the chosen scale
			// (AktuelleKarte.Massstab). The others show a fixed scale text. This row also opens
			// the group heading.
			if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST") ) {i = 0; ListContent.put(i, new ContentHolder("ST", true, R.string.sz_Karten_, R.drawable.menu_schweizer_wappen, R.string.sz_Topo_Schweiz_, globalRef.getString(R.string.sz_Gewaehlter_Mst_)+" "+
					globalRef.mapCanvas.mapView.AktuelleKarte.Massstab ));}
			else                                                  {i = 0; ListContent.put(i, new ContentHolder("ST", true, R.string.sz_Karten_, R.drawable.menu_schweizer_wappen, R.string.sz_Topo_Schweiz_, R.string.sz_Mst_125000___1200000_));}
		} // "ST"
		{
			if (globalRef.mapCanvas.mapView.KartenTyp.equals("DE") ) {i++; ListContent.put(i, new ContentHolder("DE", false, -1, R.drawable.menu_bkg, R.string.sz_Topo_Deutschland_, globalRef.getString(R.string.sz_Gewaehlter_Mst_)+" "+
					globalRef.mapCanvas.mapView.AktuelleKarte.Massstab ));}
			else                                                  {i++; ListContent.put(i, new ContentHolder("DE", false, -1, R.drawable.menu_bkg, R.string.sz_Topo_Deutschland_, R.string.sz_Mst_125000___12000000_));}
		} // "DE"

		{
			if (globalRef.mapCanvas.mapView.KartenTyp.equals("AT") ) {i++; ListContent.put(i, new ContentHolder("AT", false, -1, R.drawable.menu_kompass_logo, R.string.sz_Topo_Oesterreich_, globalRef.getString(R.string.sz_Gewaehlter_Mst_)+" "+
					globalRef.mapCanvas.mapView.AktuelleKarte.Massstab ));}
			else                                                  {i++; ListContent.put(i, new ContentHolder("AT", false, -1, R.drawable.menu_kompass_logo, R.string.sz_Topo_Oesterreich_, R.string.sz_Kompass_Karte_Mst_150000_));}
		} // "AT"

		{
			if (globalRef.mapCanvas.mapView.KartenTyp.equals("AC") ) {i++; ListContent.put(i, new ContentHolder("AC", false, -1, R.drawable.menu_otm, R.string.sz_Topokarte_Welt_, globalRef.getString(R.string.sz_Gewaehlter_Mst_)+" "+
					globalRef.mapCanvas.mapView.AktuelleKarte.Massstab ));}
			else                                                  {i++; ListContent.put(i, new ContentHolder("AC", false, -1, R.drawable.menu_otm, R.string.sz_Topokarte_Welt_, R.string.sz_Opencyclingmaps_));}
		} // "AC"
		{i++; ListContent.put(i, new ContentHolder("HKF", false, -1, R.drawable.menu_hkf, R.string.maps_Hkf_Karten, R.string.maps_Hkf_Detail));}
		{i++; ListContent.put(i, new ContentHolder("KPA", false, -1, R.drawable.menu_karten_partner, R.string.sz_Kartenprodukte_Partnerverlage, R.string.maps_Partnerkarten_Detail));}

		
		{    i++;
		// SAVE starts a second group, so gruppeAnzeigen is true and a heading is given.
		ListContent.put(i, new ContentHolder("SAVE", true, R.string.sz_Karten_im_iPhone_, R.drawable.menu2_speichern_karte, R.string.sz_Karten_speichern_, R.string.sz_Karten_im_iPhone_speichern_ ));
		} // "SAVE"

		
		
		if (globalRef.SdMapsDir!=null)
		{    i++;
		ListContent.put(i, new ContentHolder("DEL", false, -1, R.drawable.menu2_anzeigen_loeschen, R.string.sz_Karten_anzeigen_und_loeschen_, R.string.sz_Gespeicherte_Karten_loeschen_ ));
		i++; ListContent.put(i, new ContentHolder("OVL", false, -1, R.drawable.menu2_hikeapp_karte, R.string.sz_Zusatzebenen, R.string.maps_Overlays_loeschen));
		} 

	}



	/**
	 * Data of one list row. A resource id of -1 stands for "none": empty text, or the transparent
	 * trans90x60 bitmap for the image. Every construction decodes its bitmap anew, so each
	 * fillListContent call decodes all row images again.
	 */
	public class ContentHolder{
		public String keyText;         // Textkey für den Call   
		public boolean gruppeAnzeigen; // Soll der Gruppentext angezeigt werden?
		public String gruppenText;     // Der Text, der evtl. die Gruppe anzeigen soll
		public String textTitel;       // Der Titeltext                                                      
		public String textDetail;      // Der Detailtext                                               
		public Bitmap bild;            // Das Bild    
		public boolean viewHolderGeneriert = false; // Wurde der Holder schon generiert?

		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, 
				int Bild, int TextTitel, int TextDetail){
			// Bei den Resourcen werden Ids übergeben statt Strings!
			Resources myResources = GPSTracks.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			// getString is the enclosing activity's method, since this is a non-static inner
			// class.
			if (GruppenText==-1)  {gruppenText=""; } else {gruppenText=getString(GruppenText);}
			if (Bild==-1)         {bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);}  // transparentes Bild als Ersatz
			else                  {bild = BitmapFactory.decodeResource(myResources, Bild);}	
			if (TextTitel==-1)    {textTitel=""; } else {textTitel=getString(TextTitel);}
			if (TextDetail==-1)   {textDetail=""; }  else{textDetail=getString(TextDetail);}
		};		
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, 
				int Bild, int TextTitel,String TextDetail){
			Resources myResources = GPSTracks.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText==-1)  {gruppenText=""; } else {gruppenText=getString(GruppenText);}
			if (Bild==-1)         {bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);}  // transparentes Bild als Ersatz
			else                  {bild = BitmapFactory.decodeResource(myResources, Bild);}	
			if (TextTitel==-1)    {textTitel=""; } else {textTitel=getString(TextTitel);}
			// Detail text is taken as given, e.g. the selected-scale string built in
			// fillListContent.
			textDetail=TextDetail;
		};
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, 
				int Bild, String TextTitel,String TextDetail){
			// Bei den Resourcen werden Ids übergeben statt Strings!
			Resources myResources = GPSTracks.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText=GruppenText;
			if (Bild==-1)		{	bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);}  // transparentes Bild als Ersatz
			else 	            {   bild = BitmapFactory.decodeResource(myResources, Bild);}	
			textTitel=TextTitel; 
			textDetail=TextDetail; 
		};
		
		/**
		 * Uses the given Bitmap directly; no resources are read.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, 
				Bitmap Bild, String TextTitel,String TextDetail){
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText=GruppenText;
			bild=Bild;
			textTitel=TextTitel; 
			textDetail=TextDetail; 
		};
	} 

	/**
	 * Der TableViewAdapter stellt die Zeilen der Tabelle zusammen
	 *
	 */
	public class SuchenMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled convertView is reused only when this row's viewHolderGeneriert flag is
			// set. The flag belongs to the data row, not to the view, so clearing it forces a
			// fresh inflate for that position.
			ViewHolder holder;
			/*
			 *  Der übergebene convertView-view ist "null" oder dient nur als Muster!:
			 *  Ohne convertView und mit lediglich parent wird jedesmal ein mInflater.inflate()-View-Objekt erzeugt. 
			 *  Wird aber nun ein convertView-view bereitgestellt, baut es direkt auf dem vorhandenen View
			 *  auf, schneller und mit geringerem Ressourcenverbrauch.			  
			 */

			View zeile;

			// Nur wenn der Content-Holder bereits mit Inhalt gefüllt, ist die convertlist zu nutzen
			if ((convertView == null) || (!ListContent.get(position).viewHolderGeneriert)){					

				zeile = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				// ein neuer Content-Holder wird angelegt
				holder = new ViewHolder();
				holder.gruppenText = (TextView) zeile.findViewById(R.id.GruppenText);
				holder.imageView =(ImageView) zeile.findViewById(R.id.ImageView);
				holder.textTitel= (TextView) zeile.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) zeile.findViewById(R.id.TextDetail);

				// From now on a recycled view may be reused for this position.
				ListContent.get(position).viewHolderGeneriert=true;
				// Den View mit dem Holder verknüpfen.
				zeile.setTag(holder);
			} else {
				zeile=convertView;
				// Wenn der viewHolder schon gernerier wurde, im Tag hochladen
				holder = (ViewHolder) zeile.getTag();
			}


			{ // Listener für die Spalten
				// A recycled view keeps the click listener of the row it showed before. Every key
				// that fillListContent produces must match one of these branches, or a row would
				// act like another one.
				if (ListContent.get(position).keyText.equals("ST")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();									
							// The caller reads "CallFunction" and "MapType" from the returned
							// extras.
							bundle.putString("CallFunction","gotoKarteAndSetNewMapType");
							bundle.putString("MapType","ST");
							endActivity(bundle);
						}});
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("HKF")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {		

							Intent intent = new Intent(self, KonfigKartenHkf.class); // aufzurufende Klasse übergeben
							Bundle intentParams = new Bundle();
							intentParams.putInt("BackButtonTitle",R.string.sz_Karten_);				
							intent.putExtras(intentParams);								
							// onActivityResult does not check the request codes.
							// It only tests whether the returned Intent is null.
							startActivityForResult(intent, Constants.IntentKonfigKartenHkf);	
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}});											
				}}


			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("KPA")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {		

							Intent intent = new Intent(self, KonfigKartenKpa.class); // aufzurufende Klasse übergeben
							Bundle intentParams = new Bundle();
							intentParams.putInt("BackButtonTitle",R.string.sz_Karten_);				
							intent.putExtras(intentParams);								
							startActivityForResult(intent, Constants.IntentKonfigKartenKpa);	
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}});											
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("DE")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();									
							bundle.putString("CallFunction","gotoKarteAndSetNewMapType");
							bundle.putString("MapType","DE");		
							endActivity(bundle);
						}});
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("AT")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();									
							bundle.putString("CallFunction","gotoKarteAndSetNewMapType");
							bundle.putString("MapType","AT");		
							endActivity(bundle);
						}});
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("AC")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();									
							bundle.putString("CallFunction","gotoKarteAndSetNewMapType");
							bundle.putString("MapType","AC");		
							endActivity(bundle);
						}});
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("HF")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();									
							bundle.putString("CallFunction","gotoKarteAndSetNewMapType");
							bundle.putString("MapType","HF");	
							endActivity(bundle);							
						}});
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("SAVE")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {									

							Intent intent = new Intent(self, KartenSpeichern.class); // aufzurufende Klasse übergeben
							Bundle intentParams = new Bundle();
							intentParams.putInt("BackButtonTitle",R.string.sz_Karten_);				
							intent.putExtras(intentParams);								
							startActivityForResult(intent, Constants.IntentKartenSpeichern);	
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}});											
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("DEL")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {									

							Intent intent = new Intent(self, KartenLoeschen.class); // aufzurufende Klasse übergeben
							Bundle intentParams = new Bundle();
							intentParams.putInt("BackButtonTitle",R.string.sz_Karten_);				
							intent.putExtras(intentParams);								
							startActivityForResult(intent, Constants.IntentKartenLoeschen);	
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}});											
				}}

			{ // Listener für die Spalten
				if (ListContent.get(position).keyText.equals("OVL")) {
					zeile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(self, OverlayLoeschen.class); // aufzurufende Klasse übergeben
							intent.putExtra("BackButtonTitle",R.string.sz_Karten_);
							startActivityForResult(intent, Constants.IntentOverlayLoeschen);
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}});
				}}



			// Werden jeweils 2 Views übereinader gesetzt?
			if (ListContent.get(position).gruppeAnzeigen){ 
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText); 
			}
			else                                              {
				// The text is cleared as well, since the view may be recycled from
				// a row that had a heading.
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			} //GONE

		{ // Das Bild übertragen
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
		}

		{ // Den TextTitel übertragen
			holder.textTitel.setText(ListContent.get(position).textTitel);
		}

		{ // Den TextDetail übertragen
			holder.textDetail.setText(ListContent.get(position).textDetail);
		}


		return zeile;
		}

		


		/**
		 * Id, position and map key are the same number.
		 */
		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		class ViewHolder {
			TextView gruppenText;
			ImageView imageView; //statt Bitmap brauchst du anscheinend ImageView
			TextView textTitel;
			TextView textDetail;                                           		
			
		}



	} // Table View
	
	



}
