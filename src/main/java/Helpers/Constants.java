/*
 * Collects the app's shared constants (data-field slot indices, activity request codes, handler
 * message codes, coordinate-format selectors, geodetic values and download estimates) together
 * with stateless static helpers for time formatting, file I/O, number parsing, URL encoding,
 * connectivity checks, handler messaging and a two-stage character-substitution cipher. Most
 * helpers stand alone. The few that read shared state go through
 * GPSTracks.getInstance().globalRef, so that singleton must be set up before they are called.
 * Verschluesseln and Entschluesseln only round-trip when both sides pass the same number, and
 * PwVerschluesselnFuerAspx ties that number to the day of the year. File helpers report failure
 * through false, 0 or empty strings instead of throwing.
 */
package Helpers;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

//Global konstanten

public class Constants {

	//allgemeines
	public static final int		TWO_MINUTES					= 1000 * 2 * 60;

	//definitionen
	public static final String	MAIN_PACKAGE				= "com.Brimebex";
	/**
	 * Compile-time switches; because they are static final booleans, code guarded by them is left
	 * out of the build entirely while they stay false.
	 */
	public final static boolean	DEBUG_EIN					= false;
	public final static boolean	WRITE_APPENDLOG_EIN			= false;
	/**
	 * Mean Earth radius in kilometres, so any distance computed with it comes out in km rather
	 * than metres.
	 */
	public static final int		ErdRadius					= 6371;		//km
	public static final int		NOTI_Multimedia				= 1;
	public static final int		NOTI_Aufzeichnung			= 2;
	/**
	 * Multiply radians by rad2deg to get degrees and degrees by deg2rad to get radians; e.g.
	 * Math.PI / 2 * rad2deg gives 90.
	 */
	public static final double	rad2deg						= 180 / Math.PI;
	public static final double	deg2rad						= Math.PI / 180;
	public static final int		AufzeichnungsStatus_Aus		= 0;
	public static final int		AufzeichnungsStatus_Ein		= 1;
	public static final int		HUMAN_POI					= 1;
	public static final int		NADEL_POI					= 2;

	public static final String	ActiveLogFile				= "ActiveLog";
	public static final String	AdSenseKampagneFile			= "AdSenseKampagne";
	public static final String	SingleTrackFile				= "SingleTrack";
	public static final String	MobileMapsLogoDir			= "Produkte/Maps/";
	public static final String	MobileAdSenseDir			= "AdSenseKampagneLogo_";
	public static final String	MobileWerbelogoDir			= "werbelogo_";
	public static final String	MobileMultimediaDir			= "Multimedia_";
	public static final String	MobilePoiDir				= "Poi_";
	public static final String	MobileTrackDir				= "Track_";
	public static final String	MobileTourenFotosDir		= "TourenFotos_";
	public static final String	MobileTourenFotosDirThumb	= "TourenFotos_Thumb_";
	public static final String	MAPSERVER_MS5				= "ms5.";
	public static final String	VERSION						= "2.31";	//brimebex
	/**
	 * Length of the data-field value table; every Datenfelder index below lies between 0 and 23,
	 * so each one fits inside an array of this size.
	 */
	public static final int		ANZAHL_DATENFELDER_INHALTE	= 24;

	public static final boolean	IS_BRIMEBEX				= true;		// Brimebex
	public static final boolean	IS_HKFMAPS					= false;	// Version = hkfMaps 

	// Datenfelder
	public static final int		KARTE_KOX					= 9;
	/**
	 * Each Datenfelder constant is a slot number in that table, so a new field needs a value below
	 * ANZAHL_DATENFELDER_INHALTE that no other field already uses.
	 */
	public static final int		KARTE_KOY					= 10;
	public static final int		GOTO_DISTANZ				= 11;
	public static final int		GOTO_GRAD					= 12;
	public static final int		GOTO_RICHTUNG				= 13;
	public static final int		GOTO_ZIEL_SEKUNDEN			= 14;
	public static final int		GOTO_ZIEL_UHRZEIT			= 15;
	public static final int		GPS_GESCHWINDIGKEIT			= 0; //Kmh
	public static final int		GPS_HOHE					= 2; //m
	public static final int		GPS_HOHE_GENAUIGKEIT		= 3; //m  	
	public static final int		GPS_GRAD					= 4; //N46 48,00000
	public static final int		GPS_RICHTUNG				= 5;
	public static final int		GPS_KOX						= 6;
	public static final int		GPS_KOY						= 7;
	public static final int		GPS_GENAUIGKEIT				= 8;
	public static final int		TRIP_WEGSTRECKE				= 18; //m
	public static final int		TRIP_STOPPUHR_SEC			= 19; //s
	public static final int		TRIP_PACE					= 20;
	public static final int		TRIP_AUFSTIEG_M				= 21;
	public static final int		TRIP_ABSTIEG_M				= 22;
	public static final int		UHRZEIT						= 23;
	public static final int		TAG_WEGSTRECKE				= 16;
	public static final int		ACTIV_LOGPOINTS				= 17;

	// Karte/menu
	public static final int		IntentSuchenMenu			= 1;
	/**
	 * Request codes for activities started from the map and its menus; across this group and the
	 * options group below, no value repeats, so a returned result can be told apart by its code
	 * alone.
	 */
	public static final int		IntentSuchenMenuTouren		= 2;
	public static final int		IntentTourFotos				= 0;
	public static final int		IntentSuchenMenuPoisOberkats	= 5;
	public static final int		IntentSuchenMenuPois		= 6;
	public static final int		IntentSuchenMenuStichwortsuche	= 8;
	public static final int		IntentSuchenStichwortsucheResultate	= 9;
	public static final int		IntentSuchenMenuPartner		= 25;
	public static final int		IntentSuchenMenuQrcode		= 36;
	public static final int		IntentViewForUrl			= 4;
	public static final int		IntentViewForUrlImage		= 40;
	public static final int		IntentEditPoi				= 24;
	public static final int		IntentPoiBeschrieb			= 7;
	public static final int		IntentPoiRouting			= 10;
	public static final int		IntentTourBeschrieb			= 3;
	public static final int		IntentEigeneTourSpeichernHandy	= 27;
	public static final int		IntentSuchenMenuPhoneTouren		= 26;
	public static final int		IntentSuchenMenuPhonePois	= 28;

	//Optionen Karte
	public static final int		IntentKonfigMenu			= 11;
	public static final int		IntentKonfigLoginGpsTracks	= 14;
	public static final int		IntentKonfigEinstellungen	= 12;
	public static final int		IntentKonfigFarben			= 13;
	public static final int		IntentKonfigAllgemein		= 15;
	public static final int		IntentKonfigKarten			= 16;
	public static final int		IntentKonfigOverlay			= 37;
	public static final int		IntentKonfigKartenHkf		= 18;
	public static final int		IntentKonfigKartenKpa		= 33;
	public static final int		IntentKonfigKartenSub		= 34;
	public static final int		IntentKartenSpeichern		= 17;
	public static final int		IntentHkfKarteSpeichern		= 19;
	public static final int		IntentOverlaySpeichern		= 39;
	public static final int		IntentKartenLoeschen		= 20;
	public static final int		IntentOverlayLoeschen		= 38;
	public static final int		IntentKonfigTouren			= 21;
	public static final int		IntentKonfigUber			= 30;
	public static final int		IntentWerbepartner			= 29;
	public static final int		IntentQrCode				= 35;
	public static final int		IntentDatenfeldEdit			= 41;

