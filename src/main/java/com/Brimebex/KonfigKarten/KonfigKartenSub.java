/*
 * Lists the sub-maps bundled inside one downloaded map and returns the one the user picks to the
 * calling screen. During setup, RefreshContent reads the map's id.txt from the maps directory and
 * turns the sub-map entries of field 35 into records. fillListContent then turns those records
 * into display rows keyed by position, and the inner adapter renders them. A row's logo comes from
 * a cached file in the app's private files, or from a built-in drawable while a background
 * download fetches the file, which internetFinish stores for the next rebuild. Tapping a row
 * finishes with RESULT_OK and a bundle naming the sub-map and its start coordinates.
 */
package com.Brimebex.KonfigKarten;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleKartenLoeschenRecord;
import Records.GlobalRef;
import Records.MaphField35;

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

public class KonfigKartenSub extends ListActivity implements DownloadInternetDataThreadInterface
{
	/**
	 * Sub-map records filled by RefreshContent; a row's position equals its index here, which the
	 * click handler relies on.
	 */
	private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
	
	/**
	 * Record count after the last RefreshContent.
	 */
	int anzahlKartenImPhone = 0;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Display rows keyed 0..n-1 in AlleKarten order; the adapter looks rows up by position, so
	 * keys must stay contiguous from zero. It is created only on the full setup path of onCreate.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	/**
	 * Read from the intent extra "MapType" in customizeTableView; RefreshContent builds the map
	 * folder path from it.
	 */
	private String MapType;
	GlobalRef globalRef;
	Bundle intentGetParams;
	
	@Override
	public void onCreate(Bundle  savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		globalRef = GPSTracks.getInstance().globalRef;
		
		intentGetParams = getIntent().getExtras();
		// If this call reports that it changed the orientation, no layout, rows or adapter are set
		// up in this pass.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without a customer id the screen closes at once.
		if (globalRef.KuId != null)
		{
			if (orientationGeandert == false)
			{
				this.ListContent = new TreeMap<Integer, ContentHolder>();
				
				// Order matters: customizeTableView sets MapType and loads AlleKarten, which
				// fillListContent reads before the adapter is attached.
				setContentView(R.layout.table_view);
				customizeTableView();
	
				fillListContent();
		        suchenMenuAdapter = new SuchenMenuAdapter(this);
		        this.setListAdapter(suchenMenuAdapter);
			}
		}
		else
		{
			finish();
		}        
	}
	
	//*********************************************************************************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;
		
		switch (keyCode)
        {
			// The search key is consumed without any action.
			case KeyEvent.KEYCODE_SEARCH:
	            break;
	        case KeyEvent.KEYCODE_BACK:
	        	// Back goes through endActivity for the slide animation; no result is set here, so
	        	// the caller gets Android's default RESULT_CANCELED unless a result was set
	        	// earlier.
	        	endActivity();
	            break;
	        default:
	        	//for all others, pass through to super
	        	ret = super.onKeyDown(keyCode, event);
        }
		
