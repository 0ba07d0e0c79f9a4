package com.Brimebex;

import Helpers.Constants;

import Records.GlobalRef;
import Records.MapInfoSig;
import Records.MaphField35;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Katalog aller Kartentypen: ST (Schweiz), DE (BKG, Konto noetig), AT (Kompass), HF (Hallwag
 * Kuemmerly+Frey), AC (Topo Welt, OSM-Tileserver), AL (Openstreetmap) und Partnerkarten
 * "Maph<id>" bzw. "Maph<id>-<Teilkarte>" (aus ihrer id.txt).
 * Layer = Rasterstufe, KachelSkalierung = Darstellungsfaktor der Kacheln bei Zoomstufen ohne
 * eigenes Raster, PixelBreiteMeter = Meter pro Pixel des Kachelrasters.
 */
public class MapInfo {

	public static final double ERD_RADIUS_MERCATOR = 6378137.0;
	// Meter pro Pixel der Web-Mercator-Stufe 0 (256 Pixel fuer den ganzen Umfang)
	public static final double MERCATOR_METER_STUFE0 = 2 * Math.PI * ERD_RADIUS_MERCATOR / 256.0;

	public String CalcSys = "Swiss";
	public int Layer = 0;
	public String Path = "";
	public String Prefix = "";
	public String DateiFormat = ".png";
	public String TileKey = "";
	public boolean FlacheStruktur = false;
	public int LokalDownload = 0;				// -1 = unverschluesselt, 1 = Speichern nur mit Konto
	public int KachelBreite = 256;
	public double PixelBreiteMeter = 1;
	public double KachelSkalierung = 1;			// 1 = Kacheln in Originalgroesse
	public boolean KachelnAbDiscLaden = true;	// Leserechte fuer gespeicherte Kacheln
	public String Massstab = "";
	public String szCopyright = "";
	public String MType = "";
	/**
	 * Set at the end of each GetMapInfo to a cached bitmap that every MapInfo with the same tile
	 * width shares.
	 */
	public Bitmap LeereKachel = null;
	public int MinZoom = 0;
	public int MaxZoom = 0;

	/**
	 * Cache of blank tiles per tile width, shared by all instances and accessed only through the
	 * synchronized getLeereKachel.
	 */
	private static final HashMap<Integer, Bitmap> leereKacheln = new HashMap<Integer, Bitmap>();

	public MapInfo() {}

	public void GetMapInfo(String Typ, int Zoom) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;

		// A null type falls back to ST, and unknown codes also end in the ST branch.
		if (Typ == null) Typ = "ST";
		// Resets fields that an earlier call on this object may have changed; the branches then
		// set only what differs.
		grundwerte(Typ);