	//Messages
	public final static int		MESSAGE_ALERT_NICHTSGEFUNDEN				= 4;
	/**
	 * Handler message codes travel in Message.arg1 (see sendMessage) or under the "MsgKey" bundle
	 * entry (see sendStringMessage). The values 1, 3 and 5 are each given to two names here, so a
	 * handler that receives messages for both names sees the same number for them.
	 */
	public final static int		MESSAGE_ALERT_KEININTERNET					= 5;
	public static final int		MESSAGE_KACHELN								= 3;
	public final static int		MESSAGE_SATELLITEN							= 5;
	public final static int		MESSAGE_TABLE_REFRESH						= 3;
	public final static int		MESSAGE_WARNUNG								= 1;
	public final static int		MESSAGE_MESSAGELABEL_FADEOUT				= 1;
	public final static int		MESSAGE_MESSAGE_DISPLAY						= 2;
	public final static int		MESSAGE_UNLOCKBUTTON_FADEOUT				= 0;
	public static final int		MESSAGE_ACTION_CLOSEACTIVITY				= 6;
	public static final int		MESSAGE_ACTION_REFRESHVIEW					= 7;
	public static final int		MESSAGE_ACTION_ADDIMAGE						= 8;
	public static final int		MESSAGE_ACTION_STARTANIMATION				= 9;
	public static final int		MESSAGE_ACTION_STARTODERACTIVITY			= 10;
	public static final int		MESSAGE_ACTION_CLOSEALL						= 11;
	public final static int		MESSAGE_NOVALID_USER						= 12;
	public final static int		MESSAGE_IN_MESSAGE							= 13;
	public static final int		MESSAGE_REFRESH_VIEW						= 14;
	public static final int		MESSAGE_RECALC_VIEW							= 15;
	public static final int		MESSAGE_ACTION_PREPAREDOWNLOAD				= 16;
	public static final int		MESSAGE_ACTION_STARTDOWNLOAD				= 17;
	public static final int		MESSAGE_ACTION_STOPPDOWNLOAD				= 18;
	public static final int		MESSAGE_FUNCTION_END						= 19;
	public static final int		MESSAGE_ACTION_DELETE_MAPS					= 20;
	public static final int		MESSAGE_DELETEMAPS_IO						= 21;
	public static final int		MESSAGE_DELETEMAPS_FAIL						= 22;
	public static final int		MESSAGE_BITTEWARTEN_START					= 23;
	public static final int		MESSAGE_BITTEWARTEN_STOP					= 24;
	public static final int		MESSAGE_ACTION_DELETE_TOUR					= 25;
	public static final int		MESSAGE_ACTION_FAIL							= 26;
	public static final int		MESSAGE_ACTION_GO							= 27;
	public static final int		MESSAGE_MSTVIEW_VISIBLE						= 28;
	public static final int		MESSAGE_SINGLETRACK_GO						= 29;
	public static final int		MESSAGE_DELETEMAPS_GO						= 30;
	public static final int		MESSAGE_ACTION_DOWNLOADFAIL					= 31;
	public static final int		MESSAGE_SET_NEW_MAP_CENTER					= 32;
	public static final int		MESSAGE_KEIN_GPS							= 33;
	public static final int		MESSAGE_MIT_ARG2							= 34;
	public static final int		MESSAGE_KACHELCACHING_EIN					= 35;
	public static final int		MESSAGE_APP_BEENDEN							= 36;
	public static final int		MESSAGE_AGB_TOUREN_AKZEPTIEREN				= 37;
	public static final int		MESSAGE_MIT_ARG2_TXT						= 38;
	public static final int		MESSAGE_MAP_AND_MASSSTAB_REFRESH			= 39;
	public static final int		MESSAGE_ACTION_TOPODZAHLUNGSPFLICHTIG		= 40;
	public static final int		MESSAGE_ALERT_MULTIMEDIA_DOWNLOAD			= 41;
	public static final int		MESSAGE_ACTION_LOAD_MULTIMEDIA				= 42;
	public static final int		MESSAGE_ALERT_MULTIMEDIA_GESPEICHERT		= 43;
	public static final int		MESSAGE_ACTION_PLAY_MMPOI					= 44;
	public static final int		MESSAGE_MESSAGE_KACHELN_CACHE				= 45;
	public static final int		MESSAGE_MESSAGE_ORIENTATION_LANDSCAPE		= 46;
	public static final int		MESSAGE_LoadTourFromServer_Geladen			= 47;
	public static final int		MESSAGE_LoadTourFromServer_Fail				= 48;
	public static final int		MESSAGE_DOWNLOAD_Beendet					= 49;
	public static final int		MESSAGE_AddToDownloadQueue					= 50;

	/**
	 * Loader results come in pairs, one code for loaded and the next for failed, so a handler can
	 * branch on a single number per outcome.
	 */
	public static final int		MESSAGE_LoadPoiFoto_Geladen					= 51;
	public static final int		MESSAGE_LoadPoiFoto_Fail					= 52;
	public static final int		MESSAGE_LoadPoiTon_Geladen					= 53;
	public static final int		MESSAGE_LoadPoiTon_Fail						= 54;

	public static final int		MESSAGE_LoadPrivateTourFromServer_Geladen	= 55;
	public static final int		MESSAGE_LoadPrivateTourFromServer_Fail		= 56;
	public static final int		MESSAGE_LoadNetzwerkFromServer_Geladen		= 57;
	public static final int		MESSAGE_LoadNetzwerkFromServer_Fail			= 58;
	public static final int		MESSAGE_LoadPoiFromServer_Geladen			= 59;
	public static final int		MESSAGE_LoadPoiFromServer_Fail				= 60;
	public static final int		MESSAGE_LoadTourenThumb_Geladen				= 61;
	public static final int		MESSAGE_LoadTourenThumb_Fail				= 62;
	public static final int		MESSAGE_LoadPoiThumb_Geladen				= 63;
	public static final int		MESSAGE_LoadPoiThumb_Fail					= 64;
	public static final int		MESSAGE_LoadKachel_Geladen					= 65;
	public static final int		MESSAGE_LoadKachel_Fail						= 66;
	public static final int		MESSAGE_SendPrivateTourToServer_Geladen		= 67;
	public static final int		MESSAGE_SendPrivateTourToServer_Fail		= 68;
	public static final int		MESSAGE_SendPrivatePoiToServer_Geladen		= 69;
	public static final int		MESSAGE_SendPrivatePoiToServer_Fail			= 70;
	public static final int		MESSAGE_LoadPrivatePoiFromServer_Geladen	= 71;
	public static final int		MESSAGE_LoadPrivatePoiFromServer_Fail		= 72;
	public static final int		MESSAGE_EnthaltSonderzeichen				= 73;
	public static final int		MESSAGE_MESSAGE_STEEP_CH					= 74;
	public static final int		MESSAGE_LoadOverlay_Fail					= 75;
	public static final int		MESSAGE_LoadOverlay_Geladen					= 76;
	public static final int		MESSAGE_COLOR_SET							= 77;
	public static final int		MESSAGE_COLOR_RESET							= 78;
	public static final int		MESSAGE_ALERT_FILTER_NICHTSGEFUNDEN			= 79;

