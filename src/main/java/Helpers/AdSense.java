/*
 * Keeps the ad campaigns as a map from campaign id to AdSenseRecord. The constructor loads the map
 * once from a serialized file in the app's private files folder, and every changing method writes
 * it back through speichereKampagnen, so the file always follows the last change. updateKampagne
 * adds or edits one campaign. alleKampagnenAktivNo clears every active flag before the server list
 * is read, and alleKampagnenViewsNullen clears the counters after statistikForServer has built the
 * report for the server.
 */
package Helpers;

import Records.AdSenseRecord;

import com.Brimebex.GPSTracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Die Werbe-Kampagnen, die der Server mit GetGeneralInfos schickt. Sie werden im privaten
 * Datenbereich in der Datei Constants.AdSenseKampagneFile gemerkt, damit sie auch an Tagen ohne
 * Server-Login (Werbepartner) vorhanden sind. Wird auch vom Download-Thread aufgerufen, daher
 * synchronisiert.
 */
public class AdSense {

	/**
	 * The key is the campaign id, which is also stored in the record's Titel. updateKampagne and
	 * ladeKampagnen replace the reference as a whole, so a map reference held elsewhere does not
	 * see campaigns added later.
	 */
	public HashMap<String, AdSenseRecord> Kampagnen = new HashMap<String, AdSenseRecord>();

	public AdSense() {
		// Fills Kampagnen from the file; with no file the map stays empty, and with an unreadable
		// file it is reset to empty.
		ladeKampagnen();
	}

	// Kampagne anlegen oder ändern; -1 bzw. "" lässt den bisherigen Wert stehen
	public synchronized void updateKampagne(String kampId, int aktiv, int imageGeladen, int views, int sekundenGezeigt,
											String name, String url, String txt) {
		// A new key is put into a copy rather than into Kampagnen itself, so a map already handed
		// out never changes size; the copy replaces the field at the end.
		HashMap<String, AdSenseRecord> neu = new HashMap<String, AdSenseRecord>(Kampagnen);
		AdSenseRecord record = neu.get(kampId);
		if (record == null) {
			record = new AdSenseRecord();
			// The id doubles as Titel, which statistikForServer sends back to the server.
			record.Titel = kampId;
			neu.put(kampId, record);
		}
		// -1 and "" mean keep the current value: updateKampagne("K1", 1, -1, -1, -1, "", "", "")
		// only sets kampagneAktiv to 1, and for a new record the skipped fields keep the
		// AdSenseRecord defaults.
		if (aktiv != -1) record.kampagneAktiv = aktiv;
		if (imageGeladen != -1) record.imageGeladen = imageGeladen;
		if (views != -1) record.views = views;
		if (sekundenGezeigt != -1) record.sekundenGezeigt = sekundenGezeigt;
		if (name.length() > 0) record.Text = name;
		if (url.length() > 0) record.link = url;
		if (txt.length() > 0) record.valueText = txt;
		Kampagnen = neu;
		speichereKampagnen();
	}

	// vor dem Einlesen der Kampagnen vom Server: alle inaktiv, der Server aktiviert die gültigen wieder
	public synchronized void alleKampagnenAktivNo() {
		// Runs before the server's campaign list is read, so a campaign the server no longer sends
		// stays at 0 afterwards.
		for (AdSenseRecord record : Kampagnen.values()) record.kampagneAktiv = 0;
		speichereKampagnen();
	}

	// nach der Übermittlung an den Server wieder bei 0 beginnen
	public synchronized void alleKampagnenViewsNullen() {
		// Only the two counters are reset; ids, texts and active flags stay.
		for (AdSenseRecord record : Kampagnen.values()) {
			record.views = 0;
			record.sekundenGezeigt = 0;
		}
		speichereKampagnen();
	}

	// Statistik für GetGeneralInfos: "Id;views;sekunden@" je Kampagne
	public synchronized String statistikForServer() {
		// Example: campaign A with 3 views and 40 seconds and campaign B with 0 and 0 give
		// "A;3;40@B;0;0@", with each id first passed through Constants.stringEncodeUtf8 and the
		// order taken from the HashMap. An empty map gives "".
		String statistik = "";
		Set<String> keys = Kampagnen.keySet();
		for (String key : keys) {
			AdSenseRecord record = Kampagnen.get(key);
			statistik += Constants.stringEncodeUtf8(record.Titel) + ";" + record.views + ";" + record.sekundenGezeigt + "@";
		}
		return statistik;
	}

	@SuppressWarnings("unchecked")
	private void ladeKampagnen() {
		// Called only from the constructor, before any synchronized method can run on this object.
		File datei = new File(GPSTracks.getInstance().getFilesDir(), Constants.AdSenseKampagneFile);
		if (!datei.exists()) return;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(datei));
			// Any read or cast failure, such as a damaged file or a record class that no longer
			// matches the stored one, falls back to an empty map instead of failing the
			// constructor.
			Kampagnen = (HashMap<String, AdSenseRecord>) in.readObject();
			in.close();
		} catch (Exception e) {
			Kampagnen = new HashMap<String, AdSenseRecord>();
		}
	}

	/**
	 * Writes the whole map each time; a write failure is only logged and leaves the in-memory map
	 * as it is.
	 */
	private void speichereKampagnen() {
		try {
			File datei = new File(GPSTracks.getInstance().getFilesDir(), Constants.AdSenseKampagneFile);
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(datei));
			out.writeObject(Kampagnen);
			out.close();
		} catch (Exception e) {
			Constants.AppendLog("AdSense speichereKampagnen", "Unbekannter Fehler");
		}
	}
}