		if (Typ.startsWith("Maph")) {
			GetMaphInfo(Typ, null, Zoom);
		} else if (Typ.equals("DE")) {
			// BKG Topo Deutschland: eigenes Raster pro Stufe 6..15
			MinZoom = 6; MaxZoom = 17;
			// Example: zoom 17 stays 17 and uses raster 15, so KachelSkalierung is 4 and level-15
			// tiles are drawn four times larger.
			int z = begrenzen(Zoom);
			int raster = Math.min(z, 15);
			setMercator(z, raster, Math.min(z, 15));
			Path = String.format("Mapd/K%04d/", raster);
			szCopyright = "© BKG Topo Deutschland";
			Massstab = massstabText(PixelBreiteMeter, 51.0);
			LokalDownload = 1;
			// nur mit Konto und freigeschalteter Karte
			KachelnAbDiscLaden = globalRef.KuId.length() > 0 && istFreigeschaltet(Path) && nichtAbgelaufen(Path);
		} else if (Typ.equals("AT")) {
			// Kompass: Uebersicht AT200 (Raster 12) und Karte 1:50'000 AT050 (Raster 14)
			MinZoom = 10; MaxZoom = 17;
			int z = begrenzen(Zoom);
			// Zooms up to 12 use raster 12, and zooms 13 to 17 use raster 14. At zoom 13,
			// raster-14 tiles are shown at half size (KachelSkalierung 0.5) while Layer is 13.
			int raster = (z <= 12) ? 12 : 14;
			setMercator(z, raster, Math.min(z, 14));
			Path = (raster == 12) ? "Maps/AT200/" : "Maps/AT050/";
			szCopyright = "© Kompass Karten";
			Massstab = (raster == 12) ? "1:200'000" : "1:50'000";
		} else if (Typ.equals("HF")) {
			// Hallwag Kuemmerly+Frey: Raster 6..12
			MinZoom = 6; MaxZoom = 14;
			int z = begrenzen(Zoom);
			int raster = Math.min(z, 12);
			setMercator(z, raster, raster);
			Path = String.format("Maps/HF%03d/", raster);
			szCopyright = "© Hallwag Kümmerly+Frey";
			Massstab = massstabText(PixelBreiteMeter, 47.0);
		} else if (Typ.equals("AC") || Typ.equals("AL")) {
			boolean topo = Typ.equals("AC");
			MinZoom = 3; MaxZoom = topo ? 18 : 19;
			int z = begrenzen(Zoom);
			// The top zoom has no raster of its own: AC stops at raster 17 and AL at 18, so the
			// highest zoom doubles the tiles.
			int raster = Math.min(z, MaxZoom - 1);
			setMercator(z, raster, raster);
			CalcSys = "OSM";
			Prefix = topo ? "OCM" : "OSM";
			// Here Path is a tile server address from globalRef rather than a directory.
			Path = topo ? globalRef.OpentopomapTileServer : globalRef.OpenstreetmapTileServer;
			TileKey = topo ? globalRef.OpentopomapTileKey : globalRef.OpenstreetmapTileKey;
			LokalDownload = -1;
			szCopyright = topo ? "© OpenStreetMap, Opencyclingmaps" : "© OpenStreetMap";
			Massstab = massstabText(PixelBreiteMeter, 47.0);
		} else {
			// ST: Schweizer Raster (LV03), Stufe 15 = 2.5 m/Pixel, jede Stufe darunter halbiert
			MType = "ST";
			Prefix = "ST";
			MinZoom = 7; MaxZoom = 17;
			int z = begrenzen(Zoom);
			int raster = Math.min(z, 15);
			CalcSys = "Swiss";
			Layer = raster;
			// Example: zoom 17 gives raster 15, 2.5 m per pixel and KachelSkalierung 4; zoom 7
			// gives raster 7 with 2.5·2^8 = 640 m per pixel.
			PixelBreiteMeter = 2.5 * Math.pow(2, 15 - raster);
			KachelSkalierung = Math.pow(2, z - raster);
			String[] pfade = {"K8000", "K4000", "K2000", "K1000", "K0500", "K0200", "K0100", "KA050", "KA025"};
			String[] mst = {"1:8'000'000", "1:4'000'000", "1:2'000'000", "1:1'000'000", "1:500'000", "1:200'000", "1:100'000", "1:50'000", "1:25'000"};
			// The index raster - 7 stays within the nine entries because begrenzen keeps raster
			// between 7 and 15.
			Path = "Maps/" + pfade[raster - 7] + "/";
			Massstab = mst[raster - 7];
			szCopyright = "© swisstopo";
			// 1:25'000, 1:50'000 und 1:100'000 sind kostenpflichtig: gespeicherte Kacheln nur
			// mit Freischaltung und gueltiger Signatur (Konto, Geraet, Verzeichnisse) lesen
			if (raster >= 13) {
				LokalDownload = 1;
				KachelnAbDiscLaden = istFreigeschaltet(Path) && nichtAbgelaufen(Path) && sigKorrekt(Path);
			}
		}

