/*
 * Describes one map tile or overlay tile to fetch and handles the result of its download.
 * CalcKachelNamen with CalcKachelParams, or CalcOverlayNamen, fill in the tile numbers, the phone
 * and server names and the cost fields from a MapInfo. KachelDownload copies the names from a
 * prepared record into this one and starts a DownloadInternetDataThread with this object as its
 * callback. The thread later calls internetFinish or internetFail, which post the outcome to the
 * handler that KachelDownload stored, so KachelDownload must run first. Map tiles are keyed by
 * their phone file path, and overlays by "type@key".
 */
package Records;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KachelDb;

import android.os.Handler;

import com.Brimebex.GPSTracks;
import com.Brimebex.Kachel;
import com.Brimebex.MapInfo;
import com.Brimebex.OverInfo;

import java.io.File;
import java.io.InputStream;

public class KachelZumDownloadenRecord implements DownloadInternetDataThreadInterface {

	private Handler downloadManagerHandler;
	public String ServerKachelName = "";
	public String HandyKachelName = "";
	public String KachelName = "";
	public String Prefix = "";
	public int X = 0;
	public int Y = 0;
	public int LokalDownload = 0;
	public double KachelFlacheInKm2 = 0;
	public int AnzahlKmProJeton = 0;
	public int JetonKosten = 0;
	public int anzahlDownloadVersuche = 0;
	public String MapShortInfo = "";
	public Boolean IsOverlay = false;

	public void CalcKachelNamen(int x, int y, MapInfo aktuelleKarte,
			int anzahlKmProJeton) {
		int Xi, Yi;

		// Turns a pixel position into a tile number by dividing by the tile width. For example, x
		// = 1000 with KachelBreite 256 gives tile 3.
		Xi = (int) Math.floor(x / aktuelleKarte.KachelBreite);
		Yi = (int) Math.floor(y / aktuelleKarte.KachelBreite);

		CalcKachelParams(Xi, Yi, aktuelleKarte, anzahlKmProJeton);
	}

	public void CalcKachelParams(int Xi, int Yi, MapInfo aktuelleKarte, int anzahlKmProJeton) {
		
		
			GlobalRef globalRef = GPSTracks.getInstance().globalRef;
			
		
			X = Xi;
			Y = Yi;
			LokalDownload = aktuelleKarte.LokalDownload;
			HandyKachelName = Kachel.KachelNummerToMobileFile(X, Y, aktuelleKarte,globalRef.SdMapsDir);
			KachelName = Kachel.KachelNummerToName(X, Y, aktuelleKarte);
			ServerKachelName = Kachel.KachelNummerToFile(X, Y, globalRef.Server,
					aktuelleKarte);
			
			
			ServerKachelName = ServerKachelName.replace("www.", "ms5.");
			Prefix = aktuelleKarte.Prefix;
			// The tile edge in km is PixelBreiteMeter * KachelBreite / 1000, and the next line
			// squares it to get the area. For example, 10 m pixels and 256-pixel tiles give a 2.56
			// km edge and 6.5536 km².
			KachelFlacheInKm2 = aktuelleKarte.PixelBreiteMeter
					* aktuelleKarte.KachelBreite / 1000.0d;
			KachelFlacheInKm2 = KachelFlacheInKm2 * KachelFlacheInKm2;
			AnzahlKmProJeton = anzahlKmProJeton;
			// Any positive AnzahlKmProJeton makes the tile cost one jeton, and zero or less makes
			// it free. The computed area does not enter this cost.
			if (AnzahlKmProJeton > 0) {
				JetonKosten = 1;
			} else {
				JetonKosten = 0;
			}
			MapShortInfo = aktuelleKarte.GetMapShortInfo();
		
	}

	public void CalcOverlayNamen(int x, int y, MapInfo aktuelleKarte, OverInfo OverlayKarte) {
		
		
			GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		
			IsOverlay = true;
			int Xi, Yi;
			Xi = (int) Math.floor(x / aktuelleKarte.KachelBreite);
			Yi = (int) Math.floor(y / aktuelleKarte.KachelBreite);

			X = Xi;
			Y = Yi;
			// Overlay tiles take their key from OverInfo and store the overlay type in
			// HandyKachelName, which KachelDownload later joins to the key with "@".
			KachelName = OverInfo.KachelNummerToOverlayKey(X, Y, aktuelleKarte);
			ServerKachelName = OverInfo.KachelNummerToOverlayFile(X, Y, globalRef.Server,
					aktuelleKarte, OverlayKarte);

			ServerKachelName = ServerKachelName.replace("www.", "ms5.");

			HandyKachelName = OverlayKarte.OType;
			MapShortInfo = OverlayKarte.ShortInfo;
		
	}

