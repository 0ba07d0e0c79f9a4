/*
 * End-to-end Robolectric tests of the map configuration screens. Each test starts through
 * starteApp, which writes the login and tile-server preferences, restarts the app at a given map
 * type, zoom and position, opens the map, and keeps globalRef and karte for the rest of the test.
 * Helper methods walk from the map's main menu into KonfigKarten and its sub-screens by clicking
 * list rows by their title. Assertions read the map view held by globalRef, the png files under
 * SdMapsDir and the alert texts returned by TestSupport. A shadow of Constants.deleteFiles records
 * which thread deletes the tiles, and @After stops all maps between tests.
 */
package com.Brimebex.KonfigKarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import Helpers.Constants;
import Helpers.KachelDb;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import com.Brimebex.Ko2;
import com.Brimebex.MapCanvas.MapCanvasMapView;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

// Karten: Kartentyp wählen, Karten speichern, gespeicherte Karten und Zusatzebenen
// löschen, HKF- und Partnerkarten mit Teilkarten, Freischaltcode. Jeder Weg beginnt beim
// Menü-Knopf der Karte (SuchenMenu) und geht über KonfigKarten.
@RunWith(RobolectricTestRunner.class)
public class KartenTest {

	/**
	 * Replaced by every starteApp call, so helpers always work on the app from the latest restart.
	 */
	private GlobalRef globalRef;
	private MapCanvasActivity karte;

	@After
	public void stopMaps() {
		TestSupport.stopMaps();
	}

	// Start bei Bern, heute schon angemeldet, Kachelserver der Weltkarten auf dem Stand-in
	private void starteApp(String server, String kartenTyp, int zoom) {
		// Short form: Bern position and tiles loaded from the server.
		starteApp(server, kartenTyp, zoom, 7.44f, 46.95f, true);
	}

	private void starteApp(String server, String kartenTyp, int zoom, float lon, float lat, boolean kartenVomServer) {
		TestSupport.stopMaps();	// die Karte eines früheren Starts schreibt ihre Position beim Pausieren
		// Without a test server, both tile servers point to a local address instead of the public
		// tile servers.
		String kachelServer = server != null ? server : "http://127.0.0.1:1/";
		// Committed before restartAppAt, so the restarted app already reads these values while it
		// starts.
		TestSupport.prefs().edit()
				.putString("LastServerLogin", Constants.zeitJetzt("yyyy-MM-dd"))
				.putString("OpentopomapTileServer", kachelServer + "topo/").putString("OpentopomapTileKey", "")
				.putString("OpenstreetmapTileServer", kachelServer + "osm/").putString("OpenstreetmapTileKey", "").commit();
		globalRef = TestSupport.restartAppAt(server, kartenTyp, zoom, lon, lat, kartenVomServer).globalRef;
		karte = TestSupport.startMap().get();
	}

	// ---------------------------------------------------------------- Wege durch die Screens

	// Menü-Knopf der Karte, dann die Zeile "Karten" des Menüs
	private KonfigKarten oeffneKonfigKarten() {
		ListActivity menu = TestSupport.openMainMenu(karte);
		klickeZeile(menu, R.string.sz_Karten_);
		return TestSupport.openStartedScreen(menu, KonfigKarten.class);
	}