	public static final int		MESSAGE_MESSAGE_VeloApp_CH					= 80;
	public static final int		MESSAGE_MESSAGE_HikeApp_CH					= 81;

	//Mapview

	public final static int		SWISS_GRID									= 3;
	public final static int		VMAX										= 1;
	/**
	 * Coordinate display format selectors 0 to 2; SWISS_GRID above takes 3 in the same numbering,
	 * so a new format needs a value not already used.
	 */
	public final static int		DEZIMALGRAD									= 0;
	public final static int		DEZIMALMINUTEN								= 1;
	public final static int		DEZIMALSEKUNDEN								= 2;

	/**
	 * UTM central-meridian scale factor and the WGS84 ellipsoid semi-major and semi-minor axes in
	 * metres, the inputs of a transverse Mercator projection.
	 */
	public final static double	UTMScaleFactor								= 0.9996;
	public final static double	sm_a										= 6378137.0;
	public final static double	sm_b										= 6356752.314;

	//Totale Standart Einstellungen --------------------
	public final static double	DownloadzeitProKachelSekunden				= 0.14;
	public final static double	DownloadzeitProOverlaySekunden				= 0.14;

	public final static double	SpeicherbedarfKachelMB						= 0.02;
	public final static double	SpeicherbedarfOverlayMB						= 0.008;

	//Layouts
	public final static int		FeldHohe									= 48;

	public static final int		AlleTourenArray								= 0;
	public static final int		AlleStichworteArray							= 1;
	public static final int		AllePartnerContentArray						= 2;
	public static final int		AlleWwwTourenArray							= 3;

	public static final int		AUTOPLAY_POI								= 3;

	/**
	 * Name of the SharedPreferences file that setAppSettings writes into through the editor of the
	 * prefs it is given.
	 */
	public static final String	PREFS_NAME									= "com.Brimebex.prefs";
	public static final long	AutoSaveInterval							= 300;

	/**
	 * Overlay types double as positions in the "@"-separated GlobalRef.OverlayLastUpdate list read
	 * by extractOverlayLastUpdate, so their order must match that list.
	 */
	public final static int		OVERLAY_HikeApp								= 0;
	public final static int		OVERLAY_VeloApp								= 1;
	public final static int		OVERLAY_Steep								= 2;

	/**
	 * Substitution alphabets for the private Verschluesseln/Entschluesseln pair: a character's
	 * position in OTP_KEY_NUM is shifted by 40 and its position in OTP_KEY_TXT by 64. Each
	 * alphabet must contain no repeated character, because encoding uses the first indexOf hit and
	 * decoding maps a code back to exactly one position.
	 */
	public static final String	OTP_KEY_TXT									= "BwaNogUvpI@A|nJeuzVfD\\mE]CWc}tKdsxyO^L[XhPF_`G{RrQjSiZlHYkTqbM";
	public static final String	OTP_KEY_NUM									= "1(8)*7+,0-6./349:;5<2";
	public static final int		OTP_KEY_SIG									= 1;

