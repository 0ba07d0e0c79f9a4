/*
 * Supplies the image tiles of a fixed overlay type, drawn over the current base map.
 * RecalcOverlaySichtbar must run first for the current map: it decides whether the overlay shows
 * at all and halves the allowed tile range down to that zoom level. loadKachelBitmap then serves
 * each tile from an in-memory cache, from the on-disk KachelDb, or starts a background download
 * whose callbacks, internetFinish and internetFail, store the result and ask the map view to
 * redraw. The cache map, its insertion-order list, the in-flight download map and the requested
 * and failed key strings are shared by all of these paths.
 */
package com.Brimebex;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KachelDb;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.Brimebex.MapCanvas.MapCanvasMapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class OverInfo  implements DownloadInternetDataThreadInterface
{



	public int MinZoom;
	public int MaxZoom;

	public int MinKachelX;
	public int MaxKachelX;

	public int MinKachelY;
	public int MaxKachelY;

	public String szCopyright;

	public String MapKompatibel;

	public String DateiFormat;

	public String Path;

	public String ShortInfo;

	public int Opacity=0;



	/**
	 * Set only by RecalcOverlaySichtbar: true when the opacity is above zero, the map type is
	 * listed in MapKompatibel and the map layer lies within MinZoom..MaxZoom.
	 */
	public Boolean MitAktuellerKarteSichtbar = false;

	public String OType = "";
	
	/**
	 * Tile-cache capacity, copied from globalRef on every loadKachelBitmap call and used as the
	 * eviction threshold in addImageToKachelArray.
	 */
	private int maxKacheln;

	private MapInfo AktuelleKarte;

	/**
	 * Tile bounds for the current map's zoom level, derived from the Min/Max bounds in
	 * RecalcOverlaySichtbar; they stay zero until it has run, so only tile 0/0 passes the checks
	 * in loadKachelBitmap before then.
	 */
	private int 	MaxKachelXMst = 0;
	private int 	MaxKachelYMst = 0;
	private int 	MinKachelXMst = 0;
	private int 	MinKachelYMst = 0;

	private boolean zuwenigSpeicherGemeldet = false;

	/**
	 * The decoded tiles by key; KachelArrayFiFo keeps the same keys in insertion order for
	 * eviction, and KachelnAmLaden holds the downloads that are still running.
	 */
	private TreeMap<String, Bitmap>KachelArray = new TreeMap<String, Bitmap>();
	private TreeMap<String, DownloadInternetDataThread>KachelnAmLaden = new TreeMap<String, DownloadInternetDataThread>();
	private ArrayList<String>KachelArrayFiFo = new ArrayList<String>();

	/**
	 * Semicolon-delimited keys requested since the last moment no download was pending; eviction
	 * avoids these keys where it can.
	 */
	private String GefragteKacheln = ";";

	private MapCanvasMapView mapCanvasMapView = null;

	/**
	 * Semicolon-delimited keys whose download failed, newest first; internetFinish drops these
	 * keys from the cache so the tiles are asked for again.
	 */
	private String FailKacheln ="";

	private GlobalRef globalRef = GPSTracks.getInstance().globalRef;

	/**
	 * Only the three type names tested here fill in the descriptive fields; any other name leaves
	 * them null or zero and OType empty.
	 */
	public OverInfo (String OType) {

		if ( OType.equals("HikeApp_CH")) {
			CheckInSingleOverlay("HikeApp_CH", "Over/HikeApp/CH/", "@ST@", 11 /* MinZoom */, 15 /* MaxZoom */,
					0 /* MinKachelX */,
					734 /* MaxKachelX */,
					48 /* MinKachelY */,
					455 /* MaxKachelY */,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Hiking-Swiss");
		}

		if ( OType.equals("VeloApp_CH")) {
			CheckInSingleOverlay("VeloApp_CH", "Over/VeloApp/CH/", "@ST@", 11 /* MinZoom */, 15 /* MaxZoom */,
					0 /* MinKachelX */,
					734 /* MaxKachelX */,
					48 /* MinKachelY */,
					455 /* MaxKachelY */,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Cycling-Swiss");
		}

		if ( OType.equals("Steep_CH")) {
			CheckInSingleOverlay("Steep_CH", "Over/Steep/CH/", "@ST@", 14 /* MinZoom */, 15 /* MaxZoom */,
					0 /* MinKachelX */,
					734 /* MaxKachelX */,
					48 /* MinKachelY */,
					455 /* MaxKachelY */,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"SlopeClasses-Swiss");
		}

	}


	private void CheckInSingleOverlay( String _OType, String _Path, String _MapKompatibel, int _MinZoom, int _MaxZoom,
			int _MinKachelX, int _MaxKachelX, int _MinKachelY, int _MaxKachelY,
			String _szCopyright, String _DateiFormat, String _ShortInfo ) {

			OType = _OType;

			Path = _Path;

			MapKompatibel = _MapKompatibel;

			MinZoom = _MinZoom;
			MaxZoom = _MaxZoom;

			MinKachelX =  _MinKachelX;
			MaxKachelX =  _MaxKachelX;

			MinKachelY =  _MinKachelY;
			MaxKachelY =  _MaxKachelY;

			szCopyright =  _szCopyright;

			DateiFormat =  _DateiFormat;

			ShortInfo =  _ShortInfo;

	}

	public String GetFirstKompatibelMapType() {

		return TextUtils.split(MapKompatibel, "@")[1];

	}

	/**
	 * Must run before loadKachelBitmap for each new map or zoom level, because it sets the
	 * visibility flag and the per-zoom tile bounds.
	 */
	public void RecalcOverlaySichtbar( MapInfo aktuelleKarte, int opacity ) {

		MitAktuellerKarteSichtbar = false;
		Opacity = opacity;


			if ( Opacity > 0 ) {

				if ( MapKompatibel.contains("@" + aktuelleKarte.MType + "@")) {

					// Zoom der jeweiligen Karte
					if ( aktuelleKarte.Layer >= MinZoom ) 		if ( aktuelleKarte.Layer <= MaxZoom ) {

						MitAktuellerKarteSichtbar = true;

						// Each zoom step below MaxZoom halves the tile numbers; with integer
						// division, MaxKachelX 734 at MaxZoom 15 gives 367 at layer 14 and 183 at
						// layer 13, and MinKachelY 48 gives 24 and then 12.
						int zDeltaInt = MaxZoom - aktuelleKarte.Layer;

						MaxKachelXMst = MaxKachelX;
						MaxKachelYMst = MaxKachelY;
						MinKachelXMst = MinKachelX;
						MinKachelYMst = MinKachelY;

						// Kachelgrenzen pro Zoomstufe unter MaxZoom halbieren
						for (int i = 0; i < zDeltaInt; i++) {

							MaxKachelXMst = Math.round(MaxKachelXMst / 2);
							MaxKachelYMst = Math.round(MaxKachelYMst / 2);
							MinKachelXMst = Math.round(MinKachelXMst / 2);
							MinKachelYMst = Math.round(MinKachelYMst / 2);

						}
					}
				}
			}
	}

	/**
	 * Returns at once: a cached tile, or the map's shared empty tile while a download is running
	 * or when nothing is available. A tile found in KachelDb is given the opacity stored in
	 * globalRef for this overlay type and cached; a tile found nowhere is fetched from the server
	 * if server loading is on and fewer than 20 downloads are pending.
	 */
	public Bitmap loadKachelBitmap(double X, double Y,
			MapInfo _AktuelleKarte, MapCanvasMapView _mapCanvasMapView) {

		String ZuLadendeKachel;

		AktuelleKarte = _AktuelleKarte;
		maxKacheln =  globalRef.MaxKacheln;
		mapCanvasMapView = _mapCanvasMapView;

		Bitmap tempKachel = null;
		boolean leereKachelLaden = true;

		// Tiles outside the per-zoom bounds from RecalcOverlaySichtbar are never looked up or
		// downloaded.
		if ( X < MinKachelXMst ) return AktuelleKarte.LeereKachel;
		if ( Y < MinKachelYMst ) return AktuelleKarte.LeereKachel;

		if ( X > MaxKachelXMst ) return AktuelleKarte.LeereKachel;
		if ( Y > MaxKachelYMst ) return AktuelleKarte.LeereKachel;

        try {

			ZuLadendeKachel = KachelNummerToOverlayKey( X, Y, AktuelleKarte);

			if ( ZuLadendeKachel == null) {

				tempKachel = AktuelleKarte.LeereKachel;
		        
			} else { //ZuLadendeKachel existiert
			
	        	// Recorded even when the tile is already cached, so eviction keeps the tiles
	        	// currently on screen.
	        	GefragteKacheln = GefragteKacheln + ZuLadendeKachel + ";";

				boolean isKachelAmLaden = true;

				if ( ! KachelnAmLaden.containsKey( ZuLadendeKachel)) isKachelAmLaden = false;

				// While a download is pending the cache is not consulted; a failed download leaves
				// the shared empty tile cached under this key, and that counts as a hit here.
				if ( ! isKachelAmLaden) {

					tempKachel = KachelArray.get(ZuLadendeKachel);
					
					if ( tempKachel != null) leereKachelLaden = false;
					
				}

				if ( (isKachelAmLaden)||(tempKachel != null))
	         	{

	         	} 

				else
	         	{ 
					/* MapDb */
					if ( globalRef.SdMapsDir != null ) {

						// The database is opened per tile and named by OType, the same name
						// internetFinish and SaveOverlayOnDb write to.
						KachelDb kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), OType, 1);



						if (kachelDb.ExistKey(ZuLadendeKachel)) {
							tempKachel = kachelDb.GetKachel(ZuLadendeKachel);
							if (tempKachel != null) {

								int iNetopacity = 0;
								if (OType.equals("HikeApp_CH")) {
									iNetopacity = globalRef.HikeAppCh;
								}
								if (OType.equals("VeloApp_CH")) {
									iNetopacity = globalRef.VeloAppCh;
								}
								if (OType.equals("Steep_CH")) {
									iNetopacity = globalRef.SteepCh;
								}

								// Alpha is applied here with the per-type global value, so the
								// tile is cached with setAlpha false and without a redraw, since
								// the caller already has the bitmap.
								tempKachel = Constants.AddAlpha(tempKachel, iNetopacity);
								
								addImageToKachelArray(tempKachel,
							    		   ZuLadendeKachel, false, false);
								leereKachelLaden = false;
							}
						}

					}

	         	} 

				// Reached with tempKachel still null on a cache miss that the database did not
				// satisfy, or when no maps directory is set.
				if ( (!isKachelAmLaden) && (tempKachel == null) && (globalRef.KartenVomServerLaden) &&
						( KachelnAmLaden.size() < 20) ) {

					//Kachel vom Server laden 

					String kachelUrl = OverInfo.KachelNummerToOverlayFile( X, Y, globalRef.Server, AktuelleKarte, this);

					//MS5
					kachelUrl=kachelUrl.replace("www.", "ms5.");

					DownloadInternetDataThread downloadInternetDataThread = new  DownloadInternetDataThread (this,
							ZuLadendeKachel,
							kachelUrl);
						
					// Registered before start, so a repeated request for the same key during the
					// download finds it pending and does not download it twice.
					KachelnAmLaden.put( ZuLadendeKachel, downloadInternetDataThread);
					downloadInternetDataThread.timeoutTime = 60f;

					downloadInternetDataThread.start();
					
				}

			     // The downloaded tile arrives later through internetFinish; until then the caller
			     // draws the empty tile.
			     if (( leereKachelLaden )||( tempKachel == null)) tempKachel = AktuelleKarte.LeereKachel; 
				
					
			} // if ( ZuLadendeKachel == null)/else
			

		} catch (Exception e) {

			tempKachel = AktuelleKarte.LeereKachel; 
			
		} 

		return tempKachel;

	}

	/**
	 * Clears the pending entry first, so later loadKachelBitmap calls consult the cache. When the
	 * cache list already holds more than maxKacheln keys, one entry is evicted: the oldest key not
	 * in GefragteKacheln, or the oldest key when every key is requested. The new key is appended
	 * after that.
	 */
	private void addImageToKachelArray(Bitmap bitmap, String key, boolean mapRefresh, boolean setAlpha)
	{
		try {
			KachelnAmLaden.remove(key);
		  } catch (NullPointerException ne) {
		   
		  } catch (Exception e) {
		   
		  } 
		
		if ( key != null && bitmap != null )
		{

			if ( setAlpha)
			{

				bitmap = Constants.AddAlpha( bitmap, this.Opacity);

				KachelArray.put(key, bitmap);
			}
			else
			{
				KachelArray.put(key, bitmap);
			}
	
			if ( (KachelArrayFiFo.size()) > maxKacheln)
			{
				int arraySize = KachelArrayFiFo.size();
			
				int i = 0; 
			
				// Bevorzugt eine Kachel loeschen, die gerade nicht angefragt ist
				for (i = 0; i < arraySize; i++) {
				
					String LoeschKachelKandidat = KachelArrayFiFo.get(i);
								
					// A plain substring test against the semicolon-delimited request string.
					if ( GefragteKacheln.contains(LoeschKachelKandidat) == false ) break;
				
				}
			
			
				if ( i >= KachelArrayFiFo.size()) i = 0 ; 
						
				String LoeschKachel = KachelArrayFiFo.get(i);

				KachelArrayFiFo.remove(i);
			
				Bitmap kachel = KachelArray.get(LoeschKachel);
			
				// the shared empty tile of a failed download is drawn elsewhere too
				if (kachel != null && kachel != AktuelleKarte.LeereKachel) kachel.recycle();
			
				KachelArray.remove(LoeschKachel);
		
			}

			KachelArrayFiFo.add(key);
		}


		// Once no download is pending, the request history restarts, so only tiles asked for after
		// that are protected from eviction.
		if (KachelnAmLaden.size() == 0)
		{
			GefragteKacheln = ";";
		}

		if (mapRefresh)
		{
			mapCanvasMapView.mapRefresh(true);
		}
	}

	/**
	 * Frees all cached bitmaps except the shared empty tile and forgets pending downloads and
	 * requests; downloads already running still report back through the callbacks.
	 */
	public void loescheAlleKachelnImKachelArray() {

		for (String key : KachelArray.keySet()) {

			Bitmap bitmapZumLoeschen = KachelArray.get(key);

			if (bitmapZumLoeschen != null && bitmapZumLoeschen != AktuelleKarte.LeereKachel) bitmapZumLoeschen.recycle();

		}


		KachelArray.clear();
		KachelnAmLaden.clear();
		KachelArrayFiFo.clear();

		GefragteKacheln = ";";
		System.gc();
	}



	@Override
	public synchronized void internetFinish(String key, InputStream returnStream) {

		boolean streamAufDiscGespeichert = false;



		try {

			KachelDb kachelDb = new KachelDb ( globalRef.appContext, globalRef.SdMapsDir.toString(), OType, 1);

			kachelDb.InsertOrUpdateKachel(key, returnStream);

			streamAufDiscGespeichert = true;

			if ( kachelDb.ExistKey(key))
			{
				Bitmap bitmap = kachelDb.GetKachel(key);
				addImageToKachelArray(bitmap, key, true, true);
			}


		} catch (OutOfMemoryError e) {

			Constants.AppendLog("OverlayKachelFactory internetFinish SaveOnDisk", "OutOfMemoryError");

			if ( zuwenigSpeicherGemeldet == false) {

				zuwenigSpeicherGemeldet = true;

				globalRef.mapCanvas.zeigeAlertMitArg2( R.string.sz_Zuwenig_Speicher_);

			}

		} catch (Exception e) {

			Constants.AppendLog("KachelFactory internetFinish SaveOnDisk", "Unbekannter Fehler");

		}

		// Reached only when the database step threw before the write completed.
		if ( streamAufDiscGespeichert == false) {

			try {

				Bitmap kachel = ReadStreamViaFile( returnStream);

					addImageToKachelArray(kachel, key, true, true);

			} catch (OutOfMemoryError e) {

				Constants.AppendLog("KachelFactory internetFinish Kachel", "OutOfMemoryError");

				if ( zuwenigSpeicherGemeldet == false) {

					zuwenigSpeicherGemeldet = true;

					globalRef.mapCanvas.zeigeAlertMitArg2( R.string.sz_Zuwenig_Speicher_Internet_);

				}

			} catch (Exception e) {
				Constants.AppendLog("KachelFactory internetFinish Kachel", "Unbekannter Fehler");

			}
		}
		// also when nothing was cached (empty reply, no key in the database, out of memory), so
		// the tile is asked for again
		KachelnAmLaden.remove(key);

		try {

			// Every success clears the whole fail list, so all tiles that failed so far are
			// requested again on their next draw.
			if ( FailKacheln.length() > 0) {

				String [] singleFailKachel = TextUtils.split( FailKacheln, ";");

				FailKacheln = "";

				for ( int i = 0; i < singleFailKachel.length; i++) {

					if ( singleFailKachel[i].length() > 0) {

						KachelArray.remove( singleFailKachel[i]);
						KachelArrayFiFo.remove( singleFailKachel[i]);

					}

				}

			}

		} catch (Exception e) {
			Constants.AppendLog("KachelFactory internetFinish Fail-Kachel", "Unbekannter Fehler");

		}



	}

	@Override
	public synchronized void internetFail(String key) {

		try {

			Constants.AppendLog("KachelFactory Fail", key);

			addImageToKachelArray( AktuelleKarte.LeereKachel, key, true, false);

			// Past 2000 characters the list is cut to its first 11 entries, which are the newest
			// because keys are prepended.
			if ( FailKacheln.length() > 2000) {

				String [] singleFailKachel = TextUtils.split( FailKacheln, ";");

				FailKacheln = "";

				for ( int i = 0; ((i < singleFailKachel.length)&&(i < 11)); i++) {

					if ( singleFailKachel[i].length() > 0) {

						FailKacheln = FailKacheln + singleFailKachel[i] + ";";

					}

				}

			}

			if ( FailKacheln.contains(key + ";") == false) {

				FailKacheln = key + ";" + FailKacheln;

			}


		}
		catch(Exception e)
		{

		}
	}


	/**
	 * Stores a tile stream under tmpKey in the database named by the overlay's OType, the same
	 * database that loadKachelBitmap reads.
	 */
	public static void SaveOverlayOnDb(Context context,
									   OverInfo overlay,
									   String SdMapsDir, 
									   String tmpKey,
									   InputStream inputStream){

		KachelDb kachelDb = new KachelDb ( context, SdMapsDir, overlay.OType, 1);

		kachelDb.InsertOrUpdateKachel(tmpKey, inputStream);

	}

		/**
		 * Builds the download address: Path, the tile key and DateiFormat, prefixed with Server
		 * unless the map uses OSM. For example layer 13, X 7, Y 42 on an OSM map gives
		 * "Over/HikeApp/CH/13/7/42.png". Any exception leaves an empty string.
		 */
		public static String KachelNummerToOverlayFile(double X, double Y, String Server, MapInfo cAktuelleKarte, OverInfo overlay)
	{


		String kachelDateiName = "";
		Boolean oLokalOsm = false;

		try {

			if ( cAktuelleKarte.CalcSys.equals("OSM"))
			{
				oLokalOsm = true;
			}

			if ( oLokalOsm)
			{
					kachelDateiName = overlay.Path + KachelNummerToOverlayKey(
													X,
													Y,
													cAktuelleKarte
							) + overlay.DateiFormat;
			} else
			{
				kachelDateiName = Server +
						overlay.Path +
										KachelNummerToOverlayKey(
										X,
										Y,
										cAktuelleKarte
										) + overlay.DateiFormat;
			}

		}
		catch(Exception e){
			
			// No Action
		}

		return kachelDateiName;
	}

	/**
	 * OSM and Lok maps give an unpadded key such as "13/7/42"; other systems pad X and Y to three
	 * digits, giving "13/007/042". The fractional part of X and Y is dropped by the int cast.
	 */
	public static String KachelNummerToOverlayKey(double X, double Y, MapInfo cAktuelleKarte)
	{

		String tmpKey = null;

		Boolean oLokalOsm = false;

		if ( cAktuelleKarte.CalcSys.equals("OSM"))
		{
			oLokalOsm = true;
		} else {
			if ( cAktuelleKarte.CalcSys.equals("Lok")) oLokalOsm = true;
		}

		if ( oLokalOsm)
		{
			tmpKey = String.format(	"%d/%d/%d",
									cAktuelleKarte.Layer,
									(int)X,
									(int)Y
			);
		}
		else
		{
			tmpKey = String.format(	"%d/%03d/%03d",
									cAktuelleKarte.Layer,
									(int)X,
									(int)Y
			);
		}

		return tmpKey;

	}


	/**
	 * Takes the bytes from Kachel.readBytes, writes them to a temporary file named after the map
	 * type, reads that file back in full and decodes it. It returns null when no more than one
	 * byte arrives, when the file cannot be written or fully read back, or when decoding fails.
	 */
	synchronized Bitmap ReadStreamViaFile(InputStream in)
	{
		Bitmap kachel = null;
		byte[] zwischenspeicher = null;

		String tmpDatei = globalRef.appContext.getFilesDir() + "/tmp_" + AktuelleKarte.MType + "_overlay.png";    // Für versch. Karten andere Tmp-Dateien

		try {

			zwischenspeicher = Kachel.readBytes(in);

		}
		catch (IOException e1)
		{
			// NoAction
		}

		if (zwischenspeicher!= null && zwischenspeicher.length > 1)
		{

			try
			{
				FileOutputStream fos = new FileOutputStream(tmpDatei);
				fos.write(zwischenspeicher);
				fos.close();

			}
			catch(FileNotFoundException e){
				return null;
			}
			catch(IOException ioe){
				return null;
			}

			try {
				File file = new File(tmpDatei);
				InputStream is = new FileInputStream(file);

				long length = file.length();

				zwischenspeicher = null;

				zwischenspeicher = new byte[(int)length];

				// Read in the bytes
				int offset = 0;
				int numRead = 0;
				try {
					// A single read may return fewer bytes than asked for, so the loop continues
					// until the buffer is full or the stream ends.
					while (offset < zwischenspeicher.length
							&& (numRead = is.read(zwischenspeicher, offset, zwischenspeicher.length - offset)) >= 0) {
						offset += numRead;
					}

				} catch (IOException e) {

					// IO beim Lesen
					zwischenspeicher = null;
				}
				finally {
					try {
						is.close();
					} catch (IOException e) {
						zwischenspeicher = null;
					}
				}

				// Ensure all the bytes have been read in
				if (offset < zwischenspeicher.length) {

					// Konnte nicht vollstaendig gelesen werden
					zwischenspeicher = null;
				}


			}
			catch (FileNotFoundException ex) {

				zwischenspeicher = null;
			}

			if (zwischenspeicher != null)
			{
				try
				{

					BitmapFactory.Options bitOp = new 	BitmapFactory.Options();

					bitOp.inDither = false;
					bitOp.inPurgeable = true;     //Tell to gc that whether it needs free memory, the Bitmap can be cleared
					bitOp.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
					bitOp.inTempStorage = new byte[128 * 1024];
					// decodeByteArray returns null for data it cannot decode, which the caller
					// passes on to addImageToKachelArray, where a null bitmap is not cached.
					kachel = BitmapFactory.decodeByteArray(zwischenspeicher, 0, zwischenspeicher.length, bitOp);


					zwischenspeicher = null;
				}
				catch(java.lang.IllegalArgumentException e)
				{

					kachel = null;

				} catch (Exception e) {

					kachel = null;

				}

				zwischenspeicher = null;
			}
		}

		return kachel;
	}

}
