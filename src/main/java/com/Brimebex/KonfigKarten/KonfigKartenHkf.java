/*
 * Shows the maps stored under the SD maps directory as a list, with a fixed first row that opens a
 * screen for entering an unlock code and getting maps. RefreshContent parses each map folder's
 * id.txt into AlleKarten, fillListContent turns those records into ContentHolder rows keyed by
 * position in ListContent, and SuchenMenuAdapter draws the rows and attaches their click handlers.
 * Tapping a single-layer map returns a bundle to the caller naming that map and its stored
 * coordinates, while a layered map opens a sub-screen. Results coming back from child screens with
 * data are passed straight up; otherwise the list is rebuilt. Missing map logos are downloaded in
 * the background and cached in the app's files directory.
 */
package com.Brimebex.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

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

/**
 * Implements the download callback so that fillListContent can pass this activity to
 * DownloadInternetDataThread and receive logo data in internetFinish.
 */
public class KonfigKartenHkf extends ListActivity implements DownloadInternetDataThreadInterface {


	// *****************
	// Private Variables
	// *****************
	private KonfigKartenHkf      self;
	/**
	 * Reads ListContent directly, so in onCreate it is created only after fillListContent has
	 * filled the map.
	 */
	private SuchenMenuAdapter    suchenMenuAdapter;
	/**
	 * Keys are row positions 0..n, because getItem and getView look entries up by the adapter
	 * position; fillListContent clears and refills it so the keys stay contiguous.
	 */
	private TreeMap <Integer, ContentHolder>  ListContent;
	Bundle intentGetParams;
	/**
	 * Filled by RefreshContent; the list row with key i shows element i-1, since key 0 is the
	 * fixed first row.
	 */
	private ArrayList <AlleKartenLoeschenRecord> AlleKarten = new ArrayList <AlleKartenLoeschenRecord> ();
	/**
	 * Set at the end of RefreshContent; when it is zero, customizeTableView shows an information
	 * alert.
	 */
	int anzahlKartenImPhone = 0;
	GlobalRef globalRef;