	/**
	 * Formats the current moment with the given SimpleDateFormat pattern in the default locale and
	 * time zone; an invalid pattern makes the constructor throw IllegalArgumentException.
	 */
	public static String		zeitJetzt(String Zeitpeziffer) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(Zeitpeziffer);
		return sdf.format(cal.getTime());
	}

	/**
	 * Returns epoch seconds shifted by the default zone's raw offset, plus a further 3600 s while
	 * daylight saving time is in effect, giving a local wall-clock count. Example: a raw offset of
	 * 3,600,000 ms during summer time adds 3600 + 3600 = 7200 s.
	 */
	public static long secSeit1970() {
		Date now = new Date();
		long sec = 0;
		long Offset = 0;
		Offset = TimeZone.getDefault().getRawOffset();
		sec = (System.currentTimeMillis() + Offset) / 1000;
		if (TimeZone.getDefault().inDaylightTime(now)) {
			sec = sec + 3600;
		}
		return sec;
	}

	/**
	 * Millisecond counterpart of secSeit1970 with the same offset and daylight saving steps, so
	 * dividing its result by 1000 matches secSeit1970 apart from truncation at a second boundary.
	 */
	public static long milliSecSeit1970() {
		Date now = new Date();
		long milisec = 0;
		long Offset = 0;
		Offset = TimeZone.getDefault().getRawOffset();
		milisec = System.currentTimeMillis() + Offset;
		if (TimeZone.getDefault().inDaylightTime(now)) {
			milisec = milisec + 3600000;
		}
		return milisec;
	}

	/**
	 * Encodes the current month as yearsSince2015 * 100 + Calendar.MONTH, where the month is
	 * 0-based; e.g. a year offset of 2 in March (MONTH = 2) gives 202. Values therefore compare in
	 * chronological order, but subtracting two of them does not give a month count.
	 */
	public static int monateSeit2015() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR) - 2015;
		int month = cal.get(Calendar.MONTH);
		return year * 100 + month;
	}

	/**
	 * Renders decimal hours as whole hours plus a quarter glyph, rounding the fraction up to the
	 * next quarter: 2.1 gives "2¼", 2.4 gives "2½", 2.6 gives "2¾" and 2.8 rolls over to "3".
	 */
	public static String DezimalZeitInHHBruch(double dZeit) {
		String szZeit = "";
		String szViertel = "";
		double dMin = 0;
		double dSec = 0;

		dMin = Math.floor(dZeit);
		dSec = dZeit - dMin;
		// The checks run from the largest threshold down, so each fraction lands in the first band
		// it exceeds; a fraction of exactly 0.5 falls into the "½" band because the comparisons
		// are strict.
		if (dSec > 3d / 4d) {
			dMin += 1;
			szViertel = szViertel + "";
		} else if (dSec > 1d / 2d) {
			szViertel = szViertel + "¾";
		} else if (dSec > 1d / 4d) {
			szViertel = szViertel + "½";
		} else if (dSec > 0) {
			szViertel = szViertel + "¼";
		} else {
			szViertel = szViertel + "";
		}
		// The hour digits are left out when they are zero and a glyph follows, so 0.3 becomes "½"
		// and not "0½"; the next check keeps a plain 0.0 from turning into an empty string by
		// writing "0".
		if (dMin > 0) {
			szZeit = szZeit + String.format("%d", (int) dMin);
		}
		if (dMin == 0 && szViertel.length() == 0) {
			szZeit = szZeit + String.format("%d", (int) dMin);
		}
		szZeit = szZeit + szViertel;
		return szZeit;
	}

	/**
	 * Example: 1.5 gives "1:30:00h", and 0.25 gives "15:00min" because the hour part and its colon
	 * are only written when at least one whole hour exists, and the unit suffix switches with it.
	 */
	public static String DezimalZeitInHHMMSS(double dZeit) {
		//Konvertierte dezimale Zeit in h:min:Sec
		String szZeit = "";
		String szEinheit = "min";
		double dMin = 0;
		double dSec = 0;
		dMin = Math.floor(dZeit);
		if (dMin > 0) {
			szZeit = szZeit + String.format("%d", (int) dMin);
			szZeit = szZeit + ":";
			szEinheit = "h";
		}

		// The fractional hour times 60 gives minutes; their fractional part times 60 then gives
		// seconds, each floored and padded to two digits.
		dSec = (dZeit - dMin) * 60;
		dMin = Math.floor(dSec);
		szZeit = szZeit + String.format("%02d", (int) dMin);
		szZeit = szZeit + ":";

		dSec = (dSec - dMin) * 60;
		dMin = Math.floor(dSec);
		szZeit = szZeit + String.format("%02d", (int) dMin);
		szZeit = szZeit + szEinheit;
		return szZeit;
	}

	/**
	 * Writes the string as the whole file content and returns true only when the parent directory
	 * exists or was created and the write finished without an IOException.
	 */
	public static boolean writeTextFile(String szPfadDateiname, String idInhalte) {

		boolean Erfolgreich = false;
		try {
			// checkDirectory creates any missing parent folders first, since FileWriter cannot
			// create them and would throw.
			if (checkDirectory(szPfadDateiname))
			{
				File file = new File(szPfadDateiname);
				// FileWriter without an append flag truncates an existing file, so append here
				// writes the full new content and nothing from before survives.
				FileWriter fileWriter = new FileWriter(file);
				try {
					fileWriter.append(idInhalte);
					fileWriter.flush();
				} finally {
					fileWriter.close();
				}
				Erfolgreich = true;
			}
		} catch (IOException e) {}
		return Erfolgreich;
	}

	/**
	 * Opens src and hands the stream to copyToFile, closing it in finally whether or not the copy
	 * succeeds; a missing or unreadable src yields false.
	 */
	public static boolean copyFile(File src, File dst) {
		boolean b = false;
		try {
			InputStream in = new FileInputStream(src);
			try {
				b = copyToFile(in, dst);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			b = false;
		}
		return b;
	}

	/**
	 * Copies the stream into destFile in 4096-byte chunks and returns false on any IOException.
	 * The input stream stays open; the caller owns and closes it.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			// An existing target is removed first, so a failed copy leaves either nothing or a
			// partial file, never the previous content.
			if (destFile.exists()) {
				destFile.delete();
			}
			FileOutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.flush();
				try {
					// Forces the written bytes to the storage device before closing; a sync
					// failure is ignored so that a file which was written completely still counts
					// as copied.
					out.getFD().sync();
				} catch (IOException e) {

				}
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the file's lines joined with the line breaks removed, or "" when the file does not
	 * exist. After a read error it returns whatever was read before the error.
	 */
	public static String readTextFile(String filePath) {
		String idContent = "";
		File sourcefile = new File(filePath);

		if (sourcefile.exists()) {
			StringBuffer contents = new StringBuffer();

			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader(sourcefile));

				String text = null;

				//Zeilen ohne Trennzeichen aneinanderhaengen
				while ((text = reader.readLine()) != null) {
					contents.append(text);
				}

			} catch (IOException ex) {
				// Reading stops at the error, but the partial contents are still returned below
				// instead of an empty string.
				ex.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}

			}

			if (contents != null) {
				idContent = contents.toString();
			}
		}
		return idContent;
	}

	/**
	 * Reads until end of stream in 1024-byte chunks and returns all bytes. The stream is not
	 * closed here, and an IOException propagates to the caller.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteStream.write(buffer, 0, len);
		}

		return byteStream.toByteArray();
	}

	/**
	 * Passes param to SynchReader.startRead and returns its answer unchanged.
	 */
	public static String synchronReadFromUrl(String param) {

		SynchReader objReader = new SynchReader();
		String szAntwort = objReader.startRead(param);

		return szAntwort;
	}

	/**
	 * Ensures the parent folder of the given file path exists and returns false only when it could
	 * not be created.
	 */
	public static boolean checkDirectory(String szFile) {
		boolean Erfolgreich = true;
		File file = new File(szFile);
		File dir = file.getParentFile();
		// The path must include a directory part: getParentFile returns null for a bare name such
		// as "a.txt", and dir.exists() would then throw NullPointerException.
		if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) { // isDirectory: gleichzeitig von einem anderen Thread angelegt
			Erfolgreich = false;
		}

		return Erfolgreich;
	}

	/**
	 * Removes the directory tree at this path when it exists; a path that does not exist is
	 * silently ignored.
	 */
	public static void deleteFiles(String szDirektory) {
		File Directory = new File(szDirektory);
		if (Directory.exists()) {
			DeleteRecursive(Directory);
		}
	}

	/**
	 * Returns the length in bytes, or 0 when the file does not exist, so an empty file and a
	 * missing one give the same result.
	 */
	public static long getFileSizeBytes(String szFileName) {
		long FileSize = 0;
		File Datei = new File(szFileName);
		if (Datei.exists()) {
			FileSize = Datei.length();
		}
		return FileSize;
	}

	/**
	 * Deletes children before the directory itself, because File.delete only removes empty
	 * directories. Each delete result is ignored, so one file that cannot be deleted also leaves
	 * its parent folders in place.
	 */
	static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] Kinder = fileOrDirectory.list();
			for (int i = 0; i < Kinder.length; i++) {

				File temp = new File(fileOrDirectory, Kinder[i]);
				if (temp.isDirectory()) {
					DeleteRecursive(temp);
				} else {
					temp.delete();
				}
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * Returns the text between the last sz2Pfad and the last sz3Suchtext, skipping one character
	 * after the first match; e.g. ("/a/b/name.png", "/", ".") gives "name". If the separator is
	 * missing, its index is -1 and the result starts at 0; if the end marker is missing or comes
	 * first, the result is "".
	 */
	public static String getLastPathComponent(String szRefPfad, String sz2Pfad, String sz3Suchtext) {
		int iPfadA = szRefPfad.lastIndexOf(sz2Pfad);
		int iPfadE = szRefPfad.lastIndexOf(sz3Suchtext);
		if (iPfadA < iPfadE) {
			return szRefPfad.substring(iPfadA + 1, iPfadE);
		} else {
			return "";
		}
	}

	/**
	 * URL-encodes for ISO-8859-1 targets; characters outside that charset cannot be represented,
	 * and an unsupported charset returns the input unchanged.
	 */
	public static String stringEncode(String KeyOderValue) {
		try {
			return URLEncoder.encode(KeyOderValue, "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			return KeyOderValue;
		}
	}

	/**
	 * Same as stringEncode but encodes UTF-8 bytes, so "ü" becomes "%C3%BC" instead of the
	 * single-byte "%FC".
	 */
	public static String stringEncodeUtf8(String KeyOderValue) {
		try {
			return URLEncoder.encode(KeyOderValue, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return KeyOderValue;
		}
	}

	/**
	 * Writes to the debug log only when globalRef has isEmulator or the other flag checked here
	 * set; otherwise the call does nothing. Null or empty tag and text are replaced with fixed
	 * placeholder strings so that Log.d always gets non-empty values.
	 */
	public static void AppendLog(String szMeldung1, String szMeldung2) {
		final GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		if (globalRef.isChrigel || globalRef.isEmulator) {
			String szTag = "";
			String szText = "";
			if (szMeldung1 == null || szMeldung1.length() == 0) {
				szTag = "** GPS-TRACKS *****";
			} else {
				szTag = szMeldung1;
			}

			if (szMeldung2 == null || szMeldung2.length() == 0) {
				szText = "***** GPS-TRACKS *****";
			} else {
				szText = szMeldung2;
			}

			Log.d("*** " + szTag, szText);
		}
	}

	/**
	 * Reports whether the active network is both available and connected. A null context, or an
	 * exception from the connectivity service, leaves the result at its initial true.
	 */
	public static boolean checkInternetConnection(Context pContext) {
		boolean idReturn = true;
		if (pContext != null) {
			try {
				ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo is queried three times; the null check on the first call
				// guards the two calls that follow it.
				if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
					idReturn = true;
				} else {
					idReturn = false;
				}
			} catch (Exception ex) {
				AppendLog("Constants checkInternetConnection", "Unbekannter Fehler");
			}
		}
		return idReturn;

	}

	/**
	 * Starts an InternetConnectionBoxer with the given link and selection only when the flag is
	 * true; any exception from creating or starting it is logged and swallowed.
	 */
	public static void internetConnectionBoxingGo(boolean KartenVomServerLaden, String Href, float auswahl) {
		if (KartenVomServerLaden) {
			try {
				InternetConnectionBoxer idInternetConnectionBoxer = new InternetConnectionBoxer();
				idInternetConnectionBoxer.start(Href, auswahl);
			} catch (Exception ex) {
				AppendLog("Constants internetConnectionBoxingGo", "Unbekannter Fehler");
			}
		}
	}

	/**
	 * Logs the Java heap and native heap figures in bytes under the given tag; getMemoryInfo
	 * returns the same six values as text in kB.
	 */
	public static void showMemory(String Meldung) {
		Log.i(Meldung, "maxMemory: " + Runtime.getRuntime().maxMemory());
		Log.i(Meldung, "totalMemory: " + Runtime.getRuntime().totalMemory());
		Log.i(Meldung, "freeMemory: " + Runtime.getRuntime().freeMemory());
		Log.i(Meldung, "nativeHeapSize: " + Debug.getNativeHeapSize());
		Log.i(Meldung, "nativeHeapAllocatedSize: " + Debug.getNativeHeapAllocatedSize());
		Log.i(Meldung, "nativeHeapFreeSize: " + Debug.getNativeHeapFreeSize());
	}

	public static String getMemoryInfo() {
		String Meldung = "";

		// Each value is divided by 1024 before the int cast, so a value such as 5,000,000 bytes
		// shows as 4882 kB, truncated.
		Meldung += "maxMemory: " + (int) (Runtime.getRuntime().maxMemory() / 1024) + " kB\n";
		Meldung += "totalMemory: " + (int) (Runtime.getRuntime().totalMemory() / 1024) + " kB\n";
		Meldung += "freeMemory: " + (int) (Runtime.getRuntime().freeMemory() / 1024) + " kB\n";
		Meldung += "nativeHeapSize: " + (int) (Debug.getNativeHeapSize() / 1024) + " kB\n";
		Meldung += "nativeHeapAllocatedSize: " + (int) (Debug.getNativeHeapAllocatedSize() / 1024) + " kB\n";
		Meldung += "nativeHeapFreeSize: " + (int) (Debug.getNativeHeapFreeSize() / 1024) + " kB\n";
		return Meldung;
	}

	/**
	 * Checks run in this order and the first substring hit wins, so a type containing both "MTB"
	 * and "Fahrrad" maps to the MTB text. contains is case-sensitive, which means "Winterwandern"
	 * does not match "Wandern".
	 */
	public static String getMaphTourenArtText(GlobalRef globalRef, String TourenArt) {
		if (TourenArt.contains("MTB")) {
			return globalRef.getString(R.string.sz_MTB_Karte);
		} else if (TourenArt.contains("Fahrrad")) {
			return globalRef.getString(R.string.sz_Fahrrad_Karte);
		} else if (TourenArt.contains("Wandern")) {
			return globalRef.getString(R.string.sz_Wander_Karte);
		} else if (TourenArt.contains("Alpin")) {
			return globalRef.getString(R.string.sz_Wander_Karte);
		} else if (TourenArt.contains("Nordicwalking")) {
			return globalRef.getString(R.string.sz_Nordic_Karte);
		} else if (TourenArt.contains("Skitouren")) {
			return globalRef.getString(R.string.sz_Winter_Karte);
		} else if (TourenArt.contains("Schneeschuh")) {
			return globalRef.getString(R.string.sz_Winter_Karte);
		} else if (TourenArt.contains("Winterwandern")) {
			return globalRef.getString(R.string.sz_Winter_Karte);
		} else if (TourenArt.contains("Outdoor")) {
			return globalRef.getString(R.string.sz_Wander_Karte);
		} else if (TourenArt.contains("Reisen")) {
			return globalRef.getString(R.string.sz_Reise_Karte);
		} else {
			return globalRef.getString(R.string.sz_Outdoor_Karte);
		}
	}

	/**
	 * Uses the same match order as getMaphTourenArtText and returns a drawable base name; unknown
	 * types and "Outdoor" fall back to "tour_wandern0".
	 */
	public static String getMaphTourenArtBild(String TourenArt) {
		if (TourenArt.contains("MTB")) {
			return "tour_mtb0";
		} else if (TourenArt.contains("Fahrrad")) {
			return "tour_fahrrad0";
		} else if (TourenArt.contains("Wandern")) {
			return "tour_wandern0";
		} else if (TourenArt.contains("Alpin")) {
			return "tour_alpin0";
		} else if (TourenArt.contains("Nordicwalking")) {
			return "tour_nordicwalking0";
		} else if (TourenArt.contains("Skitouren")) {
			return "tour_skitouren0";
		} else if (TourenArt.contains("Schneeschuh")) {
			return "tour_schneeschuh0";
		} else if (TourenArt.contains("Winterwandern")) {
			return "tour_winterwandern0";
		} else if (TourenArt.contains("Outdoor")) {
			return "tour_wandern0";
		} else if (TourenArt.contains("Reisen")) {
			return "tour_reisen0";
		} else {
			return "tour_wandern0";
		}
	}

	/**
	 * Treats a path as external storage when it starts or ends with "sd" or contains one of the
	 * listed fragments. szDir must be at least two characters long, because substring(0, 2) is
	 * evaluated first.
	 */
	public static Boolean isDirExternalSd(String szDir) {
		Boolean isExternalSd = false;
		if (szDir.substring(0, 2).equals("sd") || szDir.substring(szDir.length() - 2, szDir.length()).equals("sd")) {
			isExternalSd = true;
		}
		if (isExternalSd == false) {
			if (szDir.contains("usbdrive") || szDir.contains("extsd") || szDir.contains("emmc") || szDir.contains("sdcard") || szDir.contains("external") || szDir.contains("usb_storage")) {
				isExternalSd = true;
			}
		}
		return isExternalSd;
	}

	/**
	 * True on API level 11 and above, since the check is SDK_INT > 10.
	 */
	public static boolean isSdkAb3() {
		boolean isSdkAb3 = false;
		try {
			if (Build.VERSION.SDK_INT > 10) {
				isSdkAb3 = true;
			}
		} catch (Exception ex) {}
		return isSdkAb3;
	}

	/**
	 * GlobalRef.KartenAblaufDaten holds "@"-separated records of ";"-separated fields. The method
	 * returns the second field of the first record that contains the normalized map name, or ""
	 * when there is no match.
	 */
	public static String getKartenAblaufDatum(GlobalRef globalRef, String karte) {
		String szDate = "";
		String vergleichsKarte = globalRef.KartenAblaufDaten;
		// Turns "Maph25" into "Maph/25/"; the trailing slash keeps "Maph/2/" from matching a
		// record for "Maph/25/".
		karte = karte.replace("Maph", "Maph/") + "/";
		String[] Maps = vergleichsKarte.split("@");
		for (String Map : Maps) {
			if (Map.contains(karte)) {
				String[] CsvSatz = Map.split(";");
				if (CsvSatz.length > 1) {
					return CsvSatz[1];
				}
			}
		}
		return szDate;
	}

	/**
	 * Any failure, including a null or malformed Param, yields DefaultRueckgabe; e.g.
	 * tryParseDouble("1,5", 0) gives 0 because the comma is not accepted.
	 */
	public static double tryParseDouble(String Param, double DefaultRueckgabe) {
		double Rueckgabe = DefaultRueckgabe;
		try {
			Rueckgabe = Double.parseDouble(Param);
		} catch (Exception ex) {
			Rueckgabe = DefaultRueckgabe;
		}
		return Rueckgabe;
	}

	/**
	 * Same fallback rule as tryParseDouble; a value beyond the long range, such as
	 * "9223372036854775808", also returns the default.
	 */
	public static long tryParseLong(String Param, long DefaultRueckgabe) {
		long Rueckgabe = DefaultRueckgabe;
		try {
			Rueckgabe = Long.parseLong(Param);
		} catch (Exception ex) {
			Rueckgabe = DefaultRueckgabe;
		}
		return Rueckgabe;
	}

	/**
	 * Shorthand that returns 0 for unparsable input, so callers cannot tell "0" apart from a bad
	 * value.
	 */
	public static int tryParseInt(String Param) {
		return tryParseInt(Param, 0);
	}

	public static int tryParseInt(String Param, int DefaultRueckgabe) {
		int Rueckgabe = DefaultRueckgabe;
		try {
			Rueckgabe = Integer.parseInt(Param);
		} catch (Exception ex) {
			Rueckgabe = DefaultRueckgabe;
		}
		return Rueckgabe;
	}

	/**
	 * Formats with at most six decimals, '.' as the decimal point and no grouping, e.g. 7.4472334
	 * becomes "7.447233" and 46.0 becomes "46"; the replacements remove any comma, apostrophe or
	 * space that a locale might still add.
	 */
	public static String koToCleanString(double coord) {
		String KoString = "";
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		DecimalFormat dFormat = new DecimalFormat("#.######", dfs);
		dFormat.setGroupingUsed(false);
		KoString = dFormat.format(coord).replace(",", ".").replace("'", "").replace(" ", "");
		return KoString;
	}

	/**
	 * Requests landscape only when asked to and the current orientation is portrait, returning
	 * true only in that case; any exception is swallowed and false is returned.
	 */
	public static boolean ifThenSetLandscape(Activity currentIntent, boolean landscape) {
		boolean OrientationGeaendert = false;
		try {
			int orientationBevore = currentIntent.getResources().getConfiguration().orientation;
			if (landscape && orientationBevore == Configuration.ORIENTATION_PORTRAIT) {
				OrientationGeaendert = true;
				currentIntent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} catch (Exception ex) {}
		return OrientationGeaendert;
	}

	/**
	 * Returns the distinct parameter names of the URI's query in order of first appearance, e.g.
	 * "a=1&b&a=2&c=3" gives {a, b, c}; no query gives an empty set. Opaque URIs such as "mailto:x"
	 * throw UnsupportedOperationException.
	 */
	public static Set<String> getQueryParameterNames(Uri URL) {
		if (URL.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}
		String query = URL.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}
		Set<String> names = new LinkedHashSet<String>();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;
			// A '=' that lies beyond the next '&' belongs to a later parameter, so a name without
			// a value, like "b" in "b&c=3", ends at the '&' instead.
			int separator = query.indexOf('=', start);
			if (separator > end || separator == -1) {
				separator = end;
			}
			String name = query.substring(start, separator);
			names.add(Uri.decode(name));
			start = end + 1;
		} while (start < query.length());
		return Collections.unmodifiableSet(names);
	}

	/**
	 * Sends msgCode in arg1 with a 1 ms delay; a null handler is ignored.
	 */
	public static void sendMessage(Handler HandlerFromCaller, int msgCode, int arg2) {
		if (HandlerFromCaller != null) {
			sendMessage(HandlerFromCaller, msgCode, arg2, 1);
		}
	}

	/**
	 * The code goes into arg1, not Message.what, so receiving handlers must switch on msg.arg1.
	 */
	public static void sendMessage(Handler HandlerFromCaller, int msgCode, int arg2, int iDelay) {
		if (HandlerFromCaller != null) {
			Message msg = new Message();
			msg.arg1 = msgCode;
			msg.arg2 = arg2;
			HandlerFromCaller.sendMessageDelayed(msg, iDelay);
		}
	}

	/**
	 * Packs the code under "MsgKey" and three strings under "MsgVal1" to "MsgVal3", posted with a
	 * 1 ms delay; receivers must read them from getData().
	 */
	public static void sendStringMessage(Handler HandlerFromCaller, int msgCode, String Param1, String Param2, String Param3) {
		if (HandlerFromCaller != null) {
			Bundle b = new Bundle();
			b.putInt("MsgKey", msgCode);
			b.putString("MsgVal1", Param1);
			b.putString("MsgVal2", Param2);
			b.putString("MsgVal3", Param3);

			Message msg = new Message();
			msg.setData(b);

			// Sends a message to the Message Handler.
			HandlerFromCaller.sendMessageDelayed(msg, 1);
		}
	}

	/**
	 * Prefixes s with the digit count of Zahlerphaenger and its digits, then runs the substitution
	 * with OTP_KEY_NUM and after that with OTP_KEY_TXT. Example: 123 gives the prefix "3123". An
	 * empty s, or any exception, returns "".
	 */
	public static String Verschluesseln(String s, int Zahlerphaenger) {
		String sVerschluesselt = "";
		try {
			if (s.length() > 0) {
				String sZahl = String.valueOf(Zahlerphaenger);
				sZahl = String.valueOf(sZahl.length()) + sZahl;
				// The NUM pass runs first and the TXT pass second; Entschluesseln applies the
				// inverse passes in the opposite order, so the two methods must change together.
				sVerschluesselt = Verschluesseln(Verschluesseln((sZahl + s), Constants.OTP_KEY_NUM, 40), Constants.OTP_KEY_TXT, 64);
			} else {
				sVerschluesselt = "";
			}

		} catch (Exception ex) {
			sVerschluesselt = "";
		}
		return sVerschluesselt;
	}

	/**
	 * Reverses Verschluesseln and returns the text only when the embedded number equals
	 * Zahlerphaenger; a mismatch or any exception yields "". Inputs of at most two characters are
	 * returned unchanged.
	 */
	public static String Entschluesseln(String s, int Zahlerphaenger) {
		String sEntschluesselt = "";
		int iAnzahlZeichen = 0;
		String sAnzahlZeichen = "";
		String sText = "";
		try {
			//wenn hoechstens 2 zeichen
			if (s.length() <= 2) {
				return s;
			}
			sEntschluesselt = Entschluesseln(s, Constants.OTP_KEY_TXT, 64);
			sEntschluesselt = Entschluesseln(sEntschluesselt, Constants.OTP_KEY_NUM, 40);
			//verundete teil extrahieren
			sAnzahlZeichen = sEntschluesselt.substring(0, 1);
			iAnzahlZeichen = Constants.tryParseInt(sAnzahlZeichen);
			sText = sEntschluesselt.substring(1, iAnzahlZeichen + 1);
			if (Zahlerphaenger == Constants.tryParseInt(sText)) {
				sEntschluesselt = sEntschluesselt.substring(iAnzahlZeichen + 1);
			} else {
				sEntschluesselt = "";
			}

		} catch (Exception ex) {
			sEntschluesselt = "";
		}
		return sEntschluesselt;
	}

	/**
	 * Replaces every character found in sKey with the character whose code is its key position
	 * plus Verschiebung, e.g. position 3 with shift 40 becomes code 43; characters not in the key
	 * pass through unchanged.
	 */
	private static String Verschluesseln(String sOriginal, String sKey, int Verschiebung) {
		char[] OriginalChar = sOriginal.toCharArray();
		char newChar = (char) 0;
		int iPos = 0;
		if (OriginalChar.length > 0) {
			for (int i = 0; i < OriginalChar.length; i++) {
				iPos = sKey.indexOf(OriginalChar[i]);
				if (iPos > -1) {
					newChar = (char) (iPos + Verschiebung);
					OriginalChar[i] = newChar;
				}
			}
		}
		return new String(OriginalChar);
	}

	/**
	 * Maps each code minus Verschiebung back to the key character at that position; codes outside
	 * 0 to sKey.length() - 1 after the shift are left as they are.
	 */
	private static String Entschluesseln(String sVerschluesselt, String sKey, int Verschiebung) {
		String sOriginal = "";
		char[] OriginalChar = sVerschluesselt.toCharArray();
		char newChar = (char) 0;
		int iPos = 0;
		if (OriginalChar.length > 0) {
			for (int i = 0; i < OriginalChar.length; i++) {
				iPos = OriginalChar[i] - Verschiebung;
				if (iPos > -1 && iPos < sKey.length()) {
					newChar = sKey.charAt(iPos);
					OriginalChar[i] = newChar;
				}
			}
		}
		sOriginal = new String(OriginalChar);
		return sOriginal;
	}

	/**
	 * Only the exact string "0" yields false; "", "1" or "false" all yield true, and a null
	 * argument throws NullPointerException.
	 */
	public static boolean StringToBoolean(String NullOderEins) {
		boolean BooleanRueck = true;
		if (NullOderEins.equals("0")) {
			BooleanRueck = false;
		}
		return BooleanRueck;
	}

	/**
	 * The cipher number is the parsed customer id plus today's day of year, e.g. id 500 on day 32
	 * gives 532. The receiver must decode on the same day with the same id, and the result is
	 * URL-encoded as UTF-8 for use in a query string.
	 */
	public static String PwVerschluesselnFuerAspx(String KuId, String Pw) {
		Calendar c = Calendar.getInstance();
		int iKunde = Constants.tryParseInt(KuId);
		int day = c.get(Calendar.DAY_OF_YEAR);
		String verund = Verschluesseln(Pw, iKunde + day);
		verund = Verschluesseln(Pw, iKunde + day);
		verund = stringEncodeUtf8(verund);
		return verund;
	}

	/**
	 * Replaces '?' with '¿' and '&' with '+' so the filter cannot break a query string; replaceAll
	 * takes a regex, hence the escaped characters.
	 */
	public static String vbTabFilter(String szFilter) {
		String sFilter = szFilter;
		if (sFilter.contains("?")) {
			sFilter = sFilter.replaceAll("\\?", "¿");
		}
		if (sFilter.contains("&")) {
			sFilter = sFilter.replaceAll("\\&", "+");
		}
		return sFilter;
	}

	/**
	 * Checks only the WiFi network type via globalRef.appContext, so a connection over another
	 * network type reports false.
	 */
	public static boolean isWifiConnection() {

		GlobalRef globalRef = GPSTracks.getInstance().globalRef;

		ConnectivityManager cm = (ConnectivityManager) globalRef.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the default list of forbidden characters; returns true as soon as one of them occurs in
	 * the string.
	 */
	public static boolean containsSonderzeichen(String Zeichenkette) {
		return containsSonderzeichen(Zeichenkette, "?&@#'\"{}[]!¦+-*|¬§<>/!€()=:;,.");
	}

	/**
	 * Tests each character of sVerbotsliste as a one-character substring and stops at the first
	 * hit; an empty list always gives false.
	 */
	public static boolean containsSonderzeichen(String Zeichenkette, String sVerbotsliste) {
		boolean idReturn = false;
		String Zeichen = "";
		for (int i = 0; i < sVerbotsliste.length(); i++) {
			Zeichen = sVerbotsliste.substring(i, i + 1);
			if (Zeichenkette.contains(Zeichen)) {
				idReturn = true;
				break;
			}
		}
		return idReturn;
	}

	/**
	 * commit writes synchronously on the calling thread, and its success result is not passed on.
	 */
	public static void setAppSettings(SharedPreferences prefs, String Einstellung, String ZuSpeichernderString) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Einstellung, ZuSpeichernderString);
		editor.commit();
	}

	public static void setAppSettings(SharedPreferences prefs, String Einstellung, int ZuSpeichernderInt) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Einstellung, ZuSpeichernderInt);
		editor.commit();
	}

	/**
	 * Free space in MiB: available blocks × block size / 1,048,576. Both factors are cast to long
	 * first, so 1,000,000 blocks of 4096 bytes give 3906 instead of overflowing int; any failure,
	 * such as a missing path, returns 0.
	 */
	public static long getMegaAvailable(String Pfad) {
		// freier Speicher in MB
		long iBlock_size = 0;
		try {
			StatFs phoneStat = new StatFs(Pfad);
			iBlock_size = (long) phoneStat.getAvailableBlocks() * (long) phoneStat.getBlockSize() / (1024 * 1024);

		} catch (Exception ex) {}
		return iBlock_size;
	}

	/**
	 * Draws the image onto a new ARGB_8888 bitmap of the same size with paint alpha 0 to 255, so
	 * 128 yields roughly half transparency; the source bitmap is left untouched.
	 */
	public static Bitmap AddAlpha(Bitmap image, int Alpha) {
		Bitmap overlaymap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlaymap);
		Paint photoPaint = new Paint();
		photoPaint.setAlpha(Alpha);
		canvas.drawBitmap(image, 0, 0, photoPaint);
		return overlaymap;
	}

	/**
	 * Maps a heading in degrees to a compass label using 45° sectors centred on each direction,
	 * e.g. 100 falls in 68 to 112 and gives the east label. Values above 337 or from 0 to 22 give
	 * "N", and negative values give "".
	 */
	public static String RichtungZuWinkel(int Winkel) {
		String sRichtung = "";
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		if (Winkel > 337) {
			sRichtung = "N";
		} else if (Winkel > 292) {
			sRichtung = "NW";
		} else if (Winkel > 247) {
			sRichtung = "W";
		} else if (Winkel > 202) {
			sRichtung = "SW";
		} else if (Winkel > 157) {
			sRichtung = "S";
		} else if (Winkel > 112) {
			sRichtung = globalRef.getString(R.string.sz_SE_);
		} else if (Winkel > 67) {
			sRichtung = globalRef.getString(R.string.sz_E_);
		} else if (Winkel > 22) {
			sRichtung = globalRef.getString(R.string.sz_NE_);
		} else if (Winkel >= 0) {
			sRichtung = "N";
		}
		return sRichtung;
	}

	/**
	 * Picks entry OverlayTyp from the "@"-separated GlobalRef.OverlayLastUpdate list; an index
	 * past the end gives 101, and an entry that is not a number gives 0.
	 */
	public static int extractOverlayLastUpdate(int OverlayTyp) {
		int Rueckgabe = 101;
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		String OverlayLastUpdate = globalRef.OverlayLastUpdate;
		String[] Liste = OverlayLastUpdate.split("@");
		if (Liste.length > OverlayTyp) {
			Rueckgabe = Constants.tryParseInt(Liste[OverlayTyp]);
		}
		return Rueckgabe;
	}

	/**
	 * Truncated percentage, e.g. 37 of 200 gives 18 from 18.5; a zero or negative value or base
	 * gives 0 instead of dividing.
	 */
	public static long tryGetProzent(long Wert, long WertHundert) {
		long Rueckgabe = 0;
		if (Wert > 0 && WertHundert > 0) {
			Rueckgabe = (long) (100.0 * Wert / WertHundert);
		}
		return Rueckgabe;
	}

	/**
	 * Keeps only whitelisted characters (ASCII letters and digits, a few punctuation marks, space
	 * and Latin-1 accented letters), e.g. "Zürich/2" becomes "Zürich2".
	 */
	public static String cleanString(String szString) {
		String szReturn = "";
		char SonderZeichen[] = {
				'0',				'1',				'2',				'3',				'4',				'5',				'6',				'7',				'8',				'9',				'a',				'b',				'c',				'd',				'e',				'f',				'g',				'h',				'i',				'j',				'k',				'l',				'm',				'n',				'o',				'p',				'q',				'r',				's',				't',				'u',				'v',				'w',				'x',				'y',				'z',				'A',				'B',				'C',				'D',				'E',				'F',				'G',				'H',				'I',				'J',				'K',				'L',				'M',				'N',				'O',				'P',				'Q',				'R',				'S',				'T',				'U',				'V',				'W',				'X',				'Y',				'Z',				'.',				'-',				'_',				' ',				',',				':',
				'\u00c0',			'\u00c1',			'\u00c2',			'\u00c3',			'\u00c4',			'\u00c5',			'\u00c7',			'\u00c8',			'\u00c9',			'\u00ca',			'\u00cb',			'\u00cc',			'\u00cd',			'\u00ce',			'\u00cf',			'\u00d1',			'\u00d2',			'\u00d3',			'\u00d4',			'\u00d5',			'\u00d6',			'\u00d9',			'\u00da',			'\u00db',			'\u00dc',			'\u00dd',			'\u00df',
				'\u00e0',			'\u00e1',			'\u00e2',			'\u00e3',			'\u00e4',			'\u00e5',			'\u00e7',			'\u00e8',			'\u00e9',			'\u00ea',			'\u00eb',			'\u00ec',			'\u00ed',			'\u00ee',			'\u00ef',			'\u00f2',			'\u00f3',			'\u00f4',			'\u00f5',			'\u00f6',			'\u00f9',			'\u00fa',			'\u00fb',			'\u00fc',			'\u00fd',			'\u00fe',			'\u00ff'
		                                                           };

		// Joins the whitelist into one string so that each input character can be checked with
		// contains.
		String ErlaubteZeichen = "";
		String Kurt = "";
		for (int i = 0; i < SonderZeichen.length; i++) {
			Kurt = String.valueOf(SonderZeichen[i]);
			ErlaubteZeichen += Kurt;

		}

		String SZeichen = "";
		// Each character is checked on its own and kept in its original order; an empty input
		// returns "".
		for (int iSonst = 0; iSonst < szString.length(); iSonst++) {
			SZeichen = szString.substring(iSonst, iSonst + 1);
			if (ErlaubteZeichen.contains(SZeichen)) {
				szReturn = szReturn + szString.substring(iSonst, iSonst + 1);
			}
		}
		return szReturn;
	}
}