	// Klickt die Zeile mit dem Titel titel
	private static void klickeZeile(ListActivity a, int titel) {
		// Searches the adapter rows in order and clicks the first row whose title matches; if no
		// row matches, it throws an AssertionError, so a renamed or missing entry fails at this
		// point.
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			View zeile = TestSupport.rowView(a, i);
			if (text(zeile, R.id.TextTitel).equals(a.getString(titel))) {
				zeile.performClick();
				// Lets the click's follow-up, such as a started screen, be processed before the
				// caller goes on.
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError("keine Zeile " + a.getString(titel));
	}

	private static String text(View zeile, int id) {
		return ((TextView) zeile.findViewById(id)).getText().toString();
	}

	private static int zaehleDateien(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a directory that does not exist, so counting before anything
		// has been saved yields 0.
		if (files == null) return 0;
		int n = 0;
		// Recurses into subdirectories and counts only names ending in .png. For example,
		// Maps/K0200/100/200.png and 201.png count as 2.
		for (File f : files) n += f.isDirectory() ? zaehleDateien(f) : (f.getName().endsWith(".png") ? 1 : 0);
		return n;
	}

	// ---------------------------------------------------------------- Kartentyp wählen

	@Test
	public void jederKartentypWirdGewaehltUndAufDerKarteGezeigt() {
		// The address returned by startServer serves both as the app server and as the base of the
		// tile servers.
		starteApp(TestSupport.startServer(), "ST", 12);
		String[] typen = {"DE", "AT", "AC", "ST"};
		int[] titel = {R.string.sz_Topo_Deutschland_, R.string.sz_Topo_Oesterreich_, R.string.sz_Topokarte_Welt_, R.string.sz_Topo_Schweiz_};
		for (int i = 0; i < typen.length; i++) {
			String typ = typen[i];
			KonfigKarten konfigKarten = oeffneKonfigKarten();
			klickeZeile(konfigKarten, titel[i]);
			// Delivers KonfigKarten's result to the map, which switches the type; both KartenTyp
			// and the loaded map's MType must then match the chosen row.
			TestSupport.returnResult(konfigKarten);
			assertEquals(typ, globalRef.mapCanvas.mapView.KartenTyp);
			assertEquals(typ, globalRef.mapCanvas.mapView.AktuelleKarte.MType);
		}
		// die Zeile der gewählten Karte zeigt den Massstab
		KonfigKarten konfigKarten = oeffneKonfigKarten();
		// After the loop the current type is ST, and row 0 ends with that map's scale; the whole
		// menu has 9 rows.
		assertTrue(text(TestSupport.rowView(konfigKarten, 0), R.id.TextDetail).endsWith(globalRef.mapCanvas.mapView.AktuelleKarte.Massstab));
		assertEquals(9, konfigKarten.getListAdapter().getCount());
	}

	// ---------------------------------------------------------------- Karten speichern

	private KartenSpeichern oeffneKartenSpeichern() {
		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.sz_Karten_speichern_);
		return TestSupport.openStartedScreen(konfigKarten, KartenSpeichern.class);
	}

