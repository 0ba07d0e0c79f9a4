/*
 * Downloads a list of tiles with at most four requests at a time, after first unlocking a product
 * with the server if one is given. startDownload checks the internet and account rules, sets up
 * the progress dialog and a main-thread handler, then either sends the unlock request or posts
 * naechsteKacheln. Each tile reply reaches kachelHandler and goes to kachelGeladen, which counts
 * it, requeues failures and calls naechsteKacheln to fill the free slots. After startDownload, the
 * lists and counters are touched only on the main thread. beenden reports to the caller once and
 * sets beendet, which stops all further work.
 */
package Helpers;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Brimebex.GPSTracks;
import com.Brimebex.MapInfo;
import com.Brimebex.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lädt die Kacheln einer Kartenauswahl (KartenSpeichern, HkfKarteSpeichern) auf das Handy und
 * schaltet vorher ein Produkt frei, wenn eines angegeben ist.
 * Jede Kachel wird über KachelZumDownloadenRecord geladen (Antwort 65 gespeichert, 66 Fehler),
 * mit AnzahlDownloadVersuche Versuchen. Antworten an den Handler des Aufrufers (arg1):
 * 18 fertig, 31 Fehler (arg2 = Text-Id), 40 abgebrochen bzw. Karte zahlungspflichtig, 5 offline.
 * Produkt: der Server prüft mit CheckFreischaltcode (Freischaltcode und Produkt) und antwortet
 * "0".."4" (Fehler wie bei HkfKarteSpeichern) oder mit dem Karteneintrag der freigeschalteten
 * Karte (z.B. "Maps/KA025/"), der mit MapInfo.CheckInGekaufteKarte eingetragen wird.
 */
public class KartenDownloader implements BitteWartenAbbrechenInterface, DownloadInternetDataThreadInterface {

	// Anzahl Kacheln, die gleichzeitig geladen werden
	static final int PARALLELE_DOWNLOADS = 4;

	/**
	 * Read when the object is created; provides the server address, language, account id, retry
	 * count and the download switch used below.
	 */
	private GlobalRef globalRef = GPSTracks.getInstance().globalRef;
	private Handler parentHandler;
	private BitteWarten bitteWarten;
	private Handler kachelHandler;

	/**
	 * Tiles still to be started; a failed tile goes back to the end of this list for another try.
	 */
	private ArrayList<KachelZumDownloadenRecord> offeneKacheln = new ArrayList<KachelZumDownloadenRecord>();
	/**
	 * Keyed by HandyKachelName, the same name a tile reply carries in MsgVal1, which is how
	 * kachelGeladen finds the record.
	 */
	private HashMap<String, KachelZumDownloadenRecord> kachelnInArbeit = new HashMap<String, KachelZumDownloadenRecord>();
	/**
	 * Failure count per tile name, kept across retries for the whole download.
	 */
	private HashMap<String, Integer> fehlerProKachel = new HashMap<String, Integer>();

	private int anzahlTotal = 0;
	private int anzahlErledigt = 0;
	private int anzahlFehler = 0;
	/**
	 * volatile because beenden may run on the download thread, through internetFinish or
	 * internetFail, while the main thread checks the flag.
	 */
	private volatile boolean beendet = false;