		// The width is fixed at this point, since a partner map may have changed KachelBreite.
		LeereKachel = getLeereKachel(KachelBreite);
	}

	/**
	 * Partner-map variant with an explicit part map; TeilKarte.Id overrides any part id contained
	 * in Typ.
	 */
	public void GetMapInfo(String Typ, MaphField35 TeilKarte, int Zoom) {
		grundwerte(Typ);
		GetMaphInfo(Typ, TeilKarte, Zoom);
		LeereKachel = getLeereKachel(KachelBreite);
	}

	// Werte, die jeder Kartentyp zuerst hat
	private void grundwerte(String Typ) {
		MType = Typ;
		FlacheStruktur = false;
		TileKey = "";
		DateiFormat = ".png";
		KachelBreite = 256;
		LokalDownload = 0;
		KachelnAbDiscLaden = true;
		Prefix = Typ;
	}

	/**
	 * Partnerkarte aus SdMapsDir/Maph/<id>/id.txt: [6] Titel, [8] Lizenz, [10] Kachelbreite,
	 * [21] Massstab, [25] Rasterstufe, [35] Teilkarten. Teilkarte "Maph<id>-<nr>" liegt unter
	 * Maph/<id>/<nr>/.
	 */
	private void GetMaphInfo(String Typ, MaphField35 TeilKarte, int Zoom) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;

		// Example: Typ "Maph12-3" gives id "12" and teilId "3", while "Maph12" leaves teilId
		// empty.
		String id = Typ.substring(4);
		String teilId = "";
		if (id.contains("-")) {
			teilId = id.substring(id.indexOf('-') + 1);
			id = id.substring(0, id.indexOf('-'));
		}
		if (TeilKarte != null) teilId = TeilKarte.Id;

		String[] mc = TextUtils.split(Constants.readTextFile(globalRef.SdMapsDir + "/Maph/" + id + "/id.txt"), "@");
		int raster = 15;
		szCopyright = Typ;
		Massstab = "";
		if (mc.length >= 56) {
			raster = Constants.tryParseInt(mc[25], 15);
			// The tile width is taken only if the field parses to a positive number; otherwise the
			// 256 from grundwerte stays.
			if (Constants.tryParseInt(mc[10], 0) > 0) KachelBreite = Constants.tryParseInt(mc[10]);
			szCopyright = mc[6];
			Massstab = mc[21];
			if (teilId.length() > 0) {
				// The loop does not stop at the first match, so the last part map with a matching
				// Id sets the title and subtitle.
				for (MaphField35 m35 : MaphField35.getMaphField35Array(mc[35])) {
					if (m35.Id.equals(teilId)) {
						szCopyright = m35.Titel;
						Massstab = m35.Untertitel;
					}
				}
			}
		}
		// Partner maps allow three zooms below their raster and two above it, e.g. raster 15 gives
		// 12..17.
		MinZoom = raster - 3; MaxZoom = raster + 2;
		int z = begrenzen(Zoom);
		setMercator(z, raster, raster);
		CalcSys = "Lok";
		// Unlocking and expiry are checked on the map directory without the part, so one unlock
		// covers all part maps.
		Path = "Maph/" + id + "/" + (teilId.length() > 0 ? teilId + "/" : "");

		// Freischaltung und Ablaufdatum der Partnerkarte
		KachelnAbDiscLaden = istFreigeschaltet("Maph/" + id + "/") && nichtAbgelaufen("Maph/" + id + "/");
	}

	private int begrenzen(int Zoom) {
		return Math.max(MinZoom, Math.min(MaxZoom, Zoom));
	}

	// Web-Mercator-Raster der Stufe raster, dargestellt in Zoomstufe z
	private void setMercator(int z, int raster, int layer) {
		CalcSys = "Merc";
		Layer = layer;
		// Example: raster 14 gives about 156543 / 16384 ≈ 9.55 m per pixel.
		PixelBreiteMeter = MERCATOR_METER_STUFE0 / Math.pow(2, raster);
		// The scaling is below 1 when z is lower than raster (tiles shrink) and above 1 when it is
		// higher.
		KachelSkalierung = Math.pow(2, z - raster);
	}

	// Massstab bei 0.28 mm pro Pixel, auf zwei Stellen gerundet, z.B. "1:50'000"
	private static String massstabText(double meterProPixel, double breite) {
		// Example: 9.5546 m per pixel at latitude 47 gives 9.5546 · 0.682 / 0.00028 ≈ 23272.
		double mst = meterProPixel * Math.cos(breite * Constants.deg2rad) / 0.00028;
		// stelle keeps two significant digits: 23272 has stelle 1000, so the value rounds to
		// 23000.
		double stelle = Math.pow(10, Math.floor(Math.log10(mst)) - 1);
		long gerundet = Math.round(mst / stelle) * (long) stelle;
		// Both replacements turn the locale's grouping separator, comma or dot, into an
		// apostrophe, giving "1:23'000".
		return "1:" + String.format("%,d", gerundet).replace(",", "'").replace(".", "'");
	}

	private static boolean istFreigeschaltet(String Pfad) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		// Both sides are wrapped in semicolons so only whole entries match; for example, "Maph/1/"
		// does not match inside "Maph/12/".
		return (";" + globalRef.FreigeschalteneKarten + ";").contains(";" + Pfad + ";");
	}

	// Ablaufdatum aus KartenAblaufDaten ("Karte;yyyy-MM-dd@"), leer = kein Ablauf
	private static boolean nichtAbgelaufen(String Pfad) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		// Example: "Maph/12/" becomes "Maph12", the form used as the expiry key, and "Maps/KA025/"
		// becomes "Maps/KA025".
		String karte = Pfad.endsWith("/") ? Pfad.substring(0, Pfad.length() - 1) : Pfad;
		String ablauf = Constants.getKartenAblaufDatum(globalRef, karte.replace("Maph/", "Maph"));
		// Dates in yyyy-MM-dd form compare correctly as text, and the expiry day itself still
		// counts as valid.
		return ablauf.length() == 0 || ablauf.compareTo(Constants.zeitJetzt("yyyy-MM-dd")) >= 0;
	}

	// Geraetebindung: sig.txt des Verzeichnisses muss zu KuId, Imei und Verzeichnisanzahl passen
	private static boolean sigKorrekt(String Pfad) {
		// All four checks of the signature file must pass, so a file that ReadSigFile reports as
		// absent fails.
		MapInfoSig mapInfoSig = new MapInfoSig();
		mapInfoSig.ReadSigFile(Pfad);
		return mapInfoSig.sigVorhanden && mapInfoSig.KuIdKorrekt && mapInfoSig.ImeiKorrekt && mapInfoSig.AnzahlDirsKorrekt;
	}

	/**
	 * Synchronized so that concurrent calls create at most one bitmap per width; a recycled bitmap
	 * is replaced instead of returned.
	 */
	private static synchronized Bitmap getLeereKachel(int breite) {
		Bitmap leer = leereKacheln.get(breite);
		if (leer == null || leer.isRecycled()) {
			leer = Bitmap.createBitmap(breite, breite, Bitmap.Config.ARGB_8888);
			leer.eraseColor(0xFFE6E4E0);
			leereKacheln.put(breite, leer);
		}
		return leer;
	}

	public String GetMapShortInfo() {
		return MType + " " + Massstab;
	}

	/**
	 * Karte aus einem Verzeichnis des Kartenspeichers bestimmen, z.B. ".../Maps/KA025/",
	 * ".../Mapd/K0012/", ".../Maph/<id>/", ".../OSM/14/" oder ".../OCM/12/".
	 */
	public void MapInfoFromFilepathPrefix(String Verzeichnis) {
		// Double slashes are collapsed and a trailing slash is added, so the last directory is
		// always the element before the final one.
		String v = Verzeichnis.replace("//", "/");
		if (!v.endsWith("/")) v = v + "/";
		String[] teile = TextUtils.split(v, "/");
		String letztes = teile.length > 1 ? teile[teile.length - 2] : "";
		String vorletztes = teile.length > 2 ? teile[teile.length - 3] : "";

		// For OSM and OCM the last directory is the zoom, which defaults to 14 if it is not a
		// number.
		if (vorletztes.equals("OSM")) {
			GetMapInfo("AL", Constants.tryParseInt(letztes, 14));
		} else if (vorletztes.equals("OCM")) {
			GetMapInfo("AC", Constants.tryParseInt(letztes, 14));
		} else if (vorletztes.equals("Maph")) {
			// The first call with zoom 0 only brings the partner map's raster into Layer, since
			// the zoom is clamped up to MinZoom. The second call then sets the map up at that
			// raster, so KachelSkalierung is 1.
			GetMapInfo("Maph" + letztes, 0);
			GetMapInfo("Maph" + letztes, Layer);
		} else if (vorletztes.equals("Mapd")) {
			// "K0012" becomes 12, and a name that does not parse defaults to 12.
			GetMapInfo("DE", Constants.tryParseInt(letztes.replace("K", ""), 12));
		} else {
			// Other directories are matched by trying ST, AT and HF at every zoom until Path is
			// the tail of the directory at native size (KachelSkalierung 1); e.g.
			// ".../Maps/KA025/" matches ST at zoom 15.
			String[] typen = {"ST", "AT", "HF"};
			for (String typ : typen) {
				for (int z = 5; z <= 17; z++) {
					GetMapInfo(typ, z);
					if (v.endsWith("/" + Path) && KachelSkalierung == 1) return;
				}
			}
			// If nothing matches, the object ends as the ST map at zoom 15.
			GetMapInfo("ST", 15);
		}
	}

	/**
	 * Traegt eine gekaufte/freigeschaltete Karte (z.B. "Maps/KA025/", "Maph/<id>/") in
	 * FreigeschalteneKarten ein und speichert die Liste in den Einstellungen.
	 * Reset: alleZuruecksetzen = alle Freischaltungen loeschen, sonst nur diese Karte.
	 */
	public static void CheckInGekaufteKarte(String Karte, boolean Reset, boolean alleZuruecksetzen) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;

		String liste = globalRef.FreigeschalteneKarten;
		// "INIT" is treated as an empty list.
		if (liste.equals("INIT")) liste = "";

		if (Reset) {
			if (alleZuruecksetzen) {
				liste = "";
			} else if (Karte.length() > 0) {
				// The leading semicolon lets the first entry match as well: removing "A" from
				// "A;B;" gives ";A;B;", then ";B;", then "B;".
				liste = (";" + liste).replace(";" + Karte + ";", ";").substring(1);
			}
		} else if (Karte.length() > 0 && !(";" + liste).contains(";" + Karte + ";")) {
			liste = liste + Karte + ";";
		}

		globalRef.FreigeschalteneKarten = liste;
		SharedPreferences settings = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("FreigeschalteneKarten", liste);
		// commit writes synchronously, so the list is stored before the method returns.
		ed.commit();
	}
}