	// Wählt Umkreis/Tour und übergeordnete Massstäbe, startet und wartet auf das Ende
	private void speichere(KartenSpeichern ks, int umkreisPos, int uebergeordnete) {
		((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).setSelection(umkreisPos);
		((Spinner) ks.findViewById(R.id.SpinnerUbergeordnete)).setSelection(uebergeordnete);
		// Lets the spinner listeners run so that the start button and the storage forecast are up
		// to date before the click.
		TestSupport.idle();
		Button start = (Button) ks.findViewById(R.id.KartenbezugStarten);
		assertTrue(start.isEnabled());
		start.performClick();
		// Confirms the question that the start button opens.
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		// Saving ends by finishing the screen; the second argument bounds how long the test waits
		// for that.
		TestSupport.waitFor(ks::isFinishing, 60000);
	}

	/**
	 * Native graphics are needed so that drawView in kachelnFehlenOhneServer produces real pixel
	 * values to compare.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void umkreisUndTourWerdenGespeichertUndOhneServerGezeigt() {
		starteApp(TestSupport.startServer(), "ST", 12);
		File k0200 = new File(globalRef.SdMapsDir, "Maps/K0200");
		File k0500 = new File(globalRef.SdMapsDir, "Maps/K0500");

		// kleiner Umkreis mit einem übergeordneten Massstab
		KartenSpeichern ks = oeffneKartenSpeichern();
		// No account is set, so the product choice stays hidden.
		assertEquals(View.GONE, ks.findViewById(R.id.SpinnerProdukte).getVisibility());
		((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).setSelection(1);
		TestSupport.idle();
		String prognose = ((TextView) ks.findViewById(R.id.Speicherbedarf_MB)).getText().toString();
		// The forecast must read like "1.3 MB", not a value starting with "0.0".
		assertTrue(prognose, prognose.endsWith(" MB") && !prognose.startsWith("0.0"));
		// Radius entry 1 with one higher scale, so tiles appear in both K0200 and K0500.
		speichere(ks, 1, 1);
		int kleinK0200 = zaehleDateien(k0200);
		assertTrue(kleinK0200 > 20);
		assertTrue(zaehleDateien(k0500) > 0);

		// grösserer Umkreis: nur die fehlenden Kacheln kommen dazu
		speichere(oeffneKartenSpeichern(), 2, 0);
		assertTrue(zaehleDateien(k0200) > kleinK0200);

		// die gezeigte Tour (von einem Suchergebnis auf die Karte gebracht): Kacheln entlang des
		// Tracks bei Lugano, fern vom Umkreis um Bern
		TourDetailRecord2 tour = new TourDetailRecord2();
		tour.TrackId = "T900";
		tour.Titel = "Luganersee";
		// Five points along latitude 46.0, from longitude 8.95 to 8.99, near Lugano.
		for (int i = 0; i < 5; i++) tour.TourTrack.add(new Ko2(8.95 + i * 0.01, 46.0));
		// Stores the tour so that TrackId T900 can be found when the map is told to start it.
		tour.saveTourOnHandy(false);
		karte.findViewById(7021).performClick();
		// Answers the screen started by view 7021 with the result a search would return, telling
		// the map to show track T900.
		shadowOf(karte).receiveResult(shadowOf(karte).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("CallFunction", "gotoKarteAndStartTrack").putExtra("TrackId", "T900")
						.putExtra("startpunktAufKartenmittelpunkt", false));
		TestSupport.idle();
		int vorTour = zaehleDateien(k0200);
		ks = oeffneKartenSpeichern();
		Spinner umkreis = (Spinner) ks.findViewById(R.id.SpinnerUmkreis);
		// Entry 3 of the radius spinner names the tour that is now shown.
		assertTrue(umkreis.getItemAtPosition(3).toString().endsWith("Luganersee"));
		speichere(ks, 3, 0);
		assertTrue(zaehleDateien(k0200) > vorTour);
		// Laden ab Server aus: in Bern und Lugano zeigt die Karte die gespeicherten Kacheln, in
		// Genf fehlen sie
		assertFalse(kachelnFehlenOhneServer(7.44f, 46.95f));
		assertFalse(kachelnFehlenOhneServer(8.96f, 46.0f));
		assertTrue(kachelnFehlenOhneServer(6.14f, 46.2f));
	}

	// Startet die Karte ohne Laden ab Server an der Position, zeichnet sie und sagt, ob sie
	// grösstenteils leer (ohne Kacheln) ist
	private boolean kachelnFehlenOhneServer(float lon, float lat) {
		// A null server and kartenVomServer false mean that only tiles already on disk can be
		// drawn.
		starteApp(null, "ST", 12, lon, lat, false);
		MapCanvasMapView mapView = globalRef.mapCanvas.mapView;
		Bitmap bild = TestSupport.drawView(mapView);
		int leer = 0;
		// Samples every 10th pixel in both directions and counts those equal to the first pixel of
		// the empty tile. For a 480 x 800 bitmap, that is 48 * 80 = 3840 samples, so more than
		// 1920 matches count as mostly empty.
		for (int x = 0; x < bild.getWidth(); x += 10)
			for (int y = 0; y < bild.getHeight(); y += 10)
				if (bild.getPixel(x, y) == mapView.AktuelleKarte.LeereKachel.getPixel(0, 0)) leer++;
		return leer * 2 > (bild.getWidth() / 10) * (bild.getHeight() / 10);
	}

	// ---------------------------------------------------------------- Fehlerwege beim Speichern

	@Test
	public void speichernOhneServerScheitertTopoDeutschlandBrauchtKontoAbbrechenHaeltAn() {
		// Server nicht erreichbar: jede Kachel scheitert, Meldung 31, nach OK zu
		starteApp(null, "ST", 12);
		// Without a server every tile request fails; after the confirmation, an error alert
		// appears and the screen finishes without writing any png.
		KartenSpeichern ks = oeffneKartenSpeichern();
		((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).setSelection(1);
		TestSupport.idle();
		ks.findViewById(R.id.KartenbezugStarten).performClick();
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(globalRef.getString(R.string.sz_Karte_kann_nicht_bezogen_werden_), TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ks.isFinishing());
		assertEquals(0, zaehleDateien(new File(globalRef.SdMapsDir, "Maps")));

		// Topo Deutschland ohne Konto: Hinweis beim Öffnen, der Start endet ohne Kacheln (40)
		starteApp(TestSupport.startServer(), "DE", 12);
		ks = oeffneKartenSpeichern();
		// Opening the save screen for DE without an account first shows this notice.
		assertEquals(globalRef.getString(R.string.sz_Das_Speichern_dieser_Karte_auf_dem_iPhone_ist_kost), TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));
		speichere(ks, 1, 0);
		assertNull(TestSupport.openAlert());
		// After a DE save without an account, there are no files under Mapd and no alert remains
		// open.
		assertEquals(0, zaehleDateien(new File(globalRef.SdMapsDir, "Mapd")));

		// Abbrechen im Bitte-warten-Fenster: keine weiteren Kacheln, der Screen schliesst (40)
		starteApp(TestSupport.startServer(), "AT", 12);
		ks = oeffneKartenSpeichern();
		((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).setSelection(2);
		TestSupport.idle();
		ks.findViewById(R.id.KartenbezugStarten).performClick();
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		// Advances the main looper by 150 ms so that saving starts and its progress dialog
		// appears.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));	// Start (17)
		android.app.ProgressDialog bitteWarten = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
		// More than 200 tiles are planned, so the job is still running when it is cancelled.
		assertTrue(bitteWarten.getMax() > 200);
		bitteWarten.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(ks::isFinishing, 10000);
		// Cancelling early leaves fewer than 20 tiles in AT200.
		assertTrue(zaehleDateien(new File(globalRef.SdMapsDir, "Maps/AT200")) < 20);

		// mit Konto fragt der Screen nach gekauften Produkten; der Server hat keine, die Auswahl verschwindet
		starteApp(TestSupport.startServer(), "AT", 12);
		// Set after the restart so that the save screen sees an account and queries the purchased
		// products.
		globalRef.KuId = "4711";
		KartenSpeichern mitKonto = oeffneKartenSpeichern();
		TestSupport.waitFor(() -> mitKonto.findViewById(R.id.SpinnerProdukte).getVisibility() == View.GONE, 20000);

		// ohne Speicherort: Meldung, nach OK zu
		starteApp(null, "ST", 12);
		File speicherort = globalRef.SdMapsDir;
		// Without a storage location the screen shows an alert and closes; the original directory
		// is put back afterwards.
		globalRef.SdMapsDir = null;
		KartenSpeichern ohneOrt = oeffneKartenSpeichern();
		assertEquals(globalRef.getString(R.string.sz_Es_wurde_kein_Speicherplatz_), TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ohneOrt.isFinishing());
		globalRef.SdMapsDir = speicherort;
	}

	// ---------------------------------------------------------------- gespeicherte Karten löschen

	// Legt n Kachel-Dateien in einem Massstabsverzeichnis an
	private void legeKachelnAn(String verzeichnis, int n) {
		// Writes files named 200.png, 201.png and so on. For example, ("OCM/12/", 2) gives
		// SdMapsDir/OCM/12/100/200.png and 201.png. The content is not an image; the listings here
		// count by file name.
		for (int i = 0; i < n; i++) {
			Constants.writeTextFile(globalRef.SdMapsDir + "/" + verzeichnis + "100/" + (200 + i) + ".png", "x");
		}
	}

	// Merkt sich, auf welchem Thread die Kartenverzeichnisse gelöscht werden, und löscht sie
	@Implements(Constants.class)
	public static class LoeschThread {
		static Thread thread;

		@Implementation
		protected static void deleteFiles(String verzeichnis) {
			thread = Thread.currentThread();
			// Records the thread, then calls the real deleteFiles through the reflector, so the
			// files are still deleted.
			reflector(ConstantsDirekt.class).deleteFiles(verzeichnis);
		}
	}

	@ForType(Constants.class)
	interface ConstantsDirekt {
		@Static @Direct void deleteFiles(String verzeichnis);
	}

	@Test
	@Config(shadows = LoeschThread.class, instrumentedPackages = "Helpers.Constants")
	public void gespeicherteKartenWerdenGelistetUndGeloescht() {
		starteApp(null, "ST", 12);
		// 3 ST tiles, 2 AT tiles and 4 tiles under OCM, giving the three groups checked below.
		legeKachelnAn("Maps/K0200/", 3);
		legeKachelnAn("Maps/AT050/", 2);
		legeKachelnAn("OCM/12/", 4);

		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.sz_Karten_anzeigen_und_loeschen_);
		KartenLoeschen kl = TestSupport.openStartedScreen(konfigKarten, KartenLoeschen.class);
		// The list is filled asynchronously, so the test waits until the adapter has been set.
		TestSupport.waitFor(() -> kl.getListAdapter() != null, 10000);

		// eine Gruppe je Kartentyp (ST, AT, AC), jede Zeile mit ihrer Kachelzahl
		assertEquals(3, kl.getListAdapter().getCount());
		List<String> details = new ArrayList<>();
		List<Integer> gruppen = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			details.add(text(TestSupport.rowView(kl, i), R.id.TextDetail));
			if (TestSupport.rowView(kl, i).findViewById(R.id.GruppenText).getVisibility() == View.VISIBLE) gruppen.add(i);
		}
		// The order of the first two groups is not fixed, so row 0 may show either 2 or 3 tiles.
		assertTrue(details.toString(), details.get(0).startsWith("2 Kacheln") || details.get(0).startsWith("3 Kacheln"));
		assertTrue(details.toString(), details.get(2).startsWith("4 Kacheln"));
		// Each type has exactly one directory here, so every row begins its own group.
		assertEquals(List.of(0, 1, 2), gruppen);

		// Löschen mit "Nein": die Häkchen sind weg, die Kacheln bleiben
		Button loeschen = (Button) kl.findViewById(R.id.TopBarForwardButton);
		((CheckBox) TestSupport.rowView(kl, 2).findViewById(R.id.CheckBox1)).performClick();
		// Checking a row makes the delete button visible.
		assertEquals(View.VISIBLE, loeschen.getVisibility());
		loeschen.performClick();
		TestSupport.answerAlert(DialogInterface.BUTTON_NEGATIVE);
		// Answering "no" clears the checkmarks and leaves the four OCM tiles in place.
		assertFalse(((CheckBox) TestSupport.rowView(kl, 2).findViewById(R.id.CheckBox1)).isChecked());
		assertEquals(4, zaehleDateien(new File(globalRef.SdMapsDir, "OCM")));

		// Löschen mit "Ja"
		((CheckBox) TestSupport.rowView(kl, 2).findViewById(R.id.CheckBox1)).performClick();
		loeschen.performClick();
		// answerAlert returns the text of the dialog it answered; a second alert follows and is
		// confirmed as well.
		String frage = TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		assertTrue(frage, frage.contains(globalRef.getString(R.string.sz_Moechten_Sie_wirklich_alle_gewahlten_Karten_loschen)));
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		assertTrue(kl.isFinishing());
		assertEquals(0, zaehleDateien(new File(globalRef.SdMapsDir, "OCM")));
		// gelöscht wird nicht auf dem UI-Thread, der bleibt bedienbar
		assertTrue(LoeschThread.thread != null && LoeschThread.thread != android.os.Looper.getMainLooper().getThread());
		// 3 + 2 = 5 tiles under Maps remain, because only the OCM row was checked.
		assertEquals(5, zaehleDateien(new File(globalRef.SdMapsDir, "Maps")));
	}

	@Test
	public void haekchenBleibenNachDemScrollenBeiIhrerZeile() {
		starteApp(null, "ST", 12);
		// Sixteen directories with one tile each give more rows than fit on the screen, so
		// scrolling reuses row views.
		for (int zoom = 1; zoom <= 16; zoom++) legeKachelnAn("OCM/" + zoom + "/", 1);
		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.sz_Karten_anzeigen_und_loeschen_);
		KartenLoeschen kl = TestSupport.openStartedScreen(konfigKarten, KartenLoeschen.class);
		TestSupport.waitFor(() -> kl.getListAdapter() != null, 10000);
		ListView lv = kl.getListView();

		// Zeile 1 abhaken, weg und zurück scrollen: jede gezeigte Zeile zeigt ihr eigenes Häkchen
		((CheckBox) lv.getChildAt(1).findViewById(R.id.CheckBox1)).performClick();
		// Scrolls 20 steps of 60 down, then 20 steps of 60 up, running the looper after each step.
		// After every step, each visible row must be checked exactly when its list position is 1.
		for (int schritt : new int[] {60, -60}) {
			for (int k = 0; k < 20; k++) {
				lv.scrollListBy(schritt);
				TestSupport.runLooperFor(20);
				for (int i = 0; i < lv.getChildCount(); i++) {
					int zeile = lv.getFirstVisiblePosition() + i;
					assertEquals("Zeile " + zeile, zeile == 1, ((CheckBox) lv.getChildAt(i).findViewById(R.id.CheckBox1)).isChecked());
				}
			}
			// The downward pass must have moved past row 1, and the upward pass must end back at
			// the top.
			assertTrue(schritt > 0 ? lv.getFirstVisiblePosition() > 1 : lv.getFirstVisiblePosition() == 0);
		}
	}

	// ---------------------------------------------------------------- Zusatzebenen löschen

	@Test
	public void zusatzebenenWerdenGelistetUndGeloescht() {
		starteApp(null, "ST", 12);
		KachelDb hike = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "HikeApp_CH", 1);
		// Writes three tiles with keys 12/100/0 to 12/100/2 into the HikeApp_CH database.
		for (int i = 0; i < 3; i++) hike.InsertOrUpdateKachel("12/100/" + i, new ByteArrayInputStream(new byte[] {1, 2, 3}));

		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.sz_Zusatzebenen);
		OverlayLoeschen ol = TestSupport.openStartedScreen(konfigKarten, OverlayLoeschen.class);
		// Waits until all three layer rows have been loaded.
		TestSupport.waitFor(() -> ol.getListAdapter() != null && ol.getListAdapter().getCount() == 3, 10000);
		assertTrue(text(TestSupport.rowView(ol, 0), R.id.TextDetail).startsWith("3 Kacheln"));
		assertTrue(text(TestSupport.rowView(ol, 1), R.id.TextDetail).startsWith("0 Kacheln"));

		((CheckBox) TestSupport.rowView(ol, 0).findViewById(R.id.CheckBox1)).performClick();
		ol.findViewById(R.id.TopBarForwardButton).performClick();
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		// Deleting shows two alerts: the confirmation and the one that follows it.
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);
		// A fresh KachelDb reads the file again, so the count reflects what was actually deleted.
		assertEquals(0, new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "HikeApp_CH", 1).GetAnzahlKacheln());
	}

	// ---------------------------------------------------------------- HKF- und Partnerkarten

	// id.txt mit 56 Feldern einer Partnerkarte
	private void legeIdTxtAn(String id, String titel, String partner, String feld35) {
		String[] mc = new String[56];
		java.util.Arrays.fill(mc, "");
		// Fields are joined with "@". Field 3 is the map type, 6 the title, 28 and 29 the position
		// later seen as the centre, 33 the partner and 35 the sub-maps; all others stay empty.
		mc[3] = "Maph" + id; mc[6] = titel; mc[7] = "Wandern"; mc[10] = "256"; mc[21] = "1:50'000";
		mc[25] = "14"; mc[28] = "8.25"; mc[29] = "46.5"; mc[33] = partner; mc[35] = feld35;
		Constants.writeTextFile(globalRef.SdMapsDir + "/Maph/" + id + "/id.txt", String.join("@", mc));
	}

	@Test
	public void hkfUndPartnerkartenAusIdTxtMitTeilkarten() {
		starteApp(null, "ST", 12);
		legeIdTxtAn("101", "Berner Oberland", "", "");
		// Sub-maps are separated by "#" and their fields by ";"; choosing Grimsel later centres
		// the map at 8.33, its eighth field.
		legeIdTxtAn("202", "Alpenpässe", "Verlag X", "1;Furka;1:25'000;8.3;46.6;512;512;8.41;46.57;#2;Grimsel;1:25'000;8.3;46.6;512;512;8.33;46.56;");

		// HKF: nur die Karte ohne Partner, gezeigt an ihrer Position
		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.maps_Hkf_Karten);
		KonfigKartenHkf hkf = TestSupport.openStartedScreen(konfigKarten, KonfigKartenHkf.class);
		// Only map 101 has no partner, so the list shows row 0 plus one map row.
		assertEquals(2, hkf.getListAdapter().getCount());
		assertEquals("Berner Oberland", text(TestSupport.rowView(hkf, 1), R.id.TextTitel));
		TestSupport.rowView(hkf, 1).performClick();
		TestSupport.returnResult(hkf);
		// The chosen HKF map becomes type "Maph101", centred at longitude 8.25 from field 28.
		assertEquals("Maph101", globalRef.mapCanvas.mapView.KartenTyp);
		assertEquals(8.25, globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.X, 1e-6);

		// Partnerkarten: die Karte mit Teilkarten öffnet ihre Teilkarten
		konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.sz_Kartenprodukte_Partnerverlage);
		KonfigKartenKpa kpa = TestSupport.openStartedScreen(konfigKarten, KonfigKartenKpa.class);
		assertEquals(2, kpa.getListAdapter().getCount());
		assertEquals("Alpenpässe", text(TestSupport.rowView(kpa, 1), R.id.TextTitel));
		TestSupport.rowView(kpa, 1).performClick();
		KonfigKartenSub sub = TestSupport.openStartedScreen(kpa, KonfigKartenSub.class);
		assertEquals(2, sub.getListAdapter().getCount());
		assertEquals("Grimsel", text(TestSupport.rowView(sub, 1), R.id.TextTitel));
		TestSupport.rowView(sub, 1).performClick();
		TestSupport.returnResult(sub);
		// Choosing the second sub-map gives the type "Maph202-2".
		assertEquals("Maph202-2", globalRef.mapCanvas.mapView.KartenTyp);
		assertEquals(8.33, globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.X, 1e-6);

		// eine Karte ohne Koordinaten in ihrer id.txt, als HKF- und als Partnerkarte: der Tipp
		// lässt die Liste offen
		legeIdTxtAn("303", "Ohne Ort", "", "");
		legeIdTxtAn("404", "Ohne Ort", "Verlag Y", "");
		for (String id : new String[] {"303", "404"}) {
			String datei = globalRef.SdMapsDir + "/Maph/" + id + "/id.txt";
			Constants.writeTextFile(datei, Constants.readTextFile(datei).replace("@8.25@46.5@", "@@@"));
		}
		for (int liste : new int[] {R.string.maps_Hkf_Karten, R.string.sz_Kartenprodukte_Partnerverlage}) {
			konfigKarten = oeffneKonfigKarten();
			klickeZeile(konfigKarten, liste);
			ListActivity karten = (ListActivity) TestSupport.openStartedScreen(konfigKarten);
			int getippt = 0;
			// Starts at 1, skipping row 0, which is not a map row.
			for (int i = 1; i < karten.getListAdapter().getCount(); i++) {
				View zeile = TestSupport.rowView(karten, i);
				if (text(zeile, R.id.TextTitel).equals("Ohne Ort")) { zeile.performClick(); getippt++; }
			}
			TestSupport.idle();
			assertEquals(1, getippt);
			// Exactly one "Ohne Ort" row per list (303 as HKF, 404 as partner map), and tapping it
			// leaves the list open.
			assertFalse(karten.isFinishing());
		}
	}

	// ---------------------------------------------------------------- Freischaltcode

	@Test
	public void freischaltcodeZuKurzUndVomServerAbgelehnt() throws Exception {
		starteApp(TestSupport.startServer(), "ST", 12);
		KonfigKarten konfigKarten = oeffneKonfigKarten();
		klickeZeile(konfigKarten, R.string.maps_Hkf_Karten);
		KonfigKartenHkf hkf = TestSupport.openStartedScreen(konfigKarten, KonfigKartenHkf.class);
		TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE);	// Hinweis: noch keine HKF-Karte
		// Row 0 opens the screen for entering an unlock code.
		TestSupport.rowView(hkf, 0).performClick();
		HkfKarteSpeichern hks = TestSupport.openStartedScreen(hkf, HkfKarteSpeichern.class);
		TextView code = (TextView) hks.findViewById(R.id.Freischaltcode);

		// A code this short is refused with the same not-found message as a code rejected by the
		// server.
		code.setText("ABC12");
		hks.findViewById(R.id.BenutzernameSpeichern).performClick();
		assertEquals(globalRef.getString(R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund),
				TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));

		// The server rejects both codes, so each one must produce the not-found alert.
		for (String vomServerAbgelehnt : new String[] {"ABCD1234", "4006381333931"}) { // Freischaltcode, Smartcode
			code.setText(vomServerAbgelehnt);
			hks.findViewById(R.id.BenutzernameSpeichern).performClick();
			assertEquals(globalRef.getString(R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund),
					TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));
		}
		// die Verbindung bricht mitten in der Antwort ab: Meldung statt Warten
		String href = globalRef.Href2;
		// Href2 points to breakingServer for one request; finally puts the old address back even
		// if the assertion fails.
		try (ServerSocket kaputt = TestSupport.breakingServer()) {
			globalRef.Href2 = "http://127.0.0.1:" + kaputt.getLocalPort() + "/MobileApi01.aspx?";
			hks.findViewById(R.id.BenutzernameSpeichern).performClick();
			assertEquals(globalRef.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), TestSupport.answerAlert(DialogInterface.BUTTON_POSITIVE));
		} finally {
			globalRef.Href2 = href;
		}
		// None of the failures closes the screen, and no Maph directory is created (list() is null
		// when the directory is missing).
		assertFalse(hks.isFinishing());
		assertNull(new File(globalRef.SdMapsDir, "Maph").list());
	}

}
