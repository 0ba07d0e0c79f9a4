/*
 * Shows the map products stored on the device as a list, with a fixed first row that opens a
 * screen for saving maps. RefreshContent scans each folder under the maps directory, reads its
 * id.txt and collects the usable entries into AlleKarten. fillListContent then turns those records
 * into ContentHolder rows in ListContent, and SuchenMenuAdapter renders those rows and attaches
 * their click handlers. A tap on a map row either returns a map type and position to the caller or
 * opens a sub-list for that map. Logos that are not yet cached are downloaded in the background,
 * and internetFinish stores them under the same file name that fillListContent looks for.
 */
package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleKartenLoeschenRecord;
import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class KonfigKartenKpa extends ListActivity implements DownloadInternetDataThreadInterface
{
// Class members
	/**
	 * Referenz auf diese Activity
	 */
	private KonfigKartenKpa self;

	/**
	 * Rows keyed by list position: key 0 is the fixed save row and keys 1..n are maps, so the map
	 * at key k is AlleKarten entry k-1 and the adapter can look rows up directly by position.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	private SuchenMenuAdapter suchenMenuAdapter;
	GlobalRef globalRef;
	Bundle intentGetParams;
	/**
	 * Filled only by RefreshContent, which must run before fillListContent or the list shows only
	 * the fixed row.
	 */
	private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
	
	class ContentHolder{
		public boolean viewHolderGeneriert = false;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		public String keyText;
		
		/**
		 * Any resource argument of -1 means "none": texts become empty and the image becomes the
		 * transparent placeholder bitmap, so every row always has non-null texts and an image.
		 */
		public ContentHolder (String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail){
			Resources myResources = GPSTracks.getInstance().getResources();
			this.keyText = KeyText;
			this.gruppeAnzeigen = GruppeAnzeigen;
			if(GruppenText == -1){
				this.gruppenText = "";
			}
			else{
				this.gruppenText = getString(GruppenText);
			}
			if(Bild == -1){
				this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			}
			else{
				this.bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if(TextTitel == -1){
				this.textTitel = "";
			}
			else{
				this.textTitel = getString(TextTitel);
			}
			if(TextDetail == -1){
				this.textDetail = "";
			}
			else{
				this.textDetail = getString(TextDetail);
			}
		}
		public ContentHolder (String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail){
			this.keyText = KeyText;
			this.gruppeAnzeigen = GruppeAnzeigen;
			this.gruppenText = GruppenText;
			this.bild = Bild;
			this.textTitel = TextTitel;
			this.textDetail = TextDetail;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = GPSTracks.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();
		
		// When this reports true, this call sets up no layout, list or adapter.
		final boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without a KuId the screen closes at once and builds nothing.
		if(globalRef.KuId != null)
		{
			if(orientationGeandert == false)
			{
				ListContent = new TreeMap <Integer, ContentHolder>();
		        setContentView(R.layout.table_view);
		        // Must come before fillListContent because it calls RefreshContent, which loads
		        // AlleKarten and the map count.
		        customizeTableView();
		        fillListContent();
		        suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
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
		// The search key is consumed and does nothing; the back key closes with the slide
		// animation; all other keys get the default handling.
		boolean RetVal = true;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH :
				break;
			case KeyEvent.KEYCODE_BACK :
				endActivity();
				break;
			default : RetVal = super.onKeyDown(keyCode, event);
		}
		return RetVal;
	}

	/**
	 * Number of valid maps found by the last RefreshContent; zero makes customizeTableView show an
	 * info alert.
	 */
	int anzahlKartenImPhone = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that returns data passes it straight on to this screen's caller with
		// RESULT_OK. Without data the maps are rescanned and the list rebuilt, since the child may
		// have added or changed maps.
		if(data != null)
		{
			endActivity(data);
		}
		else
		{
			RefreshContent();
	        fillListContent();
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}

	private void customizeTableView()
	{
        TextView TopBarTitel =(TextView)findViewById(R.id.TopBarTitel);
        TopBarTitel.setTextSize(16);
        TopBarTitel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
        TopBarTitel.setLayoutParams(lp);
        TopBarTitel.setText(R.string.sz_Kartenprodukte_Partnerverlage);

        Button BackButton = (Button)findViewById(R.id.TopBarBackButton);
        BackButton.setVisibility(View.VISIBLE);
        // Reads the back button label as a string resource id from the intent extras.
        BackButton.setText(intentGetParams.getInt("BackButtonTitle"));
        BackButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
            public void onClick(View v)
    		{
    			endActivity();
            }
    	});

        RefreshContent();
        if(anzahlKartenImPhone == 0){
        	Alerts.Ok(R.string.sz_Kartenprodukte_Partnerverlage_download, R.string.sz_An_dieser_Stelle_koennen_Sie_Karten_von_Partnerverlage, this);
        }
	}
	/**
	 * The three overloads all end in the plain close, which finishes and slides out to the right;
	 * the Intent and Bundle forms first set RESULT_OK with that data.
	 */
	private void endActivity(Intent result)
	{
		setResult(RESULT_OK, result);
		endActivity();
	}
	private void endActivity(Bundle bundle)
	{
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK,result);
		endActivity();
	}
	private void endActivity()
	{
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/*
	 * Interner ListAdapter
	 */
	public class SuchenMenuAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context)
		{
			// Für den dynamischen Zugriff auf XML-Layout Elemente
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return ListContent.size();
		}

		@Override
		public Object getItem(int position)
		{
			return ListContent.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; rows are identified by position only.
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View _theView = convertView;
			ViewHolder viewHolder;

			// A new cell is inflated when no view is recycled or when this row has never had its
			// own holder built; otherwise the holder stored in the view's tag is reused.
			if(_theView == null || ListContent.get(position).viewHolderGeneriert == false)
			{
				_theView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				// Anlegen eines ViewHolders
				viewHolder = new ViewHolder();
				viewHolder.gruppenText = (TextView) _theView.findViewById(R.id.GruppenText);
				viewHolder.imageView = (ImageView) _theView.findViewById(R.id.ImageView);
				viewHolder.textTitel = (TextView) _theView.findViewById(R.id.TextTitel);
				viewHolder.textDetail = (TextView) _theView.findViewById(R.id.TextDetail);
				ListContent.get(position).viewHolderGeneriert = true;
				_theView.setTag(viewHolder);
			}
			else
			{
				// Wiederverwendung des ViewHolders
				viewHolder = (ViewHolder) _theView.getTag();
			}

			// Row key "0" is the fixed save row and opens HkfKarteSpeichern with IsHkf false; the
			// result comes back through onActivityResult.
			if(ListContent.get(position).keyText.equals("0")){
				_theView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(self, HkfKarteSpeichern.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intentParams.putBoolean("IsHkf", false);
						intent.putExtras(intentParams);
						startActivityForResult(intent, Constants.IntentHkfKarteSpeichern);
						self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					}
				});
			}
			else
			{
				_theView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Map rows start at key 1, so key "3" gives index 2 in AlleKarten.
						int i = Constants.tryParseInt(ListContent.get(position).keyText) - 1;
						AlleKartenLoeschenRecord record = AlleKarten.get(i);
						// Layer 0 maps return to the caller with a call to show the map at the
						// stored position; maps with a layer open KonfigKartenSub instead.
						if(record.Layer == 0)
						{
							Bundle bundle = new Bundle();
							bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
							bundle.putString("MapType", record.Prefix);
							String [] koo = TextUtils.split(record.PathBisZoom, ";");

							// PathBisZoom holds "x;y" built by RefreshContent; if either part is
							// empty the tap does nothing.
							if(koo[0].length() > 0 && koo[1].length() > 0)
							{
								bundle.putDouble("X", Double.parseDouble(koo[0]));
								bundle.putDouble("Y", Double.parseDouble(koo[1]));
								endActivity(bundle);
							}
						}
						else
						{
							Intent intent = new Intent(self, KonfigKartenSub.class);
							Bundle intentParams = new Bundle();
							intentParams.putString("MapType", record.Prefix);
							intentParams.putString("TopBarTitel", record.Titel);
							// The sub-screen's back button shows this screen's current title text.
							intentParams.putString("BackButtonTitle",  ((TextView)findViewById(R.id.TopBarTitel)).getText().toString());
							intent.putExtras(intentParams);
							startActivityForResult(intent, Constants.IntentKonfigKartenSub);
							self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						}
					}
				});
			}
			// Recycled cells may still show an old group header, so the header is always either
			// set or hidden and cleared.
			if(ListContent.get(position).gruppeAnzeigen)
			{
				viewHolder.gruppenText.setVisibility(View.VISIBLE);
				viewHolder.gruppenText.setText(ListContent.get(position).gruppenText);
			}
			else
			{
				viewHolder.gruppenText.setVisibility(View.GONE);
				viewHolder.gruppenText.setText("");
			}
			viewHolder.imageView.setImageBitmap(ListContent.get(position).bild);
			viewHolder.textTitel.setText(ListContent.get(position).textTitel);
			viewHolder.textDetail.setText(ListContent.get(position).textDetail);

			return _theView;
		}

		// Struktur fuer viewHolder
		class ViewHolder
		{
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}

	}//Ende ListAdapter;

	private void fillListContent(){
		ListContent.clear();
		String szImageName;
		Resources myResources = GPSTracks.getInstance().getResources();
		// The fixed first row always carries the group header for the save section.
		ListContent.put(0, new ContentHolder("0", true, R.string.sz_Karten_im_iPhone_speichern_, R.drawable.menu_karten_partner, R.string.sz_Freischaltcode_, R.string.sz_eingeben_Karte_beziehen_));
		int i = 1;
		String Mst = "";
		String ablaufDatum = "";
		String kartenArtText = "";
		Bitmap logo;
		boolean gruppeAnzeigen = true;
		for(AlleKartenLoeschenRecord tmp : AlleKarten){
			// Only the first map row (i == 1) shows the "maps on device" group header; every later
			// row hides it.
			if(i > 1){
				gruppeAnzeigen = false; 
			}
			kartenArtText = Constants.getMaphTourenArtText(globalRef, tmp.TourenArt);
			szImageName = Constants.getMaphTourenArtBild(tmp.TourenArt);
			// The fallback drawable name gets the last digit of the row number, so row 12 uses
			// suffix 2 and the images repeat every ten rows.
			szImageName = szImageName + i%10;
			// A Logo value longer than five characters is treated as a logo file name; a cached
			// copy is looked for in the app's files directory under the "werbelogo_" prefix.
			if(tmp.Logo.length() > 5){
	        	String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + tmp.Logo;
				File file = new File(iconMapLogoFilePath);
				if(file.exists() == true){
					logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
				}
				else{
					logo = BitmapFactory.decodeResource(myResources,
		        			myResources.getIdentifier(szImageName, "drawable", "com.Brimebex"));
					if(globalRef.KartenVomServerLaden){
						 String szQuery = globalRef.Server + "Produkte/Maps/" + tmp.Logo;
						 // The key carries the logo name after "MapLogo" so internetFinish can
						 // rebuild the matching file name.
						 DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "MapLogo" + tmp.Logo, szQuery);
		            	 downloadInternetDataThread.start();
					}			
				}
			}
			else{
				logo = BitmapFactory.decodeResource(myResources,
	                myResources.getIdentifier(szImageName, "drawable", "com.Brimebex"));
			}
			ablaufDatum = Constants.getKartenAblaufDatum(globalRef, tmp.Prefix);
			// A known expiry date replaces the map-kind and scale text as the row detail.
			if(ablaufDatum.length() > 0){
				Mst = globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
			}
			else{
				Mst = kartenArtText + " " + String.format(globalRef.getString(R.string.sz_Mst_P_), tmp.Massstab);
			}
			ListContent.put(i, new ContentHolder(String.valueOf(i), gruppeAnzeigen, globalRef.getString(R.string.sz_Karten_im_iPhone_), logo, tmp.Titel, Mst));
			i++;
		}
	}

	void RefreshContent()
	{
		AlleKarten.clear();
		int i ;
		String id;
		String chMaphx_id = "";
		String [] mc;
		// Each map lives in its own folder below this path, described by an id.txt with
		// "@"-separated fields.
		String path = globalRef.SdMapsDir + "/Maph/";

		File dir = new File(path);
		String [] chMaph = dir.list();
		// A missing or unreadable folder gives a null list, which leaves AlleKarten empty and the
		// count at zero.
		if(chMaph != null)
		{
			for(i = 0; i < chMaph.length; i++)
			{
				chMaphx_id = path +  chMaph[i] + "/id.txt";
				id = Constants.readTextFile(chMaphx_id);
				mc = TextUtils.split(id, "@");
				// Entries with fewer than 56 fields are skipped; only the fields up to index 35
				// are read.
				if(mc.length >= 56)
				{
					AlleKartenLoeschenRecord tmp = new AlleKartenLoeschenRecord();
					tmp.newTitel = false;
					tmp.Titel = mc[6];
					tmp.Massstab = mc[21];
					tmp.TourenArt = mc[7];
					tmp.Prefix = mc[3];
					// Fields 28 and 29 are joined with ";" and split again on tap to get the X and
					// Y position.
					tmp.PathBisZoom = mc[28]+";"+mc[29];

					// A non-empty field 35 marks the map as having a layer, which makes a tap open
					// the sub-list.
					if(mc[35].length() >0)
					{
						tmp.Layer = 1;
					}
					else
					{
						tmp.Layer = 0;
					}
					tmp.AnzahlKacheln = 0;
					tmp.Logo = mc[34];
					// Entries with an empty field 33 are read but not listed.
					if(mc[33].length() != 0){
						AlleKarten.add(tmp);
					}
				}
			}
		}
		// The count covers only the maps actually added to the list, not every folder found.
		anzahlKartenImPhone = AlleKarten.size();
	}
	
	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if(key.contains("MapLogo")){
			// Strips the key prefix to get the logo name and writes the image to the same
			// "werbelogo_" file in the app's private files directory that fillListContent checks,
			// so the next fill uses the downloaded logo.
			String szFile = key.replace("MapLogo", "");
			String logoFilePath = "werbelogo_" + szFile;
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
                try (FileOutputStream out = openFileOutput(logoFilePath, Context.MODE_PRIVATE))
                {
	                // If decoding or writing fails, the file is removed again, so the fallback
	                // image stays.
	                if (!Image.compress(Bitmap.CompressFormat.PNG,100 , out)) deleteFile(logoFilePath);
                }
                catch (Exception e){ deleteFile(logoFilePath); }
		}
	}
	@Override
	public void internetFail(String key) {
		// A failed logo download writes nothing, so the numbered fallback drawable stays in use.
		if(key.contains("MapLogo")){
		}
	}
}
