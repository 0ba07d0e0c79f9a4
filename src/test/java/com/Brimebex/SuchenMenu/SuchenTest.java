/*
 * Drives the map app's search-related screens end to end under Robolectric. Each test first calls
 * starte, which restarts the app against a local test server (or a closed port when given null),
 * opens the map and fixes the user position. It then walks from the map's main menu through
 * TestSupport to the screens it checks, and asserts on views, on files written to the device and
 * on global state in globalRef(). Some tests swap globalRef().Server or Href2 for a local
 * HttpServer or a breaking socket after startup to control timing or force failures. The @After
 * hook stops the maps after each test.
 */
package com.Brimebex.SuchenMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.Brimebex.TestSupport.globalRef;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.Ko;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.PoiBeschrieb.PoiBeschrieb;
import com.Brimebex.R;
import com.Brimebex.TestSupport;
import com.Brimebex.TourBeschrieb.TourBeschrieb;

import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

// Stichwortsuche, POI-Kategorien, Tour- und POI-Seite, Routing und eigene POIs: vom Hauptmenü der
// Karte aus gegen den Ersatz-Server, so wie ein Benutzer sie öffnet.
@RunWith(RobolectricTestRunner.class)
public class SuchenTest {

    // Position des Benutzers (Apotheke am Markt), POI-Ziel Aussichtspunkt Hochwacht
    private static final double X0 = 9.655, Y0 = 47.4275;

    /**
     * Assigned only by starte, so every helper that opens the main menu needs starte to have run
     * earlier in the same test.
     */
    private MapCanvasActivity map;

    /**
     * Runs after every test, failing ones included, so the maps a test started are stopped through
     * TestSupport before the next test begins.
     */
    @After
    public void stopMaps() {
        TestSupport.stopMaps();
    }

    // ---------- Wege durch die App ----------

    // App gegen den Server (null: geschlossener Port) starten, Position im Datengebiet.
    private void starte(String server) {
        // restartApp comes before startMap so the map belongs to the freshly started app; calling
        // starte a second time in one test simulates an app restart with the same server.
        TestSupport.restartApp(server);
        map = TestSupport.startMap().get();
        // Written after startMap, so the test position wins over any position set while the map
        // starts; X holds longitude and Y latitude, matching X0 and Y0.
        globalRef().LastPosi.X = X0;
        globalRef().LastPosi.Y = Y0;
    }

    // Startet einen Screen so, wie ein Aufrufer es tut (für Screens ohne Aufrufer im Menü).
    private static Activity starteVon(Activity von, Intent i, int requestCode) {
        // Going through startActivityForResult lets the screen under test be launched exactly as
        // its real caller would, with von as the one receiving any result; openStartedScreen then
        // returns the started screen.
        von.startActivityForResult(i, requestCode);
        return TestSupport.openStartedScreen(von);
    }

    // Öffnet die Seite einer öffentlichen Wandertour (ArtNr 2), wie die Suchresultate sie starten.
    private static Activity tourSeite(Activity von, String trackId) {
        // The extras match what the search results send: a back-button title resource, the track
        // id, ArtNr "2" and privateWwwTour false for a public hiking tour.
        Intent i = new Intent(von, TourBeschrieb.class);
        i.putExtra("BackButtonTitle", R.string.sz_Suchen_1);
        i.putExtra("TrackId", trackId);
        i.putExtra("ArtNr", "2");
        i.putExtra("privateWwwTour", false);
        return starteVon(von, i, 3);
    }

    /**
     * Clicks the view with the given id on a and returns the screen that the click started, for
     * drilling into sub-pages.
     */
    private static Activity klickKind(Activity a, int id) {
        TestSupport.click(a, id);
        return TestSupport.openStartedScreen(a);
    }