	/**
	 * Only the names, LokalDownload and the handler are taken over. The X, Y and cost fields of
	 * this object keep their earlier values. The handler is stored before the thread starts so the
	 * callbacks can post to it.
	 */
	public void KachelDownload(Handler DownloadManagerHandler,
			KachelZumDownloadenRecord neueKachelZumDownloaden) {
		if (neueKachelZumDownloaden.IsOverlay) {
			// Builds "type@key". internetFail and internetFinish split this at "@", and
			// internetFinish uses the part before it as the overlay database name and the part
			// after it as the tile key.
			KachelName = neueKachelZumDownloaden.HandyKachelName + "@" + neueKachelZumDownloaden.KachelName;
			ServerKachelName = neueKachelZumDownloaden.ServerKachelName;
			downloadManagerHandler = DownloadManagerHandler;
			DownloadInternetDataThread kachelDownloader = new 
					DownloadInternetDataThread(this, KachelName, ServerKachelName);
			kachelDownloader.start();
		} else {
			HandyKachelName = neueKachelZumDownloaden.HandyKachelName;
			ServerKachelName = neueKachelZumDownloaden.ServerKachelName;
			LokalDownload = neueKachelZumDownloaden.LokalDownload;
			downloadManagerHandler = DownloadManagerHandler;
			DownloadInternetDataThread kachelDownloader = new 
					DownloadInternetDataThread(this, HandyKachelName, ServerKachelName);
			kachelDownloader.start();
		}
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		

		if(key != null){
			if (isKeyFromMap(key)){
				

				String mobileZuSpeichernderKachelName = key;

				if (returnStream != null) {

					// Takes the three characters just before the last four of the path; a key
					// ending in "0457.png" gives "457". A key shorter than seven characters would
					// throw StringIndexOutOfBoundsException.
					String secondKeyNum = mobileZuSpeichernderKachelName.substring(mobileZuSpeichernderKachelName.length() - 7, mobileZuSpeichernderKachelName.length() - 4);
					
					// Runs only when a stream arrived. With no stream nothing is written, and the
					// existence check below decides the result, so a file already on disk from
					// before still counts as loaded.
					Kachel.Verschluesseln(mobileZuSpeichernderKachelName, returnStream, LokalDownload, Kachel.GetOtpKey(secondKeyNum));                        
				}

				// map tile: 65 = stored, 66 = not stored
				File file = new File(key);
				// Success is judged by whether the file exists after the write, not by any result
				// of the write call.
				if (file.exists()) {
					
					Constants.sendStringMessage(downloadManagerHandler,Constants.MESSAGE_LoadKachel_Geladen,key,"","");
				} else {
					
					Constants.sendStringMessage(downloadManagerHandler,Constants.MESSAGE_LoadKachel_Fail,key,"","");
				}

			}else{

				GlobalRef globalRef = GPSTracks.getInstance().globalRef;
				// keyElements[0] names the overlay database under SdMapsDir, and keyElements[1] is
				// the tile key inside it.
				String[] keyElements = key.split("@");

				KachelDb kachelDb = new KachelDb(globalRef.appContext,
						globalRef.SdMapsDir.toString(), keyElements[0],1);

				// The stream goes to the database without a null check. Success is decided
				// afterwards by ExistKey.
				kachelDb.InsertOrUpdateKachel(keyElements[1], returnStream);
				
				// overlay tile: 76 = stored, 75 = not stored
				if(kachelDb.ExistKey(keyElements[1])){
					
					Constants.sendStringMessage(downloadManagerHandler, Constants.MESSAGE_LoadOverlay_Geladen,keyElements[1],"","");
				}else{
					
					Constants.sendStringMessage(downloadManagerHandler, Constants.MESSAGE_LoadOverlay_Fail,keyElements[1],"","");
				}

			}
		}

	}
	

	@Override
	public void internetFail(String key) {
		
		
		// Reports failure with the same message codes as a missing result in internetFinish.
		// Overlays report only the part of the key after "@".
		if(key != null){
			if(isKeyFromMap(key))
				Constants.sendStringMessage(downloadManagerHandler, Constants.MESSAGE_LoadKachel_Fail,key,"","");
			else {
				
				String[] keyElements = key.split("@");
				Constants.sendStringMessage(downloadManagerHandler,Constants.MESSAGE_LoadOverlay_Fail,keyElements[1],"","");
			}
		}

	}

	/**
	 * A key counts as an overlay only if it contains "@" and no ".png". A tile path that contains
	 * "@" but also ".png" still counts as a map tile.
	 */
	private Boolean isKeyFromMap(String key){
		Boolean isFromMap = true;
		if (key.contains("@") && !key.contains(".png"))
			isFromMap = false;		

		return isFromMap;
	}


}