	public void startDownload(Handler ParentHandler, BitteWarten BitteWarten, ArrayList<KachelZumDownloadenRecord> kacheln,
			String produkt, String freischaltcode, int anzahl) {
		parentHandler = ParentHandler;
		bitteWarten = BitteWarten;
		// anzahlTotal counts list entries, including repeated entries for the same tile name.
		offeneKacheln.addAll(kacheln);
		anzahlTotal = kacheln.size();

		// ohne Internet bzw. mit ausgeschaltetem Laden ab Server
		if (!globalRef.KartenVomServerLaden || !Constants.checkInternetConnection(globalRef.appContext)) {
			// Both refusals end before the dialog or any request is touched, so the caller only
			// gets MESSAGE_ALERT_KEININTERNET.
			beenden(Constants.MESSAGE_ALERT_KEININTERNET, 0);
			return;
		}

		// Speichern einer Karte mit LokalDownload 1 (Topo Deutschland) braucht ein Konto
		for (KachelZumDownloadenRecord kachel : kacheln) {
			// A single tile with LokalDownload 1 is enough to refuse the whole list when KuId is
			// empty.
			if (kachel.LokalDownload == 1 && globalRef.KuId.length() == 0) {
				beenden(Constants.MESSAGE_ACTION_TOPODZAHLUNGSPFLICHTIG, 0);
				return;
			}
		}

		if (bitteWarten != null) {
			// The bar maximum is the larger of the list size and the caller's anzahl; for example,
			// 120 tiles with anzahl 150 give a maximum of 150.
			bitteWarten.zeigeManuellProgress(Math.max(anzahlTotal, anzahl));
			bitteWarten.abbrechen(this);
		}

		// Created here so that tile replies and naechsteKacheln all run on the main thread and
		// need no locking.
		kachelHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				kachelGeladen(msg);
			}
		};

		// Without a product the tile loop is posted rather than called directly, so it starts on
		// the main thread like every later step.
		if (produkt.length() > 0) {
			// Zuerst das Produkt beim Server freischalten
			String szQuery = globalRef.Href2;
			// The reply goes to internetFinish or internetFail under the key ProduktFreischalten.
			szQuery += "cmd=CheckFreischaltcode";
			szQuery += "&LangDialog=" + globalRef.Sprache;
			szQuery += "&KuId=" + globalRef.KuId;
			szQuery += "&Freischaltcode=" + freischaltcode;
			szQuery += "&Produkt=" + produkt;

			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "ProduktFreischalten", szQuery);
			downloadInternetDataThread.start();
		}
		else kachelHandler.post(new Runnable() { public void run() { naechsteKacheln(); } });
	}

	// Antwort der Produkt-Freischaltung (im Download-Thread)
	@Override
	public void internetFinish(String key, InputStream returnStream) {
		String antwort = "";
		try {
			// An unreadable stream leaves antwort empty, which counts as the general error below.
			antwort = DownloadInternetDataThread.convertStreamToString(returnStream).trim();
		} catch (IOException e) {
		}

		int fehlerText = 0;
		// Server codes: empty or "3" means the map cannot be obtained, "0" an unknown unlock code,
		// "1" that the device number cannot be determined, "2" a code already used, and "4"
		// expired.
		if (antwort.length() == 0 || antwort.equals("3")) fehlerText = R.string.sz_Karte_kann_nicht_bezogen_werden_;
		if (antwort.equals("0")) fehlerText = R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund;
		if (antwort.equals("1")) fehlerText = R.string.sz_Die_iPhone_Geraetenummer_kann_nicht_ermittelt_werd;
		if (antwort.equals("2")) fehlerText = R.string.sz_Der_verwendete_Freischaltcode_wurde_bereits_fuer_e;
		if (antwort.equals("4")) fehlerText = R.string.sz_Abgelaufen;
		// freigeschaltet wird nur ein Karteneintrag wie "Maps/KA025/", keine andere Antwort
		if (fehlerText == 0 && !antwort.matches("Ma(ps|ph|pd)/[^/;@]+/")) fehlerText = R.string.sz_Karte_kann_nicht_bezogen_werden_;

		// Any other reply must look like a map entry: "Maps/KA025/" passes, while "Maps/KA025" or
		// "OK" end the download with the general error.
		if (fehlerText != 0) {
			beenden(Constants.MESSAGE_ACTION_DOWNLOADFAIL, fehlerText);
			return;
		}

		// Karte als freigeschaltet eintragen, dann die Kacheln laden
		MapInfo.CheckInGekaufteKarte(antwort, false, false);
		// internetFinish runs on the download thread; the post moves the tile loop onto the main
		// thread.
		kachelHandler.post(new Runnable() { public void run() { naechsteKacheln(); } });
	}

	@Override
	public void internetFail(String key) {
		beenden(Constants.MESSAGE_ACTION_DOWNLOADFAIL, R.string.sz_Karte_kann_nicht_bezogen_werden_);
	}

	// Startet Kacheln, bis PARALLELE_DOWNLOADS in Arbeit sind; meldet das Ende, wenn alle erledigt sind
	private void naechsteKacheln() {
		if (beendet) return;

		// Example: with 4 tiles in work and 10 open, nothing new starts; each reply frees one slot
		// and starts the next open tile.
		while (kachelnInArbeit.size() < PARALLELE_DOWNLOADS && !offeneKacheln.isEmpty()) {
			KachelZumDownloadenRecord kachel = offeneKacheln.remove(0);
			// Gleiche Datei nur einmal gleichzeitig laden
			if (kachelnInArbeit.containsKey(kachel.HandyKachelName)) {
				// An entry whose name is already in work is counted as done without a request of
				// its own.
				anzahlErledigt++;
				continue;
			}
			kachelnInArbeit.put(kachel.HandyKachelName, kachel);
			// The reply arrives at kachelHandler and carries HandyKachelName, which kachelGeladen
			// uses to find the entry.
			new KachelZumDownloadenRecord().KachelDownload(kachelHandler, kachel);

			if (bitteWarten != null) {
				// The shown number is the position of the tile just started; for example, after
				// two tiles are done it shows 3 / 20.
				bitteWarten.zeigeMeldungMitAlpha1(globalRef.getString(R.string.sz_Lade) + " " + kachel.MapShortInfo + " "
						+ (anzahlErledigt + 1) + " / " + anzahlTotal, "");
			}
		}

		// Also reached when the list was empty from the start, which ends at once with success. A
		// single tile that finally failed turns the whole result into the general failure.
		if (kachelnInArbeit.isEmpty() && offeneKacheln.isEmpty()) {
			if (anzahlFehler > 0) beenden(Constants.MESSAGE_ACTION_DOWNLOADFAIL, R.string.sz_Karte_kann_nicht_bezogen_werden_);
			else beenden(Constants.MESSAGE_ACTION_STOPPDOWNLOAD, 0);
		}
	}

	// Antwort einer Kachel: 65 gespeichert, 66 nicht gespeichert
	private void kachelGeladen(Message msg) {
		Bundle b = msg.getData();
		int msgKey = b.getInt("MsgKey");
		String handyKachelName = b.getString("MsgVal1");
		// The entry is removed before the beendet check, so a reply that arrives after cancelling
		// still frees its slot but starts nothing.
		KachelZumDownloadenRecord kachel = kachelnInArbeit.remove(handyKachelName);
		if (beendet || kachel == null) return;

		if (msgKey == Constants.MESSAGE_LoadKachel_Fail) {
			Integer versuche = fehlerProKachel.get(handyKachelName);
			// Example: with AnzahlDownloadVersuche 3, a tile is requeued after its first and
			// second failure and is counted as an error and as done after the third.
			versuche = (versuche == null ? 1 : versuche + 1);
			fehlerProKachel.put(handyKachelName, versuche);
			// neuer Versuch, solange AnzahlDownloadVersuche nicht erreicht ist
			if (versuche < globalRef.AnzahlDownloadVersuche) offeneKacheln.add(kachel);
			else {
				anzahlFehler++;
				anzahlErledigt++;
			}
		}
		else anzahlErledigt++;

		// Progress counts finished tiles, including tiles that finally failed and repeated
		// entries.
		if (bitteWarten != null) bitteWarten.zeigeProgress(anzahlErledigt);
		naechsteKacheln();
	}

	// Abbrechen-Knopf der Bitte-warten-Meldung
	@Override
	public void bitteWartenVorgangAbbrechen() {
		// Cancelling uses the same code as the account refusal in startDownload.
		beenden(Constants.MESSAGE_ACTION_TOPODZAHLUNGSPFLICHTIG, 0);
	}

	// Meldung an den Aufrufer, nur einmal
	private synchronized void beenden(int msgCode, int arg2) {
		// synchronized together with the flag means that when the download thread and the main
		// thread end at once, only the first call reports; later calls are ignored.
		if (beendet) return;
		beendet = true;
		if (bitteWarten != null) bitteWarten.stoppMeldung();
		// msgCode goes to the caller as arg1, and arg2 carries the text resource or 0.
		Constants.sendMessage(parentHandler, msgCode, arg2);
	}
}
