/*
 * Stores map tile images as blobs in one SQLite file per overlay type, each file holding one table
 * of the same name keyed by tile key. Open databases are cached by file path in a static map, so
 * every KachelDb for the same type shares one connection. If opening fails, db stays null and
 * every method that queries the database returns false, null or 0, or does nothing. Each stored
 * row carries Constants.monateSeit2015() as Stand, which GetAnzahlVeralteteKacheln compares with
 * the last overlay update.
 */
package Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Brimebex.Kachel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * SQLite-Kachelspeicher fuer die Overlays: pro Overlay-Typ (z.B. "HikeApp_CH") eine Datei
 * <SdMapsDir>/<Typ>.db mit der Tabelle <Typ> (Schluessel, Kachel-Bild, Stand = monateSeit2015
 * beim Speichern). Die Datenbanken bleiben fuer alle Threads offen.
 */
public class KachelDb {

	/**
	 * Shared by all instances and threads and accessed only inside the synchronized oeffnen; a
	 * closed entry is replaced on the next call.
	 */
	private static final HashMap<String, SQLiteDatabase> offeneDbs = new HashMap<String, SQLiteDatabase>();

	private final String dbDatei;
	private final String tabelle;
	private SQLiteDatabase db = null;

	/**
	 * The type name is reduced to letters, digits and _ because it is built into the SQL text and
	 * the file name; "HikeApp-CH" becomes HikeApp_CH.
	 */
	public KachelDb(Context context, String sdMapsDir, String Tabelle, int Version) {
		// Tabellennamen kommen aus dem Code (OType); nur Buchstaben, Ziffern und _ zulassen
		tabelle = Tabelle.replaceAll("[^A-Za-z0-9_]", "_");
		// Example: sdMapsDir "/x/Maps" and type HikeApp_CH give "/x/Maps/HikeApp_CH.db".
		dbDatei = sdMapsDir + "/" + tabelle + ".db";
		try {
			db = oeffnen(dbDatei, Version);
			// Runs on every construction; IF NOT EXISTS makes it do nothing for an existing table.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tabelle
					+ " (Schluessel TEXT PRIMARY KEY, Kachel BLOB, Stand INTEGER)");
		} catch (Exception e) {
			Constants.AppendLog("KachelDb", "Datenbank nicht geoeffnet: " + dbDatei);
			db = null;
		}
	}

	private static synchronized SQLiteDatabase oeffnen(String datei, int Version) {
		SQLiteDatabase offen = offeneDbs.get(datei);
		// A cached connection that was closed elsewhere is reopened rather than returned.
		if (offen == null || !offen.isOpen()) {
			// Creates missing parent folders before the database file is opened.
			new File(datei).getParentFile().mkdirs();
			offen = SQLiteDatabase.openOrCreateDatabase(datei, null);
			// The stored version only ever goes up; a smaller Version leaves it as it is, and no
			// migration runs here.
			if (offen.getVersion() < Version) offen.setVersion(Version);
			offeneDbs.put(datei, offen);
		}
		return offen;
	}

	public boolean ExistKey(String Schluessel) {
		if (db == null) return false;
		try {
			// The key is bound as a parameter; any query error counts as not present.
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + tabelle + " WHERE Schluessel = ?",
					new String[]{Schluessel}) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public Bitmap GetKachel(String Schluessel) {
		if (db == null) return null;
		Bitmap bitmap = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Kachel FROM " + tabelle + " WHERE Schluessel = ?", new String[]{Schluessel});
			if (c.moveToFirst()) {
				byte[] bild = c.getBlob(0);
				// A blob that BitmapFactory cannot decode gives null, the same result as a missing
				// key.
				if (bild != null) bitmap = BitmapFactory.decodeByteArray(bild, 0, bild.length);
			}
		} catch (Exception e) {
			bitmap = null;
		} finally {
			if (c != null) c.close();
		}
		return bitmap;
	}

	/**
	 * Speichert das Bild aus dem Stream (leere oder fehlende Streams werden nicht gespeichert).
	 */
	public void InsertOrUpdateKachel(String Schluessel, InputStream Bild) {
		if (db == null || Bild == null) return;
		byte[] bytes;
		try {
			bytes = Kachel.readBytes(Bild);
		} catch (IOException e) {
			return;
		}
		// A stream of 0 or 1 bytes counts as no image, so nothing is written and any existing tile
		// under that key stays.
		if (bytes.length <= 1) return;

		ContentValues werte = new ContentValues();
		werte.put("Schluessel", Schluessel);
		werte.put("Kachel", bytes);
		werte.put("Stand", Constants.monateSeit2015());
		// CONFLICT_REPLACE overwrites the row of an existing key, which also renews its Stand.
		db.insertWithOnConflict(tabelle, null, werte, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public long GetAnzahlKacheln() {
		if (db == null) return 0;
		return DatabaseUtils.queryNumEntries(db, tabelle);
	}

	/**
	 * Anzahl Kacheln, die vor dem letzten Overlay-Update (Stand wie monateSeit2015) gespeichert
	 * wurden.
	 */
	public long GetAnzahlVeralteteKacheln(int LetztesUpdate) {
		if (db == null) return 0;
		// Example: LetztesUpdate 100 counts rows saved with a Stand of 99 or less; rows with 100
		// or more count as current.
		return DatabaseUtils.queryNumEntries(db, tabelle, "Stand < ?", new String[]{String.valueOf(LetztesUpdate)});
	}

	public long GetDbFileSizeBytes() {
		// Reads the file length directly, so it also works when db is null and gives 0 if the file
		// does not exist.
		return new File(dbDatei).length();
	}

	public void DeleteTabelle() {
		if (db == null) return;
		db.delete(tabelle, null, null);
		// VACUUM after deleting all rows shrinks the file, so GetDbFileSizeBytes reflects the
		// emptied table.
		db.execSQL("VACUUM");
	}
}
