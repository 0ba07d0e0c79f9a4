/*
 * Mutable state of one queued download job. It holds what to fetch, an optional resolution range
 * for the tour's maps, an optional tile, and progress flags with an error count.
 */
package Records;

/**
 * One job in the DownloadManager queue, keyed there by "Id@Art". Art names the job (e.g.
 * CalcTourAndMapFromServer, LoadTourFromServer, LoadPoiFromServer, KachelDownload); InArbeit is
 * set when the job was started, Erledigt when its reply arrived.
 */
public class DownloadManagerDownloadObject {

// Der Auftrag
	public String Id = "";
	public String Art = "";
	public String DownloadUrl = "";

// Karten zur Tour: mit Karte, von der hoechsten bis zur tiefsten Aufloesungsstufe
	public boolean MitKarte = false;
	public int KarteStartMst = 0;
	public int KarteEndMst = 0;

// Kachel, nur bei KachelDownload und OverlayDownload
	public KachelZumDownloadenRecord kachelZumDownloadenRecord = null;

// Zustand
	public boolean InArbeit = false;
	public boolean Erledigt = false;
	public int AnzahlFehler = 0;

}// class
