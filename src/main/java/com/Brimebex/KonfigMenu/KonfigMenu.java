/*
 * Shows the settings menu as a list of six fixed rows, each with an optional group heading, an
 * image, a title and a detail line. Tapping a row opens the matching settings screen for a result.
 * onCreate fills a TreeMap keyed by row position with ContentHolder records and hands it to
 * SuchenMenuAdapter. The adapter builds or reuses row views and attaches the click listener chosen
 * by the row's key. A child screen that returns a result intent closes this menu and passes the
 * intent upward; returning without one marks every row for rebuilding so the adapter redraws them.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

public class KonfigMenu extends ListActivity {
	private KonfigMenu self;
	GlobalRef globalRef;
	Bundle intentGetParams;
	private SuchenMenuAdapter suchenMenuAdapter;
	
	/**
	 * Keys are the list positions 0 to 5 without gaps; the adapter looks rows up by position, so a
	 * missing key would yield null.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
  
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        globalRef = GPSTracks.getInstance().globalRef;
        
        //Übernimm die Variabeln von der Starter-Activity
        intentGetParams = getIntent().getExtras(); 
        
        //Wenn vom vorhergehenden Fenster aus die Orientierung gewechselt wurde, darf nicht weitergemacht werden
        Boolean OrientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        
        
		// A null KuId closes the menu at once because the start screen has to run first.
		if (globalRef.KuId != null) {
        	if (!OrientationGeandert) {
		        Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 0.1F);
		        ListContent = new TreeMap<Integer, ContentHolder>();

		        // Layout, top bar and list content are set up before the adapter is attached,
		        // because getCount and getView read ListContent.
		        setContentView(R.layout.table_view);
				this.customizeTableView();
				this.fillListContent();
		        suchenMenuAdapter = new SuchenMenuAdapter(this);
		        setListAdapter(suchenMenuAdapter);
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
		boolean fertigAlles = true;
        switch(keyCode) {
        	case KeyEvent.KEYCODE_SEARCH:
        		//Keine Aktion fuer SEARCH-Button
                break;
            case KeyEvent.KEYCODE_BACK:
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
	    if (data != null) {
		    // A child's result intent, such as the gotoKarte request from the login screen, is
		    // passed straight on and this menu closes as well.
		    this.endActivity(data);
	    } else {
	    	//Alle Zeilen neu generieren lassen und den Adapter informieren
			int Anzahl = ListContent.size();
			for (int i = 0; i < Anzahl; i++) {
				ListContent.get(i).viewHolderGeneriert = false;
			}			
    		suchenMenuAdapter.notifyDataSetChanged();
	    }
	}

    /**
     * Sets the title and the back button of this table through the code
     */
    private void customizeTableView() {
	    //TopBarTitel einblenden
        TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
        topBarTitel.setText(R.string.sz_Einstellungen_);
		//Nun noch den BackButton sichtbar machen; doch mit welchem Text ==> kommt von der callenden Activity mit
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// BackButtonTitle must be present in the starting intent's extras and holds a string
		// resource id.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KonfigMenu.this.endActivity();
			}
		});
    }
    
	private void endActivity(Intent data) {
		this.setResult(RESULT_OK, data);
		this.endActivity();
	}

	private void endActivity() {
		finish();
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void fillListContent() {
        ListContent.clear();
        
		// Arguments are key text, whether to show a group heading, the heading string id or -1,
		// image id, title id and detail id; rows 0 and 4 open the two groups.
		ListContent.put(0, new ContentHolder("0", true, R.string.sz_Einstellungen_, R.drawable.menu2_einstellungen_karte, R.string.sz_Karte_, R.string.sz_Ausrichten_Laden__));
		ListContent.put(1, new ContentHolder("1", false, -1, R.drawable.menu2_farben, R.string.sz_Farben_und_Linien_, R.string.sz_Trackfarbe_Liniendicke__));
		ListContent.put(2, new ContentHolder("2", false, -1, R.drawable.menu2_login, R.string.sz_Login_GPS_Trackscom_, R.string.sz_Benutzername_Passwort_));
		ListContent.put(3, new ContentHolder("3", false, -1, R.drawable.menu2_einstellungen_allgemein, R.string.sz_Allgemeine_Einstellungen_, R.string.sz_Sprache_Koordinatensystem__));
		ListContent.put(4, new ContentHolder("4", true, R.string.sz_Infos_, R.drawable.menu2_infos, R.string.sz_Infos_, R.string.sz_Ueber_Version__));
		ListContent.put(5, new ContentHolder("5", false, -1, R.drawable.menu2_werde_werbepartner, R.string.sz_Werbepartner_, R.string.sz_Mehr_Infos__));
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

    		// A recycled view is reused only if this position was already built since the last
    		// reset, so after each reset every row is inflated once before reuse resumes.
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
    			// 3. Generate a custom identifier for this viewHolder; this is used to differentiate between the different rows in the view.
    			holder.key = ListContent.get(position).keyText;
    			// 4. Mark the row as generated; the corresponding variable will be reset in onActivityResult.
   				ListContent.get(position).viewHolderGeneriert = true;
    			// 5. Place the information on the viewHolder
    			convertView.setTag(holder);
    		}
    		// Eine wiederverwendete Zeile trägt noch den Schlüssel ihrer früheren Position
    		holder.key = ListContent.get(position).keyText;
    		
			// The listener is chosen from the key refreshed just above, so a recycled view opens
			// the screen for its current position; each branch starts a child screen with its own
			// request code and the menu title as back label, then slides it in from the right.
			if (holder.key.equals("0")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, KonfigEinstellungen.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentKonfigEinstellungen);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}

			if (holder.key.equals("1")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, KonfigFarben.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentKonfigFarben);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
			
			if (holder.key.equals("2")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Row 2 opens the login screen, whose CLOSEALL result comes back through
						// onActivityResult and closes this menu too.
						Intent intent = new Intent(self, KonfigLoginGpsTracks.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentKonfigLoginGpsTracks);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
			
			if (holder.key.equals("3")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, KonfigAllgemein.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentKonfigAllgemein);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
			
			if (holder.key.equals("4")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, KonfigUber.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentKonfigUber);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
			
			// Only keys 0 to 5 get a listener; a row with any other key would keep whatever
			// listener its recycled view already had.
			if (holder.key.equals("5")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, Werbepartner.class);
						Bundle bundle = new Bundle();					
						bundle.putInt("BackButtonTitle", R.string.sz_Einstellungen_);
						intent.putExtras(bundle);
						self.startActivityForResult(intent, Constants.IntentWerbepartner);	
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
			
    		// Set the data to be displayed in this row.
    		if (ListContent.get(position).gruppeAnzeigen) {
    			// Hidden headings are set GONE and emptied so a reused view from row 0 or 4 does
    			// not keep showing its old heading.
    			holder.gruppenText.setVisibility(View.VISIBLE);
    			holder.gruppenText.setText(ListContent.get(position).gruppenText);
    		} else {
    			holder.gruppenText.setVisibility(View.GONE);
    			holder.gruppenText.setText("");
    		}
    		// Bitmaps were decoded once in ContentHolder, so binding only assigns them.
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
    		// All rows report the same id 0.
    		return 0;
    	}

    	public int getCount() {
    		return ListContent.size();
    	}

    	public Object getItem(int position) {
    		// Returns the ContentHolder at that position, or null if the TreeMap has no such key.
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
    		/**
    		 * Holds the keyText of the row currently bound, rewritten on every getView call.
    		 */
    		String key;
    	}
    }

	class ContentHolder {
		/**
		 * Set by getView once the row view is built and cleared by onActivityResult to force a new
		 * inflate.
		 */
		public boolean viewHolderGeneriert;
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;

		/**
		 * Resource-id form: -1 for heading, title or detail gives an empty string and -1 for the
		 * image falls back to trans90x60; all other ids are resolved to strings and bitmaps here.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {
			Resources myResources = GPSTracks.getInstance().getResources();
			this.viewHolderGeneriert = false;
			this.keyText = KeyText;
			this.gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				this.gruppenText = "";				
			} else {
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
				this.textTitel = KonfigMenu.this.getString(TextTitel);
			}
			if (TextDetail == -1) {
				this.textDetail = "";				
			} else {
				this.textDetail = KonfigMenu.this.getString(TextDetail);
			}
		}
		
		/**
		 * Stores the ready values as given; viewHolderGeneriert keeps its default false, so the
		 * row is inflated on first display.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) {
			this.keyText = KeyText;
			this.gruppeAnzeigen = GruppeAnzeigen;
			this.gruppenText = GruppenText;
			this.bild = Bild;
			this.textTitel = TextTitel;
			this.textDetail = TextDetail;
		}
	}

}
