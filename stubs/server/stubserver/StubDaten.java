/*
 * Stand-in (stubs/server): Datensatz und Befehle des Ersatz-Servers. Liest die kleinen Textdateien
 * unter stubs/server/data (Touren, POIs, Kategorien, Orte, Netzwerk, ein Konto mit privaten Touren
 * und POIs) und berechnet daraus die Antworten auf die cmd=... der App, im Format, das die App liest:
 * Records getrennt durch U+000B, Felder durch TAB, UTF-8, keine Zeilenenden. Trackpunkte im
 * komprimierten Format "lon,lat" mit je 6 Dezimalen (gelesen von Ko.UncompressKoordinate).
 * Lizenzanfragen (GetProdukteGuthaben, CheckFreischaltcode, CheckSmartcode) werden immer abgelehnt.
 * Kein Teil der App; ein Routing oder Kachel-Renderer wird nicht nachgebaut.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubDaten {

	static final String R = "\u000b"; // Record-Trenner
	static final String F = "\t";     // Feld-Trenner

	/** Eine Tour aus data/touren/<Id>.txt oder data/privat/<Id>.txt (bzw. hochgeladen). */
	public static class Tour {
		public String id, titel = "", beschrieb = "", zustand = "", ordner = "", artNr = "", art = "";
		public String[] props = new String[0]; // Status Schoen Schwer Hart Hoch Abstieg Zeit HoPu BbsHodi Note Popularitaet Tourenberichte Modify
		public List<String> legenden = new ArrayList<>();
		public boolean profil;
		public String startMap = "", startMst = "";
		public List<List<double[]>> segmente = new ArrayList<>();
		public List<String[]> wegpunkte = new ArrayList<>(); // lon, lat, Titel, Typ
		public List<String> mmPois = new ArrayList<>();
		public long ordnerModify;
		public boolean geloescht;

		String prop(int i) {
			return i < props.length ? props[i] : "0";
		}

		long modify() {
			return parseLong(prop(12));
		}
	}

	/** Ein POI aus data/pois.txt bzw. data/privat/pois.txt. */
	public static class Poi {
		public String id, titel = "", beschrieb = "", ordner = "", jump = "";
		public int katNr, fotos, status = 1, autoplayRange;
		public double x, y;
		public boolean ton, geloescht;
		public long lastUpdate;
	}

	String base = "";
	File dir;
	final List<String[]> allgemein = new ArrayList<>();
	final Map<String, Tour> touren = new LinkedHashMap<>();
	final Map<String, Poi> pois = new LinkedHashMap<>();
	final Map<Integer, String[]> kategorien = new LinkedHashMap<>(); // KatNr -> KatText, OberkatNr, OberkatText
	final List<String[]> orte = new ArrayList<>();      // Gruppe, lon, lat, Titel, Zusatz
	final List<String[]> netzwerk = new ArrayList<>();  // Art, Ebene, "lon lat"...
	String kuId = "", benutzer = "", passwort = "";
	/** Was der Server für das Konto hält (privat). */
	public final Map<String, Tour> privateTouren = new LinkedHashMap<>();
	public final Map<String, Poi> privatePois = new LinkedHashMap<>();
	/** Imei -> KuId, die dieses Telefon zuletzt mit GetGeneralInfos gesendet hat ("" nach dem Abmelden). */
	final Map<String, String> angemeldet = new LinkedHashMap<>();
	private int naechsteId = 1001;

	// ------------------------------------------------------------------------------------------
	// Datensatz laden
	// ------------------------------------------------------------------------------------------
	void laden(File datenDir, String baseUrl) throws IOException {
		dir = datenDir;
		base = baseUrl;
		for (String[] z : zeilen(new File(dir, "allgemein.txt"))) allgemein.add(z);
		for (String[] z : zeilen(new File(dir, "kategorien.txt")))
			kategorien.put(Integer.parseInt(z[0]), new String[]{z[1], z[2], z[3]});
		for (String[] z : zeilen(new File(dir, "pois.txt"))) {
			Poi p = poiLesen(z);
			p.fotos = Integer.parseInt(z[6]);
			p.ton = z[7].equals("1");
			p.jump = z[8];
			p.autoplayRange = Integer.parseInt(z[9]);
			p.lastUpdate = parseLong(z[10]);
			pois.put(p.id, p);
		}
		for (String[] z : zeilen(new File(dir, "privat/pois.txt"))) {
			Poi p = poiLesen(z);
			p.status = Integer.parseInt(z[6]);
			p.ordner = z[7];
			p.lastUpdate = parseLong(z[8]);
			privatePois.put(p.id, p);
		}
		orte.addAll(zeilen(new File(dir, "orte.txt")));
		netzwerk.addAll(zeilen(new File(dir, "netzwerk.txt")));
		String[] konto = zeilen(new File(dir, "konto.txt")).get(0);
		kuId = konto[0];
		benutzer = konto[1];
		passwort = konto[2];
		for (File f : dateien(new File(dir, "touren"))) {
			Tour t = tourLesen(f);
			touren.put(t.id, t);
		}
		for (File f : dateien(new File(dir, "privat"))) {
			if (f.getName().equals("pois.txt")) continue;
			Tour t = tourLesen(f);
			privateTouren.put(t.id, t);
		}
	}

	private static File[] dateien(File d) {
		File[] f = d.listFiles((x, n) -> n.endsWith(".txt"));
		if (f == null) return new File[0];
		java.util.Arrays.sort(f);
		return f;
	}

	private static Poi poiLesen(String[] z) {
		Poi p = new Poi();
		p.id = z[0];
		p.katNr = Integer.parseInt(z[1]);
		p.x = Double.parseDouble(z[2]);
		p.y = Double.parseDouble(z[3]);
		p.titel = z[4];
		p.beschrieb = z[5];
		return p;
	}

	private Tour tourLesen(File f) throws IOException {
		Tour t = new Tour();
		t.id = f.getName().replace(".txt", "");
		for (String[] z : zeilen(f)) {
			switch (z[0]) {
				case "HEAD":
					t.titel = z[1]; t.beschrieb = z[2]; t.zustand = z[3]; t.ordner = z[4]; t.artNr = z[5]; t.art = z[6];
					break;
				case "PROPS":
					t.props = java.util.Arrays.copyOfRange(z, 1, z.length);
					break;
				case "FOTOS":
					for (int i = 1; i < z.length; i++) t.legenden.add(z[i]);
					break;
				case "PROFIL":
					t.profil = true;
					break;
				case "STARTMAP":
					t.startMap = z[1]; t.startMst = z[2];
					break;
				case "TRK":
					List<double[]> seg = new ArrayList<>();
					for (int i = 1; i < z.length; i++) seg.add(punkt(z[i]));
					t.segmente.add(seg);
					break;
				case "WPT":
					t.wegpunkte.add(new String[]{z[1], z[2], z[3], z[4]});
					break;
				case "MMPOI":
					t.mmPois.add(z[1]);
					break;
				case "PRIVAT":
					t.ordnerModify = parseLong(z[1]);
					t.geloescht = z[2].equals("1");
					break;
			}
		}
		return t;
	}

	/** Zeilen einer Datei, ohne leere und #-Kommentarzeilen, Felder mit TAB getrennt. */
	static List<String[]> zeilen(File f) throws IOException {
		List<String[]> liste = new ArrayList<>();
		if (!f.exists()) return liste;
		for (String zeile : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (zeile.trim().isEmpty() || zeile.startsWith("#")) continue;
			liste.add(zeile.split("\t", -1));
		}
		return liste;
	}

	static double[] punkt(String lonLat) {
		String[] t = lonLat.trim().split("[ ,]+");
		return new double[]{Double.parseDouble(t[0]), Double.parseDouble(t[1])};
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Formate
	// ------------------------------------------------------------------------------------------
	/** Komprimierter Trackpunkt, wie ihn Ko.UncompressKoordinate liest: "lon,lat" mit je 6 Dezimalen. */
	public static String komprimieren(double lon, double lat) {
		return String.format(Locale.US, "%.6f,%.6f", lon, lat);
	}

	static String zahl(double d, int dezimalen) {
		return String.format(Locale.US, "%." + dezimalen + "f", d);
	}

	static String record(Object... felder) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < felder.length; i++) {
			if (i > 0) sb.append(F);
			sb.append(String.valueOf(felder[i]).replace("\t", " ").replace(R, " ").replace("\r", "").replace("\n", " "));
		}
		return sb.append(R).toString();
	}

	/** Distanz in Metern (Grosskreis). */
	static double distanz(double lon1, double lat1, double lon2, double lat2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static double laengeKm(Tour t) {
		double m = 0;
		for (List<double[]> seg : t.segmente)
			for (int i = 1; i < seg.size(); i++)
				m += distanz(seg.get(i - 1)[0], seg.get(i - 1)[1], seg.get(i)[0], seg.get(i)[1]);
		return m / 1000;
	}

	String trkRecords(Tour t) {
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < t.segmente.size(); s++) {
			List<Object> felder = new ArrayList<>();
			felder.add("TRK");
			felder.add(String.valueOf(s % 10));
			for (double[] p : t.segmente.get(s)) felder.add(komprimieren(p[0], p[1]));
			sb.append(record(felder.toArray()));
		}
		return sb.toString();
	}

	String wptRecord(Tour t) {
		if (t.wegpunkte.isEmpty()) return "";
		List<Object> felder = new ArrayList<>();
		felder.add("WPT");
		for (String[] w : t.wegpunkte) felder.add(w[0] + "@" + w[1] + "@" + w[2].replace("@", "") + "@" + w[3]);
		return record(felder.toArray());
	}

	String propsRecord(Tour t) {
		// Status Schoen Schwer Hart Lang Hoch Abstieg Zeit HoPu BbsHodi Note Popularitaet Tourenberichte Modify
		return record("PROPS", t.prop(0), t.prop(1), t.prop(2), t.prop(3), zahl(laengeKm(t), 1), t.prop(4), t.prop(5),
				t.prop(6), t.prop(7), t.prop(8), t.prop(9), t.prop(10), t.prop(11), t.modify());
	}

	String[] kategorie(int katNr) {
		String[] k = kategorien.get(katNr);
		return k != null ? k : new String[]{"", "0", ""};
	}

	String fotoUrl(String art, String id, int n) {
		return base + "Fotos/" + art + "/" + id + "_" + n + ".jpg";
	}

	String tonUrl(String poiId) {
		// Die App ersetzt ".wav" durch ".mp3"; der Server hat nur die MP3
		return base + "Ton/" + poiId + ".wav";
	}

	// ------------------------------------------------------------------------------------------
	// Befehle
	// ------------------------------------------------------------------------------------------
	/** Antwort auf cmd; null (HTTP 404) bei unbekanntem Befehl oder unbekannter Tour bzw. unbekanntem POI. */
	public synchronized String befehl(String cmd, Map<String, String> p) {
		switch (cmd) {
			case "GetGeneralInfos":
				angemeldet.put(p.getOrDefault("Imei", ""), p.getOrDefault("KuId", ""));
				return getGeneralInfos();
			case "GetSuchenOrte": return getSuchenOrte(p);
			case "GetPoisHeaderAmPunkt": return getPoisHeaderAmPunkt(p);
			case "LoadTourFromServer": return loadTour(p.getOrDefault("TrackId", ""));
			case "LoadPrivateTourFromServer": return loadPrivateTour(p);
			case "LoadNetzwerkFromServer": return loadNetzwerk(p);
			case "LoadPoiFromServer": return loadPoi(p.getOrDefault("PoiId", ""));
			case "LoadPrivatePoiFromServer": return loadPrivatePoi(p);
			case "SendPrivateTourToServer": return sendPrivateTour(p);
			case "SendPrivatePoiToServer": return sendPrivatePoi(p);
			case "SynchGetTourenToDoListe": return synchTouren(p);
			case "SynchGetPoisToDoListe": return synchPois(p);
			case "NetworkSucheWegXxx": return networkSucheWeg(p);
			case "CheckUser": return checkUser(p);
			// Lizenzen, Käufe, Freischaltungen: immer abgelehnt
			case "GetProdukteGuthaben": return record("GUTHABEN", "0");
			case "CheckFreischaltcode":
			case "CheckSmartcode": return "0";
			default: return null;
		}
	}

	String getGeneralInfos() {
		StringBuilder sb = new StringBuilder();
		for (String[] z : allgemein) {
			// Lizenzrecords werden nie gesendet
			if (z[0].equals("MAP") || z[0].equals("ABLAUF") || z[0].equals("GA_NULL_FIX")) continue;
			Object[] felder = new Object[z.length];
			for (int i = 0; i < z.length; i++) felder[i] = z[i].replace("{BASE}", base);
			sb.append(record(felder));
		}
		return sb.toString();
	}

	/** Kampagnen-Ids aus dem AdSense-Record von allgemein.txt. */
	List<String> kampagnen() {
		List<String> ids = new ArrayList<>();
		for (String[] z : allgemein)
			if (z[0].equals("AdSense"))
				for (int i = 1; i < z.length; i++) if (z[i].contains(";")) ids.add(z[i].split(";")[0]);
		return ids;
	}

	String getSuchenOrte(Map<String, String> p) {
		// SearchTxt kommt doppelt kodiert an ("%20" zwischen den Wörtern)
		String text = StubServer.dekodieren(p.getOrDefault("SearchTxt", ""), "UTF-8").toLowerCase(Locale.ROOT);
		List<String> woerter = new ArrayList<>();
		for (String w : text.split("[\\s,;.&]+")) if (w.length() > 0) woerter.add(w);
		double x = parseDouble(p.getOrDefault("XKo", "0")), y = parseDouble(p.getOrDefault("YKo", "0"));
		StringBuilder sb = new StringBuilder();
		if ("1".equals(p.get("Touren"))) {
			// die privaten Touren nur für das Telefon, an dem das Konto angemeldet ist
			List<Tour> suchbar = new ArrayList<>(touren.values());
			if (kuId.equals(angemeldet.get(p.getOrDefault("Imei", "")))) suchbar.addAll(privateTouren.values());
			for (Tour t : suchbar) {
				if (t.geloescht || !passt(t.titel, woerter)) continue;
				double[] start = t.segmente.isEmpty() ? new double[]{x, y} : t.segmente.get(0).get(0);
				sb.append(record("Touren", sortierung(x, y, start[0], start[1]), t.id, t.titel,
						zahl(laengeKm(t), 1) + " km, " + t.art, t.legenden.isEmpty() ? "0" : "1"));
			}
		}
		if ("1".equals(p.get("Pois"))) {
			for (Poi poi : pois.values()) {
				if (!passt(poi.titel, woerter)) continue;
				sb.append(record("POIs", sortierung(x, y, poi.x, poi.y), poi.id, poi.titel, kategorie(poi.katNr)[0],
						poi.fotos > 0 ? "1" : "0"));
			}
		}
		for (String[] o : orte) {
			boolean adresse = o[0].contains("Adres");
			if (!(adresse ? "1".equals(p.get("Adr")) : "1".equals(p.get("Geo")))) continue;
			if (!passt(o[3], woerter)) continue;
			double ox = parseDouble(o[1]), oy = parseDouble(o[2]);
			sb.append(record(o[0], sortierung(x, y, ox, oy), zahl(ox, 6) + "/" + zahl(oy, 6), o[3], o[4], "0"));
		}
		return sb.toString();
	}

	static boolean passt(String titel, List<String> woerter) {
		String t = titel.toLowerCase(Locale.ROOT);
		for (String w : woerter) if (!t.contains(w)) return false;
		return true;
	}

	static String sortierung(double x, double y, double x2, double y2) {
		return String.format(Locale.US, "%08d", (long) distanz(x, y, x2, y2));
	}

	String getPoisHeaderAmPunkt(Map<String, String> p) {
		double x = parseDouble(p.getOrDefault("XKo", "0")), y = parseDouble(p.getOrDefault("YKo", "0"));
		double radius = parseDouble(p.getOrDefault("Radius", "5000"));
		List<Object> kats = new ArrayList<>();
		kats.add("KATS");
		for (Map.Entry<Integer, String[]> k : kategorien.entrySet())
			kats.add(k.getKey() + "@" + k.getValue()[0] + "@" + k.getValue()[1] + "@" + k.getValue()[2]);
		StringBuilder sb = new StringBuilder(record(kats.toArray()));
		List<Poi> treffer = new ArrayList<>();
		for (Poi poi : pois.values())
			if (distanz(x, y, poi.x, poi.y) <= radius && kategorien.containsKey(poi.katNr)) treffer.add(poi);
		treffer.sort((a, b) -> Integer.compare(a.katNr, b.katNr));
		for (Poi poi : treffer)
			sb.append(record(zahl(poi.x, 6), zahl(poi.y, 6), poi.katNr, "", "", "", poi.id, poi.titel, poi.fotos > 0 ? "1" : "0"));
		return sb.toString();
	}

	String loadTour(String id) {
		Tour t = touren.get(id);
		if (t == null) return null; // unbekannte Tour: 404, die App meldet den Fehler
		StringBuilder sb = new StringBuilder();
		sb.append(record("HEAD", t.titel, t.beschrieb, t.zustand, t.ordner, t.ordnerModify, t.artNr, t.art));
		sb.append(propsRecord(t));
		// Pfade und Legenden mit "@" getrennt, ohne "@" am Schluss ("A@B"): so zaehlt TourBeschrieb die Fotos
		List<String> pfade = new ArrayList<>();
		for (int i = 0; i < t.legenden.size(); i++) pfade.add(fotoUrl("Touren", t.id, i + 1));
		sb.append(record("MEDIEN", t.legenden.isEmpty() ? "0" : "1", t.profil ? "1" : "0", String.join("@", pfade), String.join("@", t.legenden)));
		if (t.startMap.length() > 0) sb.append(record("STARTMAP", t.startMap, t.startMst));
		sb.append(trkRecords(t));
		sb.append(wptRecord(t));
		for (String poiId : t.mmPois) {
			Poi poi = pois.get(poiId);
			if (poi == null) continue;
			String[] k = kategorie(poi.katNr);
			StringBuilder fp = new StringBuilder(), fl = new StringBuilder();
			for (int i = 1; i <= poi.fotos; i++) {
				fp.append(fotoUrl("Pois", poi.id, i)).append("@");
				fl.append(poi.titel).append(" ").append(i).append("@");
			}
			sb.append(record("MMPOI", poi.id, zahl(poi.x, 6), zahl(poi.y, 6), poi.titel, poi.beschrieb, poi.katNr, k[0], k[1], k[2],
					fp, fl, poi.ton ? tonUrl(poi.id) : "", poi.lastUpdate, poi.jump, poi.autoplayRange));
		}
		return sb.toString();
	}

	/** KuPW prüfen: so kodiert wie Constants.PwVerschluesselnFuerAspx (Schlüssel KuId + Tag im Jahr, ±1 Tag). */
	boolean passwortOk(String kuIdAnfrage, String kuPw) {
		if (kuPw == null) return false;
		int iKunde = 0;
		try {
			iKunde = Integer.parseInt(kuIdAnfrage);
		} catch (RuntimeException ignored) {
		}
		for (int d = -1; d <= 1; d++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, d);
			String erwartet = Helpers.Constants.Verschluesseln(passwort, iKunde + c.get(Calendar.DAY_OF_YEAR));
			if (erwartet.length() > 0 && erwartet.equals(kuPw)) return true;
		}
		return false;
	}

	boolean kontoOk(Map<String, String> p) {
		return kuId.equals(p.get("KuId")) && passwortOk(kuId, p.get("KuPW"));
	}

	String loadPrivateTour(Map<String, String> p) {
		Tour t = privateTouren.get(p.getOrDefault("TrackId", ""));
		if (t == null || t.geloescht) return null;
		if (!kontoOk(p)) return "";
		return record("HEAD", t.titel, t.beschrieb, t.ordner, t.ordnerModify, t.artNr, t.art)
				+ propsRecord(t) + trkRecords(t) + wptRecord(t);
	}

	String loadNetzwerk(Map<String, String> p) {
		String art = p.getOrDefault("Art", "");
		StringBuilder trk = new StringBuilder();
		for (String[] n : netzwerk) {
			if (!n[0].equals(art)) continue;
			List<Object> felder = new ArrayList<>();
			felder.add("TRK");
			felder.add(n[1]);
			for (int i = 2; i < n.length; i++) {
				double[] pt = punkt(n[i]);
				felder.add(komprimieren(pt[0], pt[1]));
			}
			trk.append(record(felder.toArray()));
		}
		return record("HEAD", "Netzwerk " + art, "Netzwerk in der Umgebung (Ersatz-Server)", "", art, "Netzwerk") + trk;
	}

	String loadPoi(String id) {
		Poi poi = pois.get(id);
		if (poi == null) return null;
		String[] k = kategorie(poi.katNr);
		StringBuilder sb = new StringBuilder();
		sb.append(record("HEAD", poi.titel, poi.beschrieb, poi.katNr, k[0], k[1], k[2], poi.lastUpdate, poi.autoplayRange));
		sb.append(record("KOO", zahl(poi.x, 6), zahl(poi.y, 6)));
		for (int i = 1; i <= poi.fotos; i++) sb.append(record("FOTO", fotoUrl("Pois", poi.id, i), i == 1 ? "" : poi.titel + " " + i));
		if (poi.ton) sb.append(record("TON", tonUrl(poi.id), poi.lastUpdate));
		if (poi.jump.length() > 0) sb.append(record("JUMP", poi.jump));
		return sb.toString();
	}

	String loadPrivatePoi(Map<String, String> p) {
		Poi poi = privatePois.get(p.getOrDefault("PoiId", ""));
		if (poi == null || poi.geloescht) return null;
		if (!kontoOk(p)) return "";
		return record("HEAD", poi.titel, poi.beschrieb, poi.katNr, kategorie(poi.katNr)[0], poi.lastUpdate, poi.status, poi.ordner)
				+ record("KOO", zahl(poi.x, 6), zahl(poi.y, 6));
	}

	String sendPrivateTour(Map<String, String> p) {
		if (!kontoOk(p)) return "NEF";
		String id = p.getOrDefault("TrackId", "");
		Tour t = privateTouren.get(id);
		if (t == null || t.geloescht) {
			t = new Tour();
			t.id = "PT" + (naechsteId++);
		}
		t.titel = p.getOrDefault("PrTitel", "");
		t.beschrieb = p.getOrDefault("PrRoute", "");
		t.ordner = p.getOrDefault("PrOrdner", "");
		t.artNr = p.getOrDefault("PrArt", "");
		t.segmente.clear();
		t.wegpunkte.clear();
		// TrackData: X,Y,Z(Segment),Hohe,Zeit;
		int hoch = 0, abstieg = 0, hoPu = 0, segNr = Integer.MIN_VALUE;
		Integer hoeheAlt = null;
		long zeitStart = 0, zeitEnde = 0;
		for (String pt : p.getOrDefault("TrackData", "").split(";")) {
			String[] w = pt.split(",");
			if (w.length < 5) continue;
			int z = (int) parseLong(w[2]);
			if (z != segNr || t.segmente.isEmpty()) {
				t.segmente.add(new ArrayList<double[]>());
				segNr = z;
			}
			t.segmente.get(t.segmente.size() - 1).add(new double[]{parseDouble(w[0]), parseDouble(w[1])});
			int h = (int) parseLong(w[3]);
			long zeit = parseLong(w[4]);
			if (hoeheAlt != null) {
				if (h > hoeheAlt) hoch += h - hoeheAlt;
				else abstieg += hoeheAlt - h;
			}
			hoeheAlt = h;
			hoPu = Math.max(hoPu, h);
			if (zeit > 0) {
				if (zeitStart == 0) zeitStart = zeit;
				zeitEnde = zeit;
			}
		}
		// WaypointData: X|Y|Titel@
		for (String wp : p.getOrDefault("WaypointData", "").split("@")) {
			String[] w = wp.split("\\|", 3);
			if (w.length == 3) t.wegpunkte.add(new String[]{w[0], w[1], w[2], "0"});
		}
		if (hoPu == 0) {
			// Punkte ohne Höhen (z.B. vom Server geladen): die Werte des Telefons gelten
			hoch = (int) parseLong(p.getOrDefault("PrHoch", "0"));
			abstieg = (int) parseLong(p.getOrDefault("PrAbstieg", "0"));
			hoPu = (int) parseLong(p.getOrDefault("PrHoPu", "0"));
		}
		double zeit = zeitEnde > zeitStart ? (zeitEnde - zeitStart) / 3600.0 : parseDouble(p.getOrDefault("PrZeit", "0"));
		double lang = laengeKm(t);
		t.props = new String[]{p.getOrDefault("PrStatus", "1"), "0", "0", "0", String.valueOf(hoch), String.valueOf(abstieg),
				zahl(zeit, 2), String.valueOf(hoPu), "0", "0", "0", "0", String.valueOf(parseLong(p.getOrDefault("PrModify", "0")))};
		t.ordnerModify = parseLong(p.getOrDefault("PrModify", "0"));
		privateTouren.put(t.id, t);
		// TourId@Hoch@Abst@HoPu@Zeit@Len@
		return t.id + "@" + hoch + "@" + abstieg + "@" + hoPu + "@" + zahl(zeit, 2) + "@" + zahl(lang, 1) + "@";
	}

	String sendPrivatePoi(Map<String, String> p) {
		if (!kontoOk(p)) return "NEF";
		String id = p.getOrDefault("PoiId", "");
		Poi poi = privatePois.get(id);
		if (poi == null || poi.geloescht) {
			poi = new Poi();
			poi.id = "PP" + (naechsteId++);
		}
		poi.titel = p.getOrDefault("Titel", "");
		poi.beschrieb = p.getOrDefault("Text", "");
		poi.ordner = p.getOrDefault("Ordner", "");
		poi.status = (int) parseLong(p.getOrDefault("Status", "1"));
		poi.katNr = (int) parseLong(p.getOrDefault("Art", "0"));
		poi.x = parseDouble(p.getOrDefault("KoX", "0"));
		poi.y = parseDouble(p.getOrDefault("KoY", "0"));
		poi.lastUpdate = parseLong(p.getOrDefault("LastUpdate", "0"));
		privatePois.put(poi.id, poi);
		return poi.id;
	}

	/** Liste "Typ|Id|Modify|...@" der App in Einträge zerlegen (Id URL-kodiert). */
	static List<String[]> liste(String liste) {
		List<String[]> eintraege = new ArrayList<>();
		for (String e : liste.split("@")) {
			String[] w = e.split("\\|", -1);
			if (w.length < 3) continue;
			for (int i = 1; i < w.length; i++) w[i] = StubServer.dekodieren(w[i], "UTF-8");
			eintraege.add(w);
		}
		return eintraege;
	}

	String synchTouren(Map<String, String> p) {
		if (!kuId.equals(p.get("KuId"))) return "";
		StringBuilder sb = new StringBuilder();
		List<String> aufHandy = new ArrayList<>();
		for (String[] e : liste(p.getOrDefault("Liste", ""))) {
			if (!e[0].equals("PriTrack")) continue;
			aufHandy.add(e[1]);
			Tour t = privateTouren.get(e[1]);
			long modify = parseLong(e[2]);
			if (t == null) sb.append(record("PriTrack", e[1], "0", "1", "0"));
			else if (t.geloescht) sb.append(record("PriTrack", e[1], "0", "0", "1"));
			else if (t.modify() > modify) sb.append(record("PriTrack", e[1], "1", "0", "0"));
			else if (t.modify() < modify) sb.append(record("PriTrack", e[1], "0", "1", "0"));
		}
		for (Tour t : privateTouren.values())
			if (!t.geloescht && !aufHandy.contains(t.id)) sb.append(record("PriTrack", t.id, "1", "0", "0"));
		return sb.toString();
	}

	String synchPois(Map<String, String> p) {
		if (!kuId.equals(p.get("KuId"))) return "";
		StringBuilder sb = new StringBuilder();
		List<String> aufHandy = new ArrayList<>();
		for (String[] e : liste(p.getOrDefault("Liste", ""))) {
			if (!e[0].equals("PriPoi")) continue;
			aufHandy.add(e[1]);
			Poi poi = privatePois.get(e[1]);
			long lastUpdate = parseLong(e[2]);
			if (poi == null) sb.append(record("PriPoi", e[1], "0", "1", "0"));
			else if (poi.geloescht) sb.append(record("PriPoi", e[1], "0", "0", "1"));
			else if (poi.lastUpdate > lastUpdate) sb.append(record("PriPoi", e[1], "1", "0", "0"));
			else if (poi.lastUpdate < lastUpdate) sb.append(record("PriPoi", e[1], "0", "1", "0"));
		}
		for (Poi poi : privatePois.values())
			if (!poi.geloescht && !aufHandy.contains(poi.id)) sb.append(record("PriPoi", poi.id, "1", "0", "0"));
		return sb.toString();
	}

	/** Gerade Linie vom Start zum Ziel (kein Routing), im Format der App. */
	String networkSucheWeg(Map<String, String> p) {
		double sx = parseDouble(p.getOrDefault("StartX", "0")), sy = parseDouble(p.getOrDefault("StartY", "0"));
		double zx = parseDouble(p.getOrDefault("ZielX", "0")), zy = parseDouble(p.getOrDefault("ZielY", "0"));
		double km = distanz(sx, sy, zx, zy) / 1000;
		double kmh = "X01".equals(p.get("RoutingNetz")) ? 15 : 4;
		int n = Math.max(1, (int) Math.ceil(km * 10)); // ein Punkt alle ~100 m
		List<Object> trk = new ArrayList<>();
		trk.add("TRK");
		trk.add("0");
		for (int i = 0; i <= n; i++) trk.add(komprimieren(sx + (zx - sx) * i / n, sy + (zy - sy) * i / n));
		return record("HEAD", "Route von aaaaa nach bbbbb", "VON «» NACH «»", "", "Gerade Linie (Ersatz-Server ohne Routing)",
				zahl(km, 1), zahl(km / kmh, 2), "0", "0", "0") + record(trk.toArray());
	}

	String checkUser(Map<String, String> p) {
		if (!benutzer.equals(p.get("KuUser"))) return "";
		if (!passwortOk("0", p.get("KuPW"))) return "Das Passwort ist nicht korrekt.";
		return kuId;
	}

	// ------------------------------------------------------------------------------------------
	// Dateien (Bilder, Ton, Kacheln)
	// ------------------------------------------------------------------------------------------
	/** Inhalt einer statischen Datei, null wenn es sie nicht gibt. */
	public byte[] datei(String pfad) {
		String[] teile = pfad.substring(1).split("/");
		String name = teile[teile.length - 1];
		String ohneEndung = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		String lower = name.toLowerCase(Locale.ROOT);
		boolean bild = lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif");
		switch (teile[0]) {
			case "Fotos": {
				if (teile.length != 3 || !bild) return null;
				String id = ohneEndung.contains("_") ? ohneEndung.substring(0, ohneEndung.lastIndexOf('_')) : ohneEndung;
				int nr = (int) parseLong(ohneEndung.substring(ohneEndung.lastIndexOf('_') + 1));
				Tour t = touren.get(id);
				Poi poi = pois.get(id);
				boolean da;
				switch (teile[1]) {
					case "ThumbNails": da = t != null && !t.legenden.isEmpty(); break;
					case "PoiThumbs": da = poi != null && poi.fotos > 0; break;
					case "Touren": da = t != null && nr >= 1 && nr <= t.legenden.size(); break;
					case "Pois": da = poi != null && nr >= 1 && nr <= poi.fotos; break;
					default: da = false;
				}
				if (!da) return null;
				boolean thumb = teile[1].endsWith("Thumbs") || teile[1].equals("ThumbNails");
				return StubBilder.platzhalterPng(thumb ? 80 : 480, thumb ? 80 : 320, 0xFFB4C8E6, id + "-" + nr);
			}
			case "Profile": {
				Tour t = touren.get(ohneEndung.replace("Profile", ""));
				return t != null && t.profil ? StubBilder.platzhalterPng(480, 160, 0xFFE6E6B4, t.id) : null;
			}
			case "Werbung": {
				if (!bild) return null;
				if (teile.length == 3 && teile[1].equals("AdSense") && !kampagnen().contains(ohneEndung)) return null;
				return StubBilder.platzhalterPng(120, 60, 0xFFE6B4B4, ohneEndung);
			}
			case "Produkte":
				return bild ? StubBilder.platzhalterPng(64, 64, 0xFFC8C8C8, ohneEndung) : null;
			case "Ton":
				return lower.endsWith(".mp3") && pois.containsKey(ohneEndung) && pois.get(ohneEndung).ton ? StubBilder.stilleMp3() : null;
			default: {
				if (!bild) return null;
				// Karten- und Overlay-Kacheln: Platzhalter mit der Kachelnummer (die letzten Zahlen des Pfads)
				StringBuilder nummer = new StringBuilder();
				for (int i = Math.max(0, teile.length - 3); i < teile.length; i++) {
					String zahlen = (i == teile.length - 1 ? ohneEndung : teile[i]).replaceAll("[^0-9-]", "");
					if (zahlen.length() > 0) nummer.append(nummer.length() > 0 ? "/" : "").append(zahlen);
				}
				boolean overlay = teile[0].equals("Over");
				return StubBilder.platzhalterPng(256, 256, overlay ? 0x00000000 : farbe(teile[0]), nummer.toString());
			}
		}
	}

	static int farbe(String ordner) {
		switch (ordner) {
			case "osm": return 0xFFDCF0D2;
			case "topo": return 0xFFF0E6C8;
			default: return 0xFFF5F0E6;
		}
	}
}