	// *******************************************************************************
	// ******************                   LIST MENU                    *************
	// *******************************************************************************
	class ContentHolder {
		/**
		 * "0" marks the fixed unlock-code row, and every other row holds its 1-based map number as
		 * text, which the click handler parses back into an index.
		 */
		public String  keyText;
		public boolean gruppeAnzeigen;
		public String  gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		/**
		 * Set once a row view has been inflated for this entry; only then does getView reuse the
		 * tag of a recycled convertView.
		 */
		public boolean viewHolderGeneriert = false;
		/**
		 * Resource-id constructor where -1 means "none": texts become empty and the image falls
		 * back to the transparent placeholder; getString resolves through the enclosing activity.
		 */
		public ContentHolder (String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild,
				 int TextTitel, int TextDetail) {
			Resources myResources = GPSTracks.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) gruppenText = "";
			else gruppenText = getString(GruppenText);
			if (Bild == -1) bild    = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			else bild    = BitmapFactory.decodeResource(myResources, Bild);
			if (TextTitel == -1) textTitel = "";
			else textTitel = getString(TextTitel);
			if (TextTitel == -1) textDetail = "";
			else textDetail = getString(TextDetail);
		}
		/**
		 * Takes already resolved values and is used for the map rows, whose logo and texts are
		 * computed at runtime.
		 */
		public ContentHolder (String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild,
				String TextTitel, String TextDetail) {
			keyText     = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild        = Bild;
			textTitel   = TextTitel;
			textDetail  = TextDetail;
		}
	}

	// *******************************
	// Custom Adapter for List Content
	// *******************************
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

		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final ViewHolder holder;
			// Both conditions are needed; a recycled convertView is ignored and a new row is
			// inflated if this entry has not yet been flagged.
			if (rowView != null && ListContent.get(position).viewHolderGeneriert) {
				holder = (ViewHolder)rowView.getTag();
			} else {
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				holder = new ViewHolder();
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView   = (ImageView)rowView.findViewById(R.id.ImageView);
				holder.textTitel   = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail  = (TextView) rowView.findViewById(R.id.TextDetail);
				ListContent.get(position).viewHolderGeneriert = true;
				rowView.setTag(holder);
			}
			// The listener is set on every call because a recycled view may carry the handler of a
			// different row.
			if (ListContent.get(position).keyText.equals("0"))
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(self, HkfKarteSpeichern.class);
						final Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intentParams.putBoolean("IsHkf", true);
						intent.putExtras(intentParams);
						startActivityForResult(intent,Constants.IntentHkfKarteSpeichern);
						self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					}
				});
			else rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, keyText "3" parses to 3 and selects AlleKarten index 2.
					int i = Constants.tryParseInt(ListContent.get(position).keyText) -1;
					AlleKartenLoeschenRecord record = AlleKarten.get(i);
					// Layer is 0 when field 35 of id.txt was empty (see RefreshContent).
					if (record.Layer == 0) {
						Bundle bundle = new Bundle();
						bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
						bundle.putString("MapType",record.Prefix);
						// PathBisZoom holds "x;y" built from id.txt fields 28 and 29, so
						// "8.5;47.3" yields X 8.5 and Y 47.3; if either part is empty, nothing is
						// returned and the screen stays open.
						String koo[] = TextUtils.split(record.PathBisZoom, ";");
						if (koo[0].length() > 0 && koo[1].length() > 0) {
							bundle.putDouble("X",Double.parseDouble(koo[0]));
							bundle.putDouble("Y",Double.parseDouble(koo[1]));
							endActivity(bundle);
						}
					} else {
						final Intent intent = new Intent(self, KonfigKartenSub.class);
						final Bundle intentParams = new Bundle();
						intentParams.putString("MapType", record.Prefix);
						intentParams.putString("TopBarTitel", record.Titel);
						// The child screen's back button shows this screen's current top bar
						// title.
						intentParams.putString("BackButtonTitle", (String) ((TextView) findViewById(R.id.TopBarTitel)).getText());
						intent.putExtras(intentParams);
						startActivityForResult(intent,Constants.IntentKonfigKartenSub);
						self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					}
				}
			});
			// The header text is shown only on rows flagged as group start; others hide it with
			// GONE so it takes no space.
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
	}

	// *****************************************************
	// Called when the activity is first created.
	// Anmerkung: Wird jedesmal beim Aufruf der Activity neu erzeugt
	// *****************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self  = this;

		globalRef = GPSTracks.getInstance().globalRef;

		intentGetParams = getIntent().getExtras();

		// When the call reports that the orientation was changed, the list is not built in this
		// pass.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);

		// Without a KuId the screen closes at once and nothing is set up.
		if (globalRef.KuId == null) {
			finish();
		} else {
			if (! orientationGeandert) {
				ListContent = new TreeMap <Integer, ContentHolder>();
				setContentView(R.layout.table_view);
				// Must run before fillListContent, because it calls RefreshContent, which fills
				// the AlleKarten list that fillListContent reads.
				customizeTableView();
				fillListContent();
				suchenMenuAdapter   = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
			}
		}
	}

	// *******************************************************************************
	// Callback method to be invoked when a hardware key is pressed.
	// *******************************************************************************
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// The Back key leaves through endActivity so the slide-out animation is applied.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back-Taste
			endActivity();
			return true;
		}
		// The Search key is consumed so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {    // SuchTaste
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Any data from a child screen, such as a map selection, is forwarded unchanged with
		// RESULT_OK and this screen closes; with no data, the maps are rescanned and the rows
		// rebuilt so the list matches the storage.
		if (data != null) {
			endActivity(data);
		} else {
			RefreshContent();
			fillListContent();
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}

	// *****************************************************
	// **********           Private Functions         ******
	// *****************************************************
	private void customizeTableView () {
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setTextSize(16F);
		topBarTitel.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		topBarTitel.setLayoutParams(lp);
		topBarTitel.setText("Hallwag Kümmerly+Frey");
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// BackButtonTitle must be supplied in the extras as a string resource id, since it is read
		// with getInt.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endActivity();
			}
		});
		RefreshContent();
		if (anzahlKartenImPhone == 0) {
			Alerts.Ok("Hallwag Kümmerly + Frey Karten-Download", R.string.sz_An_dieser_Stelle_koennen_Sie_Karten_von_Hallwag_Ku, this);
		}
	}

	/**
	 * Forwards the child's result intent as this activity's OK result before closing.
	 */
	private void endActivity(Intent result) {
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}
	/**
	 * Wraps the bundle in a new intent so the caller receives its keys as extras.
	 */
	private void endActivity(Bundle bundle) {
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}
	private void endActivity() {
		finish();
		// Uses the reverse of the slide used when opening child screens.
		overridePendingTransition (android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	private void fillListContent() {
		ListContent.clear();
		Resources myResources = GPSTracks.getInstance().getResources();

		ListContent.put(0 , new ContentHolder("0", true,  R.string.sz_Karten_im_iPhone_speichern_, R.drawable.menu_hkf,
				R.string.sz_Freischaltcode_, R.string.sz_eingeben_Karte_beziehen_));
		int i=1;
		// Only the first map row (i == 1) shows the group header; later rows clear the flag.
		boolean gruppeAnzeigen = true;
		for (final  AlleKartenLoeschenRecord record:AlleKarten) {
			if (i>1) gruppeAnzeigen = false;
			String kartenArtText = Constants.getMaphTourenArtText(globalRef, record.TourenArt);
			String bild = Constants.getMaphTourenArtBild(record.TourenArt);
			// Appends the last digit of the row number, so the 12th map uses the image name with
			// suffix 2; the name is resolved with getIdentifier as a drawable.
			bild = bild + (i % 10);
			Bitmap logo;
			// Logo names longer than five characters are treated as downloadable files cached as
			// "werbelogo_" plus the name.
			if (record.Logo.length() > 5) {
				String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + record.Logo;
				File iconMapLogoFile = new File(iconMapLogoFilePath);
				if (iconMapLogoFile.exists())
					logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
				else {
					logo  = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.Brimebex"));
					// The bundled image is shown for now; the download key "MapLogo" plus the logo
					// name is what internetFinish strips to find the file name, so the cached logo
					// appears on a later rebuild.
					if (globalRef.KartenVomServerLaden) {
						String szQuery = globalRef.Server;
						szQuery += "Produkte/Maps/";
						szQuery += record.Logo;
						DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "MapLogo" + record.Logo, szQuery);
						downloadInternetDataThread.start();
					}
				}
			} else {
				logo  = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.Brimebex"));
			}
			// An expiry date, when present, replaces the map type and scale text in the detail
			// line.
			String ablaufDatum = Constants.getKartenAblaufDatum(globalRef, record.Prefix);
			String Mst;
			if (ablaufDatum.length() > 0) Mst = globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
			else Mst = kartenArtText + " " + String.format(globalRef.getString(R.string.sz_Mst_P_), record.Massstab);
			ListContent.put(i , new ContentHolder("" + i, gruppeAnzeigen, globalRef.getString(R.string.sz_Karten_im_iPhone_),
					logo, record.Titel, Mst));
			++i;
		}
	}

	void RefreshContent() {
		AlleKarten.clear();
		// Each subfolder of Maph is one map whose id.txt holds '@'-separated fields; a missing
		// directory leaves the list empty.
		String path = globalRef.SdMapsDir + "/Maph/";
		File dir = new File(path);
		String[] chMaph = dir.list();
		if (chMaph != null) {
			String[] mc;
			for (int i = 0;i<  chMaph.length;++i) {
				String chMaphx_id = path + chMaph[i] + "/id.txt";
				mc = TextUtils.split(Constants.readTextFile(chMaphx_id),"@");
				// Files with fewer than 56 fields are skipped, which also guards the fixed field
				// indexes read below.
				if (mc.length >= 56) {
					final AlleKartenLoeschenRecord record= new AlleKartenLoeschenRecord();
					record.newTitel = false;
					record.Titel = mc[6];
					record.Massstab = mc[21];
					record.TourenArt = mc[7];
					record.Prefix = mc[3];
					record.PathBisZoom = mc[28] + ";" + mc[29];
					if (mc[35].length() > 0) record.Layer = 1;
					else record.Layer = 0;
					record.AnzahlKacheln = 0;
					record.Logo = mc[34];
					// A map is listed only when field 33 is empty.
					if (mc[33].length() == 0) AlleKarten.add(record);
				}
			}
		}
		anzahlKartenImPhone = AlleKarten.size();
	}

	public void internetFinish(String key,InputStream returnStream) {
		if (key.contains("MapLogo")) {
			// For example, key "MapLogoabc.png" gives file name "werbelogo_abc.png".
			String szFile = key.replace("MapLogo","");
			String logoFilePath = "werbelogo_" + szFile;
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try (FileOutputStream out = openFileOutput(logoFilePath, MODE_PRIVATE)) {
				// This writes to the same files-dir path that fillListContent reads. If decoding or
				// writing fails, the file is removed and the bundled image stays in use.
				if (!Image.compress(Bitmap.CompressFormat.PNG, 100, out)) deleteFile(logoFilePath);
			} catch (Exception e) {
				deleteFile(logoFilePath);
			}
		}
	}

	public void internetFail(String key) {
		if (key.contains("MapLogo")) {
		}
	}

}