		return ret;
	}
	
	
	//*********************************************************************************************************
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    // A result from a child screen is passed on unchanged as this screen's result; without
	    // data the sub-map list is reread from disk and redrawn.
	    if (data != null)
	    	endActivity(data);
	    else
	    {
	    	RefreshContent();
	    	fillListContent();
	    	suchenMenuAdapter.notifyDataSetChanged();
	    }
	}

	//*********************************************************************************************************
	private void customizeTableView()
	{
		MapType = intentGetParams.getString("MapType");
		
		TextView  Titel = (TextView) findViewById(R.id.TopBarTitel);
		Titel.setTextSize(16);
		Titel.setGravity(Gravity.CENTER);
		
		// Places the title to the right of the back button.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		Titel.setLayoutParams(lp);
		Titel.setText(intentGetParams.getString("TopBarTitel")); 

		Button backButton =	(Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(Button.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
				endActivity();
			}
		});		
		
		// Loading the records here guarantees AlleKarten is filled before onCreate calls
		// fillListContent.
		RefreshContent();
	}

	//*********************************************************************************************************
	private void endActivity(Intent result)
	{
		// Forwards the child's intent as this screen's result before closing.
		setResult(RESULT_OK, result);  // Activity finished ok, return the data
		this.endActivity();		
	}
	//*********************************************************************************************************
	private void endActivity(Bundle bundle)
	{
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
		
		this.endActivity();
	}
	
	//*********************************************************************************************************
	private void endActivity()
	{
		finish();
		// Replaces the default closing animation with a slide to the right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	//*********************************************************************************************************
	private void fillListContent()
	{
		// Rebuilt from scratch so rows of records that no longer exist do not linger.
		this.ListContent.clear();
		Bitmap logo;
		
		Resources myResources = GPSTracks.getInstance().getResources();        
		
		boolean gruppeAnzeigen = false;
		int i = 0;
		for (AlleKartenLoeschenRecord alR : AlleKarten)
		{
			String Mst;
			
			if (i > 1)
				gruppeAnzeigen = false;
			
			String kartenArtText = Constants.getMaphTourenArtText(globalRef, alR.TourenArt);
			String bild = Constants.getMaphTourenArtBild(alR.TourenArt);
			// Appends the last digit of the row index to the drawable base name, so fallback
			// images cycle through ten names: row 13 looks up the base name followed by "3".
			bild = bild + i % 10;
			 
			// Logo names of five characters or fewer count as no logo and use the drawable.
			if (alR.Logo.length() > 5)
			{
				// Same file name that internetFinish writes: "werbelogo_" plus the logo name in
				// the app's private files.
				String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + alR.Logo;
	        	File file = new File(iconMapLogoFilePath);
            	if (file.exists())
            	{
            		logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
            	}
            	else
            	{
            		// Until the cached file exists the drawable is shown; if server loading is
            		// enabled, every rebuild starts another download.
            		logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild,"drawable","com.Brimebex"));
            		if (globalRef.KartenVomServerLaden)
            		{
	            		String szQuery = globalRef.Server;
	    				szQuery += "Produkte/Maps/";
	    				szQuery += alR.Logo;
	    				
	    				// The key "MapLogo" plus the logo name lets internetFinish recover the
	    				// file name.
	    				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "MapLogo" + alR.Logo, szQuery);
	    				downloadInternetDataThread.start();
            		}
            	}
			}
			else
				logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild,"drawable","com.Brimebex"));

			// A known expiry date replaces the kind and scale text as the row detail.
			String ablaufDatum = Constants.getKartenAblaufDatum(globalRef, alR.Prefix);
			if (ablaufDatum.length() > 0)
				Mst = globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
			else
			{
				Mst = kartenArtText + " " + String.format(globalRef.getString(R.string.sz_Mst_P_), alR.Massstab);
			}
			
			// The key text is the row index as a string; the click handler parses it back to index
			// AlleKarten.
			this.ListContent.put(i, new ContentHolder(""+i, gruppeAnzeigen, globalRef.getString(R.string.sz_Karten_im_iPhone_), logo, alR.Titel,  Mst));
			
			i++;
		}
	}
	
    //*********************************************************************************************************
	void RefreshContent()
	{
		AlleKarten.clear();
		
		String path = globalRef.SdMapsDir + "/";
		// String.replace changes every "Maph", so MapType "MaphAB" gives the folder SdMapsDir +
		// "/Maph/AB".
		path += MapType.replace("Maph", "Maph/");
		
		String tmp = Constants.readTextFile(path + "/id.txt");
		String[] mc = TextUtils.split(tmp, "@");
    	// Fields are separated by "@"; with fewer than 56 fields no records are created and the
    	// list stays empty.
    	if (mc.length >= 56)
    	{
    		if (mc[35].length() > 0)
    		{
				MaphField35[] subMaps = MaphField35.getMaphField35Array(mc[35]);
				
				for (int i=0; i < subMaps.length; i++)
				{
					MaphField35 subMap = subMaps[i];
				
					AlleKartenLoeschenRecord record = new AlleKartenLoeschenRecord(); 
					record.newTitel = false;
					record.Titel = subMap.Titel;
					record.Massstab = subMap.Untertitel;
					record.TourenArt = mc[7];
					// Field 3 joined with the sub-map id forms the map type returned on click;
					// field 7 gives the kind shared by all rows.
					record.Prefix = mc[3] + "-" + subMap.Id;
					// Start coordinates are kept as "X;Y" text, which the click handler splits on
					// ";" to read them back.
					record.PathBisZoom = Double.toString(subMap.StartX) + ";" + Double.toString(subMap.StartY)  ; 
					record.Layer = 0;
					record.AnzahlKacheln = 0;
					record.Logo = subMap.Logo;
									
					AlleKarten.add(record);
				}
    		}
    	}
		anzahlKartenImPhone = AlleKarten.size();
	}

	
	//*********************************************************************************************************
	class ContentHolder
	{
		/**
		 * Set by getView once a view has been inflated for this entry; until then getView inflates
		 * a new view even when a recycled one is offered.
		 */
		public boolean viewHolderGeneriert = false;
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail)
		{
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild = Bild;
			textTitel = TextTitel;
			textDetail = TextDetail;
		}

		/**
		 * Resource-id variant: -1 means empty text, or the transparent placeholder drawable for
		 * the image.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail)
		{
			Resources myResources = GPSTracks.getInstance().getResources();
			
			
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1)
				gruppenText = "";
			else
				gruppenText = getString(GruppenText);
			
			if (Bild == -1)
				bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			else
				bild = BitmapFactory.decodeResource(myResources, Bild);
			
			if (TextTitel == -1)
				textTitel = "";
			else
				textTitel = getString(TextTitel);

			if (TextDetail == -1)
				textDetail = "";
			else
				textDetail = getString(TextDetail);
		}

	}
	//*********************************************************************************************************
	//*********************************************************************************************************
	//*********************************************************************************************************
    public class SuchenMenuAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
        
        public SuchenMenuAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }
        
        class ViewHolder
        {
        	TextView gruppenText;
        	ImageView imageView;
        	TextView textTitel;
        	TextView textDetail;
        }
            
        public int getCount() 
        {
            // The row count comes from ListContent, so the adapter shows nothing until
            // fillListContent has run.
            return ListContent.size(); 
        }
        
        public Object getItem(int position) 
        {
            return ListContent.get(position);
        }
        
        public long getItemId(int position) 
        {
            return 0;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            View rowView = convertView;
            
            // The first display of each position always inflates a fresh view; later binds reuse
            // the recycled view and its tagged holder.
            if ((rowView == null ) || (ListContent.get(position).viewHolderGeneriert == false))
            {
                rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
                holder = new ViewHolder();
                
                holder.gruppenText = (TextView)rowView.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView)rowView.findViewById(R.id.ImageView);
                holder.textTitel = (TextView)rowView.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView)rowView.findViewById(R.id.TextDetail);
                
                ListContent.get(position).viewHolderGeneriert = true;
                 
                rowView.setTag(holder);
            }
            else 
            {
                holder = (ViewHolder) rowView.getTag();
            }

            // The listener is attached on every bind so it captures the position currently shown
            // in this view.
            rowView.setOnClickListener(new View.OnClickListener()
            { 
                public void onClick(View v) 
                {
                    // Parses the row key back to its index in AlleKarten; this matches because
                    // fillListContent keys rows by the same index.
                    int i = Constants.tryParseInt(ListContent.get(position).keyText);

                    AlleKartenLoeschenRecord alR = AlleKarten.get(i);
                    
                    Bundle bundle = new Bundle();
                    
					bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
					bundle.putString("MapType", alR.Prefix);
					
					// Records from RefreshContent always hold both parts, so index 1 exists.
					String[] koo = TextUtils.split(alR.PathBisZoom, ";");
					
					if (koo.length > 0)
					{
						bundle.putDouble("X", Double.parseDouble(koo[0]));
						bundle.putDouble("Y", Double.parseDouble(koo[1]));
						
						// Hands back CallFunction, the sub-map's map type and its X and Y start
						// coordinates with RESULT_OK, then closes.
						endActivity(bundle);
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
	            // The hidden header text is also cleared so a recycled view shows no old text.
	            holder.gruppenText.setVisibility(View.GONE);
	            holder.gruppenText.setText("");
            }
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
            holder.textTitel.setText(ListContent.get(position).textTitel);
            holder.textDetail.setText(ListContent.get(position).textDetail);
            
            return rowView;
        }
    }
    
    //*********************************************************************************************************
	public void internetFinish(String key, InputStream returnStream)
	{
		// Only logo downloads, whose keys start with "MapLogo", are handled.
		if (key.contains("MapLogo"))
		{
			// A key "MapLogoL1" gives "L1" and the file "werbelogo_L1"; every occurrence of
			// "MapLogo" is removed.
			String szFile = key.replace("MapLogo", "");
			
	        String logoFilePath ="werbelogo_" + szFile;

	        // The list is not rebuilt here; the saved logo appears the next time fillListContent
	        // runs.
	        Bitmap Image = BitmapFactory.decodeStream(returnStream);
	        
			try (FileOutputStream out = openFileOutput(logoFilePath, MODE_PRIVATE))
			{
				// Saved as werbelogo_<name> in private files, where fillListContent checks first.
				// If decoding or writing fails, the file is removed, so the next list build starts
				// the download again.
				if (!Image.compress(Bitmap.CompressFormat.PNG, 100, out)) deleteFile(logoFilePath);
			} 
			catch (Exception e) 
			{
				deleteFile(logoFilePath);
			}
		}
	}

	//*********************************************************************************************************
	public void internetFail(String key)
	{
		// A failed logo download leaves no file, so the row keeps its drawable and the next
		// rebuild tries again if server loading is enabled.
		if (key.contains("MapLogo"))
		{
		}
	}
}