    // Wartet, bis das Bitte-warten-Fenster (DownloadManager) wieder zu ist.
    private static void warteAufDownloads() {
        // The first 100 ms of looper time let a progress dialog opened by the previous action
        // appear at all. If no dialog ever appears, getLatestDialog() is null, the instanceof is
        // false and the condition holds at once. The final 500 ms let UI updates queued after the
        // dialog closes run.
        TestSupport.runLooperFor(100);
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 60000);
        TestSupport.runLooperFor(500);
    }

    /**
     * Casts without checking, so a missing id fails with a NullPointerException and a view that is
     * not a TextView fails with a ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Renders every row through the adapter with a null convertView and compares its TextTitel
     * exactly. It returns the first match, so tests pick rows by title and not by position. A
     * missing title throws an AssertionError that names it, instead of returning an index that
     * would open the wrong row.
     */
    private static int zeileMit(ListActivity liste, String titel) {
        for (int i = 0; i < liste.getListAdapter().getCount(); i++) {
            View v = liste.getListAdapter().getView(i, null, liste.getListView());
            if (((TextView) v.findViewById(R.id.TextTitel)).getText().toString().equals(titel)) return i;
        }
        throw new AssertionError("keine Zeile " + titel);
    }

    /**
     * Row 0 of the main menu is the keyword search. The text is only typed in, not submitted, so
     * callers can still change the search-target checkboxes before clicking StichwortSucheStarten.
     */
    private Activity stichwortsuche(String text) {
        Activity s = TestSupport.openRow(TestSupport.openMainMenu(map), 0);
        ((EditText) s.findViewById(R.id.Stichworte)).setText(text);
        return s;
    }

    /**
     * Row 1 of the main menu opens the top-level categories. The method waits until that list has
     * loaded any rows, then runs the looper another 300 ms before choosing rows by title. It
     * returns only after the POI page shows the expected title, so its details have been loaded.
     */
    private Activity poiSeiteAusKategorie(String oberkat, String titel) {
        ListActivity oberkats = (ListActivity) TestSupport.openRow(TestSupport.openMainMenu(map), 1);
        TestSupport.waitFor(() -> oberkats.getListAdapter().getCount() > 0, 20000);
        TestSupport.runLooperFor(300);
        ListActivity pois = (ListActivity) TestSupport.openRow(oberkats, zeileMit(oberkats, oberkat));
        Activity poi = TestSupport.openRow(pois, zeileMit(pois, titel));
        TestSupport.waitFor(() -> text(poi, R.id.Titel).equals(titel), 20000);
        return poi;
    }

    // Ein Server, der jede Anfrage (ihren Pfad) notiert und erst antwortet, wenn frei ist: mit
    // inhalt, oder ohne inhalt mit 404.
    private static HttpServer wartenderServer(CountDownLatch frei, List<String> anfragen, byte[] inhalt) throws IOException {
        // Port 0 lets the operating system choose a free loopback port; callers read it back
        // through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            // The path is recorded before the handler waits, so a test can see that a request
            // arrived while its answer is still held back.
            anfragen.add(ex.getRequestURI().getPath());
            try {
                // The wait lasts at most 30 seconds; if the latch is never released, the response
                // still goes out then, so handler threads do not block forever.
                frei.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client is not left without
                // a response.
                Thread.currentThread().interrupt();
            }
            // A length of -1 tells HttpServer that no body follows. new byte[0] therefore yields a
            // 404 with an empty body, while the 2000-byte sound yields a 200 with Content-Length
            // 2000 and those bytes.
            ex.sendResponseHeaders(inhalt.length > 0 ? 200 : 404, inhalt.length > 0 ? inhalt.length : -1);
            if (inhalt.length > 0) ex.getResponseBody().write(inhalt);
            ex.close();
        });
        // A cached pool lets several held requests wait at the same time. Daemon threads do not
        // keep the JVM alive if a handler is still waiting when the test ends.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // ---------- Stichwortsuche und Tour-Seite ----------

    @Test
    public void stichwortsucheFindetTourPoiUndOrt_dieTourSeiteZeigtTextFotosVorschauProfilUndZeichnet() {
        // "Kapf" is expected to match one tour, two POIs and one mountain, giving the four result
        // rows.
        starte(TestSupport.startServer());
        Activity s = stichwortsuche("Kapf");
        ListActivity resultate = (ListActivity) klickKind(s, R.id.StichwortSucheStarten);
        assertEquals(4, resultate.getListAdapter().getCount()); // Tour, zwei POIs, ein Berg

        // Opening the tour row starts the page, which loads asynchronously; the title check waits
        // for the loaded data instead of the initial layout.
        Activity tour = TestSupport.openRow(resultate, zeileMit(resultate, "Rundweg Kapfhöhe"));
        TestSupport.waitFor(() -> text(tour, R.id.Titel).equals("Rundweg Kapfhöhe"), 20000);
        assertEquals("Wandern", text(tour, R.id.TopBarTitel));
        assertEquals(View.VISIBLE, tour.findViewById(R.id.TourBeschriebProfil).getVisibility());

        // The text sub-page must show the tour description; goBack returns to the tour page for
        // the next sub-page.
        Activity txt = klickKind(tour, R.id.TourBeschriebText);
        assertTrue(text(txt, R.id.TourBeschriebTxt).startsWith("Vom Dorfplatz"));
        TestSupport.goBack(txt);

        // The map preview and the profile both open an image page whose ImageView only receives a
        // drawable once the image has loaded, hence the wait per page.
        for (int zeile : new int[] {R.id.TourKartenvorschau, R.id.TourBeschriebProfil}) {
            Activity bild = klickKind(tour, zeile);
            ImageView iv = bild.findViewById(R.id.ImageView);
            TestSupport.waitFor(() -> iv.getDrawable() != null, 20000);
            TestSupport.goBack(bild);
        }

        Activity fotos = klickKind(tour, R.id.TourBeschriebFotos);
        RelativeLayout container = fotos.findViewById(R.id.FotoContainer);
        TestSupport.waitFor(() -> container.getChildCount() == 4, 20000); // Fortschritt, Legende, zwei Fotos
        TestSupport.goBack(fotos);
        // The sound file only exists if opening the tour page or its photos also downloaded the
        // media of a POI on the tour.
        assertTrue(new File(globalRef().SdMediaDir, "20000101.mp3").length() > 0); // Ton des Multimedia-POIs der Tour

        // Checking "draw in map" and then leaving makes the map show this single track.
        // SingleTrackId names it, and its points, more than ten, must be cached in TourenDetails.
        TestSupport.click(tour, R.id.cb_InKarteEinzeichnen);
        TestSupport.goBack(tour);
        assertEquals("100001", globalRef().mapCanvas.SingleTrackId);
        assertTrue(globalRef().TourenDetails.get("100001").TourTrack.size() > 10);
    }

    @Test
    public void eineAufDemHandyBehalteneTourBleibtNachNeustartUndErneutemOeffnenGespeichert() {
        // The URL is kept because the second starte below must restart against the same server.
        String server = TestSupport.startServer();
        starte(server);
        ListActivity resultate = (ListActivity) klickKind(stichwortsuche("Rundweg"), R.id.StichwortSucheStarten);
        Activity tour = TestSupport.openRow(resultate, 0);
        TestSupport.waitFor(() -> text(tour, R.id.Titel).equals("Rundweg Kapfhöhe"), 20000);
        // The first wait lets the page's own downloads finish before the checkbox is used; the
        // second waits for the download that the click triggers.
        warteAufDownloads();
        CheckBox behalten = tour.findViewById(R.id.cb_ImHandyGespeichert);
        assertFalse(behalten.isChecked());
        behalten.performClick();
        warteAufDownloads();
        assertTrue(TourDetailRecord2.isTourOnHandy("100001"));

        // Restarting the app shows that the kept tour is stored on the device and not only held in
        // memory.
        starte(server);
        ListActivity resultate2 = (ListActivity) klickKind(stichwortsuche("Rundweg"), R.id.StichwortSucheStarten);
        Activity tour2 = TestSupport.openRow(resultate2, 0);
        TestSupport.waitFor(() -> text(tour2, R.id.Titel).equals("Rundweg Kapfhöhe"), 20000);
        // Gives the reopened page 1500 ms of looper time to set the checkbox from the stored state
        // before it is read.
        TestSupport.runLooperFor(1500);
        assertTrue(((CheckBox) tour2.findViewById(R.id.cb_ImHandyGespeichert)).isChecked());
        assertTrue(TourDetailRecord2.isTourOnHandy("100001"));
    }

    @Test
    public void stichwortsucheVerlangtDreiZeichenUndEinenSuchort() {
        starte(TestSupport.startServer());
        // Two characters are one short of the three-character minimum, so the search must refuse
        // with an alert.
        Activity s = stichwortsuche("Ka");
        TestSupport.click(s, R.id.StichwortSucheStarten);
        assertEquals(s.getString(R.string.sz_Bitte_mindestens_ein_Wort_mit_drei_Zeichen_eingebe), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));

        ((EditText) s.findViewById(R.id.Stichworte)).setText("Kapf");
        // With all four search targets unchecked, the word itself is valid, so the second alert
        // can only come from the missing target.
        for (int cb : new int[] {R.id.cb_InTouren, R.id.cb_InPois, R.id.cb_InBerge, R.id.cb_InAdressen}) {
            ((CheckBox) s.findViewById(cb)).setChecked(false);
        }
        TestSupport.click(s, R.id.StichwortSucheStarten);
        assertEquals(s.getString(R.string.sz_Bitte_mindestens_ein_Suchort_anklicken_), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));
        // After the alert has been answered, no result screen may have been started, and the
        // search screen must stay open for corrections.
        TestSupport.runLooperFor(500);
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertFalse(s.isFinishing());
    }

    @Test
    public void eineSucheOhneTrefferMeldetEsAuchNachEinerSucheMitTreffern() {
        // A first search with four hits comes before the hitless one, so the test checks that an
        // earlier result does not hide the no-hit message.
        starte(TestSupport.startServer());
        Activity s = stichwortsuche("Kapf");
        ListActivity resultate = (ListActivity) klickKind(s, R.id.StichwortSucheStarten);
        assertEquals(4, resultate.getListAdapter().getCount());
        TestSupport.goBack(resultate);

        ((EditText) s.findViewById(R.id.Stichworte)).setText("Zugspitze");
        TestSupport.click(s, R.id.StichwortSucheStarten);
        // This overload takes the expected message text, so a different alert fails the test.
        TestSupport.answerAlert(s.getString(R.string.sz_Aendern_Sie_die_Suchbegriffe_oder_Suchorte_), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(s).getNextStartedActivityForResult());
    }

    @Test
    public void einVorschaubildWirdNurEinmalGeladenAuchWennDieListeInzwischenNeuGezeichnetWird() throws Exception {
        // The PNG is written in advance under the tour thumbnail's file name, so that thumbnail
        // comes from the device at once while the POI thumbnail must come from the server.
        starte(TestSupport.startServer());
        // das Bild der Tour liegt vom letzten Mal auf dem Handy, das des POIs kommt langsam vom Server
        try (FileOutputStream out = map.openFileOutput("TourenFotos_Thumb_100001_1.png", 0)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CountDownLatch frei = new CountDownLatch(1);
        List<String> anfragen = new CopyOnWriteArrayList<>();
        // With empty content, the server holds each request until frei is released and then
        // answers 404, so the POI thumbnail stays pending for the whole check.
        HttpServer bilder = wartenderServer(frei, anfragen, new byte[0]);
        try {
            // Set after startup, so only requests built from globalRef().Server from now on reach
            // the holding server.
            globalRef().Server = "http://127.0.0.1:" + bilder.getAddress().getPort() + "/";
            klickKind(stichwortsuche("Kapf"), R.id.StichwortSucheStarten);
            String poiBild = "/Fotos/PoiThumbs/20000101_1.png";
            TestSupport.waitFor(() -> anfragen.contains(poiBild), 20000);
            // das Bild vom Handy lässt die Liste neu zeichnen; die nächsten Takte laden den POI nicht nochmals
            long ende = System.currentTimeMillis() + 2500;
            TestSupport.waitFor(() -> System.currentTimeMillis() > ende, 10000);
            // Exactly one request for the POI thumbnail shows that redrawing the list did not
            // start a second download of the same image.
            assertEquals(1, Collections.frequency(anfragen, poiBild));
        } finally {
            // Releasing the latch first lets the held handler threads answer, so stop(0) does not
            // leave them waiting.
            frei.countDown();
            bilder.stop(0);
        }
    }

    // ---------- POI-Seite ----------

    @Test
    public void poiAusDerSucheZeigtSeiteFotosMitTonUndKommtInDieKarte() {
        starte(TestSupport.startServer());
        // "Multimedia" finds the audio station, and the row is chosen by title among the results.
        ListActivity resultate = (ListActivity) klickKind(stichwortsuche("Multimedia"), R.id.StichwortSucheStarten);
        Activity poi = TestSupport.openRow(resultate, zeileMit(resultate, "Multimedia-Station Kapf"));
        TestSupport.waitFor(() -> text(poi, R.id.Titel).equals("Multimedia-Station Kapf"), 20000);
        // Waits for the page's downloads, the sound file among them, before checking text and the
        // file.
        warteAufDownloads();
        assertEquals("Multimedia-Station", text(poi, R.id.TopBarTitel));
        assertEquals("Hörstation zur Geschichte der Kapfhöhe.", text(poi, R.id.Text));
        assertTrue(new File(globalRef().SdMediaDir, "20000101.mp3").length() > 0);
        // nur angesehen, nicht behalten
        assertFalse(((CheckBox) poi.findViewById(R.id.cb_ImHandyGespeichert)).isChecked());
        assertFalse(PoiDetailRecord2.isPoiOnHandy("20000101"));
        // The edit button stays hidden for a POI from the server; the own-POI test opens
        // PoiAendern on a USER_ POI.
        assertEquals(View.GONE, poi.findViewById(R.id.PoiAendern).getVisibility());
        // Checking saves the POI on the device immediately. Unchecking first shows a confirmation,
        // and only the positive answer removes it again.
        TestSupport.click(poi, R.id.cb_ImHandyGespeichert);
        assertTrue(PoiDetailRecord2.isPoiOnHandy("20000101"));
        TestSupport.click(poi, R.id.cb_ImHandyGespeichert);
        assertEquals(poi.getString(R.string.search_Poi_im_Handy_geloescht), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));
        assertFalse(PoiDetailRecord2.isPoiOnHandy("20000101"));

        Activity fotos = klickKind(poi, R.id.PoiFotos);
        RelativeLayout container = fotos.findViewById(R.id.FotoContainer);
        TestSupport.waitFor(() -> container.getChildCount() == 4, 20000);
        TestSupport.goBack(fotos);

        // "Show in map" followed by leaving the page must add the POI to the map's Pois under its
        // id.
        TestSupport.click(poi, R.id.PoiInKarteZeigen);
        TestSupport.goBack(poi);
        assertNotNull(globalRef().mapCanvas.Pois.get("20000101"));

        // danach zeigen die POI-Kategorien alle POIs der Umgebung, nicht nur den gesuchten
        ListActivity oberkats = (ListActivity) TestSupport.openRow(TestSupport.openMainMenu(map), 1);
        // More than one row is required, so the category list shows more than the single POI just
        // added to the map.
        TestSupport.waitFor(() -> oberkats.getListAdapter().getCount() > 1, 20000);
    }

    @Test
    public void poiKategorienListeUndRoutingPerLuftlinieUndPerWegnetz() {
        starte(TestSupport.startServer());
        ListActivity oberkats = (ListActivity) TestSupport.openRow(TestSupport.openMainMenu(map), 1);
        TestSupport.waitFor(() -> oberkats.getListAdapter().getCount() > 0, 20000);
        // Extra looper time after the first rows appear, before rows are rendered and matched by
        // title.
        TestSupport.runLooperFor(300);
        ListActivity pois = (ListActivity) TestSupport.openRow(oberkats, zeileMit(oberkats, "Freizeit"));
        assertEquals("Freizeit", text(pois, R.id.TopBarTitel));
        // The "Freizeit" list has two rows, and both show a visible group header, meaning each row
        // starts its own category.
        assertEquals(2, pois.getListAdapter().getCount());
        for (int i = 0; i < 2; i++) { // zwei Kategorien, je mit Kopf
            View v = pois.getListAdapter().getView(i, null, pois.getListView());
            assertEquals(View.VISIBLE, v.findViewById(R.id.GruppenText).getVisibility());
        }
        // Thumbnails der sichtbaren Zeilen kommen vom Server und bleiben auf dem Handy
        File thumb = new File(pois.getFilesDir(), "TourenFotos_Thumb_20000102_1.png");
        TestSupport.waitFor(thumb::exists, 20000);

        // Luftlinie: GoTo von der GPS-Position
        Activity routing = klickKind(poiSeiteAusKategorie("Freizeit", "Aussichtspunkt Hochwacht"), R.id.PoiRouting);
        assertEquals("Aussichtspunkt Hochwacht", text(routing, R.id.TopBarTitel));
        // With the default calculation method the button offers GoTo, a straight line from the GPS
        // position.
        assertTrue(text(routing, R.id.StichwortSucheStarten).startsWith("GoTo"));
        TestSupport.click(routing, R.id.StichwortSucheStarten);
        TestSupport.goBack(routing);
        // Clicking GoTo and leaving must switch on the map's goto mode with this POI as its end
        // point.
        assertTrue(globalRef().mapCanvas.gotoEingeschaltet);
        assertEquals("20000102", globalRef().mapCanvas.gotoEndPoi.poiId);

        // Wanderwegnetz: Route vom Server als Tour in der Karte
        Activity routing2 = klickKind(poiSeiteAusKategorie("Freizeit", "Aussichtspunkt Hochwacht"), R.id.PoiRouting);
        ((Spinner) routing2.findViewById(R.id.SpinnerBerechnungsmethode)).setSelection(1);
        // Lets the spinner's selection take effect before the button is clicked.
        TestSupport.runLooperFor(100);
        TestSupport.click(routing2, R.id.StichwortSucheStarten);
        // The routing page closes itself once the route has arrived, so its finishing marks
        // completion.
        TestSupport.waitFor(routing2::isFinishing, 20000);
        TestSupport.goBack(routing2);
        String trackId = globalRef().mapCanvas.SingleTrackId;
        // The route is stored as a track whose id starts with the destination POI id and a dash;
        // the message shows the actual id if it does not.
        assertTrue(trackId, trackId.startsWith("20000102-"));
        TourDetailRecord2 route = globalRef().TourenDetails.get(trackId);
        assertTrue(route.Titel.endsWith("Aussichtspunkt Hochwacht"));
        // The last track point must lie at the destination's coordinates, 9.66 and 47.432, within
        // 1e-5.
        Ko ende = route.TourTrack.get(route.TourTrack.size() - 1);
        assertEquals(9.66, ende.X, 1e-5);
        assertEquals(47.432, ende.Y, 1e-5);
    }

    @Test
    public void routingVonEinemPunktAufDemNullmeridianStartetDort() {
        starte(TestSupport.startServer());
        // Ein Kartenpunkt mit Länge 0 ist ein Startpunkt, nicht "keine Position"
        PoiDetailRecord2 greenwich = new PoiDetailRecord2();
        greenwich.PoiId = "USER_1";
        greenwich.Titel = "Greenwich";
        greenwich.PosiX = 0;
        greenwich.PosiY = 51.4779;
        globalRef().PoisDetails.put(greenwich.PoiId, greenwich);
        // Adding the POI to the map is what makes "Greenwich" appear among the start choices on
        // the routing page.
        globalRef().mapCanvas.addPoiOnMap(greenwich.PoiId, false);

        Activity routing = klickKind(poiSeiteAusKategorie("Freizeit", "Aussichtspunkt Hochwacht"), R.id.PoiRouting);
        Spinner start = routing.findViewById(R.id.SpinnerStart);
        // Selects the entry by its label; if none matches, the default start remains and the
        // assertions on the first point fail.
        for (int i = 0; i < start.getCount(); i++) {
            if (start.getItemAtPosition(i).toString().equals("Greenwich")) start.setSelection(i);
        }
        ((Spinner) routing.findViewById(R.id.SpinnerBerechnungsmethode)).setSelection(2);
        TestSupport.runLooperFor(100);
        TestSupport.click(routing, R.id.StichwortSucheStarten);
        TestSupport.waitFor(routing::isFinishing, 20000);
        TestSupport.goBack(routing);
        // The first track point must be exactly the chosen start, longitude 0.0, showing that a
        // zero coordinate is not treated as a missing position.
        Ko erster = globalRef().TourenDetails.get(globalRef().mapCanvas.SingleTrackId).TourTrack.get(0);
        assertEquals(0.0, erster.X, 1e-5);
        assertEquals(51.4779, erster.Y, 1e-5);
    }

    @Test
    public void routingMeldetEineAbgebrocheneVerbindungStattEineLeereRouteZuZeigen() throws Exception {
        String server = TestSupport.startServer();
        starte(server);
        Activity routing = klickKind(poiSeiteAusKategorie("Freizeit", "Aussichtspunkt Hochwacht"), R.id.PoiRouting);
        ((Spinner) routing.findViewById(R.id.SpinnerBerechnungsmethode)).setSelection(1);
        TestSupport.runLooperFor(100);
        // try-with-resources keeps the breaking socket open only while the request is made and
        // waited for.
        try (ServerSocket kaputt = TestSupport.breakingServer()) {
            // Only the server part of Href2 is replaced, so the routing request alone goes to the
            // broken port while other addresses stay unchanged.
            globalRef().Href2 = globalRef().Href2.replace(server, "http://127.0.0.1:" + kaputt.getLocalPort() + "/");
            TestSupport.click(routing, R.id.StichwortSucheStarten);
            // Waits for either outcome, closing or an alert, so the assertions below decide which
            // one happened.
            TestSupport.waitFor(() -> routing.isFinishing() || TestSupport.openAlert() != null, 20000);
        }
        // A failed connection must set no result, must show the load-error alert, must close the
        // page, and must not store an empty route under the key "".
        assertNull(shadowOf(routing).getResultIntent());
        assertEquals(routing.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));
        assertTrue(routing.isFinishing());
        assertFalse(globalRef().TourenDetails.containsKey(""));
    }

    @Test
    public void poiUndTourLadenOhneVerbindungMeldenEsUndSchliessen() {
        // null starts the app against a closed port, so every download fails.
        starte(null);
        ListActivity menu = TestSupport.openMainMenu(map);
        Intent i = new Intent(menu, PoiBeschrieb.class);
        i.putExtra("BackButtonTitle", R.string.sz_Suchen_1);
        i.putExtra("PoiId", "20000102");
        // The POI page is started directly from the main menu because the failure must occur while
        // its details are loading.
        Activity poi = starteVon(menu, i, 7);
        TestSupport.waitFor(() -> TestSupport.openAlert() != null, 30000);
        assertEquals(poi.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));
        assertTrue(poi.isFinishing());

        Activity tour = tourSeite(menu, "100001");
        TestSupport.waitFor(() -> TestSupport.openAlert() != null, 30000);
        TestSupport.runLooperFor(1000); // auch die Meldung 49 des DownloadManagers kommt an
        assertEquals(tour.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), TestSupport.answerAlert(AlertDialog.BUTTON_POSITIVE));
        assertTrue(tour.isFinishing());
    }

    // ---------- Text- und Fotoseite ----------

    @Test
    public void tourTextBehaeltDieAbsaetze_undDieFotoseiteZeigtZehnFotos() throws Exception {
        // No server is used; the tour is placed in TourenDetails first, so the page shows it from
        // memory.
        starte(null);
        TourDetailRecord2 tour = new TourDetailRecord2();
        tour.TrackId = "100009";
        tour.ArtNr = "2";
        tour.Art = "Wandern";
        tour.Titel = "Zwei Absätze";
        tour.Beschrieb = "Erster Absatz.\nZweiter Absatz."; // "\r" entfernen alle Erzeuger
        globalRef().TourenDetails.put(tour.TrackId, tour);
        ListActivity menu = TestSupport.openMainMenu(map);
        Activity seite = tourSeite(menu, "100009");
        Activity txt = klickKind(seite, R.id.TourBeschriebText);
        // trim allows surrounding whitespace, but the single newline between the two paragraphs
        // must survive unchanged.
        assertEquals("Erster Absatz.\nZweiter Absatz.", text(txt, R.id.TourBeschriebTxt).trim());
        TestSupport.goBack(txt);

        // ein POI mit zehn Fotos, alle schon auf dem Handy
        PoiDetailRecord2 poi = new PoiDetailRecord2();
        poi.PoiId = "20000199";
        poi.Titel = "Zehn Fotos";
        poi.fotosVorhanden = true;
        StringBuilder pfade = new StringBuilder();
        Bitmap bild = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int n = 1; n <= 10; n++) {
            // Paths are joined with '@', including a trailing one. Port 1 makes them unreachable,
            // so the pictures can only come from the Multimedia_20000199_n.png files written
            // beside them.
            pfade.append("http://127.0.0.1:1/Fotos/Pois/20000199_").append(n).append(".jpg@");
            try (FileOutputStream out = menu.openFileOutput("Multimedia_20000199_" + n + ".png", 0)) {
                bild.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        poi.fotoPfade = pfade.toString();
        globalRef().PoisDetails.put(poi.PoiId, poi);
        Intent p = new Intent(menu, PoiBeschrieb.class);
        p.putExtra("BackButtonTitle", R.string.sz_Suchen_1);
        p.putExtra("PoiId", "20000199");
        Activity poiSeite = starteVon(menu, p, 7);
        Activity fotos = klickKind(poiSeite, R.id.PoiFotos);
        // Twelve children are the ten photos plus the progress view and the legend, like the four
        // (two photos plus two) in the earlier photo checks.
        assertEquals(12, ((RelativeLayout) fotos.findViewById(R.id.FotoContainer)).getChildCount());
    }

    @Test
    public void einTonDerErstNachDemVerlassenDerFotoseiteAnkommtSpieltNicht() throws Exception {
        starte(null);
        // Every media source reports a duration of 60000 ms, so a started player would still be
        // playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(quelle -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> spieler = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer created, so the test can check afterwards that none of them
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> spieler.add(player));
        CountDownLatch frei = new CountDownLatch(1);
        // 2000 bytes as content make the held server answer 200 with exactly this length once
        // released.
        byte[] ton = new byte[2000];
        HttpServer tonServer = wartenderServer(frei, new CopyOnWriteArrayList<>(), ton);
        try {
            PoiDetailRecord2 poi = new PoiDetailRecord2();
            poi.PoiId = "20000198";
            poi.Titel = "Hörstation";
            poi.Beschrieb = "Zum Anhören.";
            poi.audioPfad = "http://127.0.0.1:" + tonServer.getAddress().getPort() + "/Ton/20000198.mp3";
            globalRef().PoisDetails.put(poi.PoiId, poi);
            ListActivity menu = TestSupport.openMainMenu(map);
            Intent p = new Intent(menu, PoiBeschrieb.class);
            p.putExtra("BackButtonTitle", R.string.sz_Suchen_1);
            p.putExtra("PoiId", "20000198");
            // The photo page is opened and left again while the sound is still held back by the
            // server.
            Activity fotos = klickKind(starteVon(menu, p, 7), R.id.PoiFotos);
            TestSupport.goBack(fotos);

            // Only now does the server answer, so the sound arrives after the page has been left.
            frei.countDown();
            File datei = new File(globalRef().SdMediaDir, "20000198.mp3");
            // The file's length equals the 2000 bytes only when the download has been written
            // completely.
            TestSupport.waitFor(() -> datei.length() == ton.length, 20000);
            synchronized (fotos) {
                // die Seite behandelt den Ton unter ihrem Monitor: hier ist sie damit fertig
            }
            assertTrue(fotos.isFinishing());
            for (MediaPlayer player : spieler) assertFalse(player.isPlaying());
        } finally {
            frei.countDown();
            tonServer.stop(0);
        }
    }

    // ---------- Eigener POI ----------

    @Test
    public void neuerPoiAnDerPositionUndSeineAenderungInJedemKoordinatensystem() {
        starte(TestSupport.startServer());
        // The layouts are indexed like KoordinatenSystem 0 to 3, so the edit screen must show the
        // input fields of the selected coordinate system.
        int[] layouts = {R.id.DezimalGradLayout, R.id.DezimalMinutenLayout, R.id.DezimalSekundenLayout, R.id.SwissLayout};
        for (int ks = 0; ks < 4; ks++) {
            globalRef().KoordinatenSystem = ks;
            globalRef().LastPosi.X = X0; // die Karte setzt die Position beim Zentrieren
            globalRef().LastPosi.Y = Y0;
            // Row 4 of the main menu opens the editor for a new POI at the current position.
            Activity edit = TestSupport.openRow(TestSupport.openMainMenu(map), 4);
            assertEquals(View.VISIBLE, edit.findViewById(layouts[ks]).getVisibility());
            ((EditText) edit.findViewById(R.id.PoiName)).setText("Eigener Punkt " + ks);
            TestSupport.click(edit, R.id.SpeichernKarte);
            TestSupport.goBack(edit);
            PoiDetailRecord2 neu = null;
            // Finds the new POI by its unique title; if none matches, neu stays null and
            // assertNotNull fails.
            for (PoiDetailRecord2 p : globalRef().PoisDetails.values()) if (p.Titel.equals("Eigener Punkt " + ks)) neu = p;
            assertNotNull(neu);
            assertTrue(neu.PoiId.startsWith("USER_"));
            // The 2e-4 tolerance allows for the rounding of the position in each coordinate
            // format.
            assertEquals(X0, neu.PosiX, 2e-4);
            assertEquals(Y0, neu.PosiY, 2e-4);
            assertTrue(PoiDetailRecord2.isPoiOnHandy(neu.PoiId));
            assertNotNull(globalRef().mapCanvas.Pois.get(neu.PoiId));

            // ändern über seine POI-Seite: Name und Breite (Y) um ein Grad
            ListActivity menu = TestSupport.openMainMenu(map);
            Intent i = new Intent(menu, PoiBeschrieb.class);
            i.putExtra("BackButtonTitle", R.string.sz_Menu_);
            i.putExtra("PoiId", neu.PoiId);
            Activity seite = starteVon(menu, i, 7);
            Activity aendern = klickKind(seite, R.id.PoiAendern);
            ((EditText) aendern.findViewById(R.id.PoiName)).setText("Geändert " + ks);
            int[] yFelder = {R.id.DezimalgradY, R.id.DezimalMinutenGradY, R.id.DezimalSekundenGradY, R.id.SwissY};
            EditText y = aendern.findViewById(yFelder[ks]);
            // For Swiss coordinates, 111000 is added to the shown value, which the test expects to
            // raise the latitude by about one degree, within 0.02.
            if (ks == 3) {
                y.setText(String.valueOf(Integer.parseInt(y.getText().toString().trim()) + 111000));
            } else {
                // Decimal degrees take 47.4275 + 1 = 48.4275 directly. The minute and second
                // formats only change their degree field from 47 to 48 and keep the minutes and
                // seconds, which likewise gives Y0 + 1.
                y.setText(ks == 0 ? "48.4275" : "48");
            }
            TestSupport.click(aendern, R.id.SpeichernKarte);
            TestSupport.goBack(aendern);
            PoiDetailRecord2 geaendert = globalRef().PoisDetails.get(neu.PoiId);
            assertEquals("Geändert " + ks, geaendert.Titel);
            assertEquals(Y0 + 1, geaendert.PosiY, ks == 3 ? 0.02 : 2e-4);
            // The marker on the map must move to the new latitude, and the changed title must also
            // be stored on the device, not only in memory.
            assertEquals(geaendert.PosiY, globalRef().mapCanvas.Pois.get(neu.PoiId).Y, 1e-6);
            assertEquals("Geändert " + ks, PoiDetailRecord2.loadPoiFromHandy(neu.PoiId).Titel);
        }
    }
}
