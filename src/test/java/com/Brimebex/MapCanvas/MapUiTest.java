/*
 * Robolectric UI tests for the map screen that drive the real app through simulated GPS fixes,
 * touch events, menu results and sensor events, then check the map manager's state, its views, the
 * stored preferences and files, and drawn screenshots. Each test starts from cleared preferences,
 * a restarted app and a freshly started map activity. The helpers work together: fix feeds a
 * location and then idles, warte polls for the map's delayed handler work, ergebnis plays back a
 * main-menu result, and neustart rebuilds the app. After neustart, g, map and m point to the new
 * instances.
 */
package com.Brimebex.MapCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Brimebex.Ko2;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;
import com.Brimebex.TourBeschrieb.TourBeschriebTxt;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// Die Karte mit eigener Position, Aufzeichnung, Tour, POIs, Goto, Datenfeldern, Sperre und
// Meldungen, jeweils vom Start der App an mit simulierten GPS-Fixes.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapUiTest {

    /**
     * Global app state of the current app instance; neustart replaces it, so tests must not keep
     * an older reference.
     */
    private GlobalRef g;
    /**
     * Controller of the map activity under test, used for lifecycle calls (pause, resume, destroy)
     * and for its shadow.
     */
    private ActivityController<MapCanvasActivity> map;
    /**
     * The map manager taken from g.mapCanvas; most assertions read its fields and views.
     */
    private MapCanvasManager m;
    /**
     * Starts at the wall-clock time and grows by 10000 ms per fix, so successive fixes carry
     * strictly increasing times exactly 10 s apart.
     */
    private long fixZeit = System.currentTimeMillis();

    @Before
    public void start() {
        // Clears every stored preference and writes only LastServerLogin, set to today's date as
        // yyyy-MM-dd, so each test begins from the same stored state.
        TestSupport.prefs().edit().clear()
                .putString("LastServerLogin", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
                .commit();
        // The restart coordinates 8.5 and 47.3 match the first track point that tour() builds.
        g = TestSupport.restartAppAt(null, "AC", 14, 8.5f, 47.3f, false).globalRef;
        map = TestSupport.startMap();
        m = g.mapCanvas;
    }

    @After
    public void stopMaps() {
        // Runs after every test, including failed ones, so no map from one test lives on into the
        // next.
        TestSupport.stopMaps();
    }

    // ein GPS-Fix über Robolectrics LocationManager, je 10 s nach dem vorigen
    private void fix(double lon, double lat, float kmh, double hoehe, float genauigkeit) {
        // Builds the fix with the GPS provider name; speed is given in km/h and stored in m/s, so
        // 18 km/h becomes 5 m/s.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setSpeed(kmh / 3.6f);
        l.setAltitude(hoehe);
        l.setAccuracy(genauigkeit);
        fixZeit += 10000;
        l.setTime(fixZeit);
        // The shadow clock moves forward by the same 10 s, and the elapsed-realtime stamp is read
        // after that move, so the fix's two times stay consistent with each other.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Idles so that the listener and the main-looper work the fix triggers have run before the
        // caller asserts.
        TestSupport.idle();
    }

    // der Handler der Karte bekommt seine Nachrichten mit 1 ms Verzögerung
    private static void warte(java.util.function.BooleanSupplier bedingung) {
        // Polls the condition through TestSupport.waitFor with a bound of 5000; tests use it
        // wherever the result appears only after the map's handler has run.
        TestSupport.waitFor(bedingung, 5000);
    }

    // zeichnet den ganzen Bildschirm (auch die Karte, die dabei die Goto-Felder rechnet) und legt
    // ihn als /tmp/mapui_<name>.png ab
    private Bitmap bild(String name) {
        return TestSupport.screenshot(map.get(), "mapui_" + name);
    }

    /**
     * Sends a drag as DOWN, five MOVEs 20 ms apart along a straight line, and UP at 120 ms. For
     * 300,300 to 150,200 each move steps by -30 in x and -20 in y.
     */
    private static void ziehen(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * A tap is a DOWN and an UP at the same point 50 ms apart, with no move in between.
     */
    private static void tippen(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Abstand des Punkts von der Bildschirmmitte der Karte in Pixel
    private double abstandZurMitte(double lon, double lat) {
        // Projects the coordinates with the view's own conversion and returns the Euclidean pixel
        // distance from the view centre; tests treat a value below 1 as centred.
        float[] p = new float[2];
        m.mapView.LlToBildschirm(lon, lat, p);
        return Math.hypot(p[0] - m.mapView.getWidth() / 2f, p[1] - m.mapView.getHeight() / 2f);
    }

    /**
     * Title and description are derived from the id ("Titel A1", "Beschrieb Q4"), so tests can
     * check that the right POI reached an opened content screen.
     */
    private static PoiDetailRecord2 poi(String id, int katNr, int oberkat, double x, double y) {
        PoiDetailRecord2 p = new PoiDetailRecord2();
        p.PoiId = id;
        p.Titel = "Titel " + id;
        p.Beschrieb = "Beschrieb " + id;
        p.KatNr = katNr;
        p.OberkatNr = oberkat;
        p.PosiX = x;
        p.PosiY = y;
        return p;
    }

    /**
     * Every test tour has ArtNr "2" and the same two track points starting at 8.50/47.30; the
     * skitour test changes ArtNr to "6" afterwards.
     */
    private static TourDetailRecord2 tour(String id, PoiDetailRecord2... pois) {
        TourDetailRecord2 t = new TourDetailRecord2();
        t.TrackId = id;
        t.Titel = "Tour " + id;
        t.ArtNr = "2";
        t.TourTrack.add(new Ko2(8.50, 47.30));
        t.TourTrack.add(new Ko2(8.51, 47.31));
        for (PoiDetailRecord2 p : pois) t.TourPois.add(p);
        return t;
    }

    // ein Resultat mit CallFunction, wie es das Hauptmenü zurückgibt
    private void ergebnis(String callFunction, String... extras) {
        // Opens the main menu first so that a started-for-result intent exists. The reply is then
        // delivered against that same request, as if the menu had returned.
        map.get().showMainMenu();
        Intent anfrage = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        Intent resultat = new Intent().putExtra("CallFunction", callFunction);
        // Extras come as key/value pairs, so the count must be even; an odd count reads one past
        // the end of the array and throws.
        for (int i = 0; i < extras.length; i += 2) resultat.putExtra(extras[i], extras[i + 1]);
        shadowOf(map.get()).receiveResult(anfrage, Activity.RESULT_OK, resultat);
        TestSupport.idle();
    }

    // Neustart der App: die Karte wird geschlossen, die App startet wieder mit ihrer Karte
    private void neustart() {
        // Both main threads are stopped before the activity is destroyed, so the old instance's
        // timers cannot run against the new app.
        m.stoppMainThread();
        m.poiView.stoppMainThread();
        map.pause().stop().destroy();
        // Restarts without a position. Then all three references are replaced, because the old
        // ones still point to the previous instance.
        g = TestSupport.restartApp(null).globalRef;
        map = TestSupport.startMap();
        m = g.mapCanvas;
    }

    private TourDetailRecord2 gespeichertesActiveLog(int punkte) {
        TourDetailRecord2 t = TourDetailRecord2.loadTourFromHandy("ActiveLog");
        // Returns null unless the saved track has exactly the expected point count, so
        // warte(gespeichertesActiveLog(n) != null) waits for a save holding those n points.
        return t != null && t.TourTrack.size() == punkte ? t : null;
    }

    private static void nahe(double erwartet, double wert) {
        // The tolerance of 1e-5 degrees is about a metre, enough to tell consecutive fixes apart.
        assertEquals(erwartet, wert, 1e-5);
    }

    @Test
    public void eigenePositionFolgtUndLocateHoltSieNachDemSchiebenZurueck() {
        fix(8.54, 47.37, 4, 500, 10);
        fix(8.55, 47.38, 4, 510, 10);
        Poi ich = m.Pois.get("MyPosition");
        nahe(8.55, ich.X);
        nahe(47.38, ich.Y);
        // Waits until the requested recentring is done; the screen coordinates are only meaningful
        // after that.
        warte(() -> !m.mapView.NewMapCenterRequested);
        float[] p = new float[2];
        m.mapView.LlToBildschirm(ich.X, ich.Y, p);
        assertEquals(m.mapView.getWidth() / 2f, p[0], 1);
        assertEquals(m.mapView.getHeight() / 2f, p[1], 1);
        // der Pfeil der eigenen Position in TrackColorActiveLog (rot) in der Mitte
        assertEquals(Color.RED, bild("eigenePosition").getPixel(m.mapView.getWidth() / 2, m.mapView.getHeight() / 2 - 5));

        // A manual drag switches off following and shows the locate button. The next fix moves the
        // position, but the view stays put, so the point lands more than 50 px off centre.
        ziehen(m.touchView, 300, 300, 150, 200);
        assertTrue(m.CanvasManuellSchieben);
        assertEquals(View.VISIBLE, m.locateButton.getVisibility());
        fix(8.56, 47.39, 4, 520, 10);
        nahe(8.56, ich.X);
        assertTrue("die geschobene Karte folgt nicht", abstandZurMitte(ich.X, ich.Y) > 50);

        // Locate recentres on the latest fix (8.56/47.39), clears the manual flag and hides the
        // button again.
        m.locateButton.performClick();
        warte(() -> abstandZurMitte(8.56, 47.39) < 1);
        assertFalse(m.CanvasManuellSchieben);
        assertEquals(View.INVISIBLE, m.locateButton.getVisibility());
    }

    @Test
    public void aufzeichnungWirdGesichertUndNachDemNeustartFortgesetzt() {
        // Three fixes while recording give three points in one open segment, written as "0-".
        m.aufzeichnungStarten();
        fix(8.540, 47.370, 4, 500, 10);
        fix(8.541, 47.370, 4, 505, 10);
        fix(8.542, 47.370, 4, 530, 10);
        assertEquals(3, m.ActiveLog.size());
        assertEquals("0-", m.ActiveLogSegmente);

        m.nextActiveLogSaveTime = 1; // die fünf Minuten bis zur Sicherung sind um
        // The save happens asynchronously, so the test waits until the file holds all three
        // points.
        warte(() -> gespeichertesActiveLog(3) != null);

        // Neustart der App: die Aufzeichnung läuft in einem neuen Segment weiter
        neustart();
        // After the restart the three saved points are back and the recording status is 1; the
        // next fix appends point four.
        assertEquals(3, m.ActiveLog.size());
        assertEquals(1, m.AufzeichnungsStatus);
        fix(8.543, 47.370, 4, 530, 10);
        assertEquals(4, m.ActiveLog.size());
        warte(() -> abstandZurMitte(8.543, 47.370) < 1);
        // die Spur (rot, TrackColorActiveLog) führt von Westen zur eigenen Position
        int spur = bild("aufzeichnung").getPixel(m.mapView.getWidth() / 2 - 20, m.mapView.getHeight() / 2);
        assertTrue(Integer.toHexString(spur), Color.red(spur) > 200 && Color.green(spur) < 120 && Color.blue(spur) < 120);

        m.aufzeichnungStoppen();
        // The segment string reads as start-end index pairs: "0-3" for the points before the
        // restart and "3-4" for the one after.
        assertEquals("0-3;3-4;", m.ActiveLogSegmente);
        m.SaveActiveLog(); // kein Punkt der Aufzeichnung vor dem Neustart geht verloren
        assertNotNull(gespeichertesActiveLog(4));
        // Stopping also clears the stored AufzeichnungAktiv flag; the default true makes the
        // assertion fail if the key is missing.
        assertFalse(g.appContext.getSharedPreferences("com.Brimebex.prefs", 0).getBoolean("AufzeichnungAktiv", true));
    }

    @Test
    public void eineLaufendeAufzeichnungZaehltNachDemLoeschenIhreZeitWeiter() throws Exception {
        m.aufzeichnungStarten();
        fix(8.540, 47.370, 4, 500, 10);
        m.aufzeichnungLoeschen();
        // Deleting a running recording keeps it running (status 1), so the clock must keep
        // counting the trip time afterwards.
        assertEquals(1, m.bestimmeActiveLogAufzeichnungsStatus());
        Thread.sleep(1100); // die Fahrzeit folgt der Uhr des Telefons
        m.aufzeichnungStoppen();
        assertTrue(String.valueOf(m.dataTripSekunden), m.dataTripSekunden >= 1);
    }

    @Test
    public void resultateBringenTourPoisInhaltUndGotoAufDieKarte() {
        float[] punkt = new float[2];
        // The three POIs cover the icon choices asserted below: KatNr 460 gives nadel_play, 109
        // gives nadel_stern, and a plain category gives a numbered needle.
        g.TourenDetails.put("900", tour("900", poi("P1", 460, 3, 8.50, 47.30), poi("P2", 109, 3, 8.505, 47.305), poi("P3", 1, 3, 8.51, 47.31)));
        ergebnis("gotoKarteAndStartTrack", "TrackId", "900");
        assertEquals("900", m.SingleTrackId);
        assertEquals("nadel_play", m.Pois.get("P1").iconName);
        assertEquals("nadel_stern", m.Pois.get("P2").iconName);
        assertEquals("nadel09", m.Pois.get("P3").iconName);
        warte(() -> abstandZurMitte(8.50, 47.30) < 1); // Startpunkt der Tour
        // die Nadel steht mit der Spitze auf dem Punkt
        Poi stern = m.Pois.get("P2");
        m.mapView.LlToBildschirm(stern.X, stern.Y, punkt);
        // The icon row at one third of its height must appear two thirds of the icon height above
        // the projected point, which holds only if the bottom centre of the needle sits on the
        // point.
        assertEquals(stern.icon.getPixel(stern.icon.getWidth() / 2, stern.icon.getHeight() / 3),
                bild("tour").getPixel((int) punkt[0], (int) punkt[1] - stern.icon.getHeight() * 2 / 3));

        g.PoisDetails.put("Q1", poi("Q1", 1, 4, 8.60, 47.40));
        ergebnis("gotoKarteAndStartPoi", "PoiId", "Q1");
        assertEquals("nadel04", m.Pois.get("Q1").iconName);
        warte(() -> abstandZurMitte(8.60, 47.40) < 1);

        g.PoisDetails.put("Q2", poi("Q2", 1, 12, 8.61, 47.41));
        g.PoisDetails.put("Q3", poi("Q3", 1, 2, 8.62, 47.42));
        // PoiIds is a comma-and-space separated list; both POIs must appear with their own icons.
        ergebnis("gotoKarteAndStartPois", "PoiIds", "Q2, Q3");
        assertEquals("nadel09", m.Pois.get("Q2").iconName);
        assertEquals("nadel02", m.Pois.get("Q3").iconName);

        g.PoisDetails.put("Q4", poi("Q4", 1, 1, 8.63, 47.43));
        ergebnis("gotoKarteAndShowPoiContent", "PoiId", "Q4");
        assertNotNull(m.Pois.get("Q4"));
        // Showing content both places Q4 on the map and starts the text screen with its
        // description.
        Intent inhalt = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        assertEquals(TourBeschriebTxt.class.getName(), inhalt.getComponent().getClassName());
        assertEquals("Beschrieb Q4", inhalt.getStringExtra("Beschrieb"));

        // Goto von der eigenen Position zu Q1: Distanz in Datenfeld 11
        g.Datenfeld1 = 11;
        // The fix lies 0.01° west of Q1 at latitude 47.40; about 111.32 km × cos 47.4° × 0.01 ≈
        // 0.75 km, which is the expected distance.
        fix(8.59, 47.40, 4, 500, 10);
        ergebnis("gotoKarteAndStartGoto", "StartPoiId", "MyPosition", "EndPoiId", "Q1");
        assertTrue(m.gotoEingeschaltet);
        assertTrue(m.gotoEndPoi == m.Pois.get("Q1"));
        // The goto fields are computed while drawing, so feldWert(1) is read only after this
        // screenshot.
        bild("goto");
        assertEquals("0.75", m.datenfelder.feldWert(1));
        assertEquals("GoTo Distanz km", m.datenfelder.feldTitel(1));
    }

    @Test
    public void skitourWirdOhneAnnahmeDesHaftungsausschlussesEntfernt() {
        TourDetailRecord2 ski = tour("902", poi("S1", 1, 3, 8.50, 47.30));
        ski.ArtNr = "6";
        g.TourenDetails.put("902", ski);
        ergebnis("gotoKarteAndStartTrack", "TrackId", "902");
        // Declining the disclaimer for a tour with ArtNr "6" removes the tour and its POI but
        // keeps the own-position marker, and acceptance stays false.
        TestSupport.answerAlert(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", m.SingleTrackId);
        assertNull(m.Pois.get("S1"));
        assertNotNull(m.Pois.get("MyPosition"));
        assertFalse(g.AgbTourenAkzeptiert);
    }

    @Test
    public void eineTagAlteTourKommtNachRueckfrageWiederAufDieKarte() {
        g.TourenDetails.put("903", tour("903", poi("T1", 1, 3, 8.50, 47.30)));
        ergebnis("gotoKarteAndStartTrack", "TrackId", "903");
        java.io.File gesichert = new java.io.File(g.appContext.getFilesDir(), "Track_SingleTrack");
        warte(() -> TourDetailRecord2.loadTourFromHandy("SingleTrack") != null);
        // The saved single-track file is dated back two days (2 × 86400000 ms), so the restart
        // finds it old and asks before restoring it.
        assertTrue(gesichert.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        neustart();
        // Until the dialog is answered no tour is restored; the positive answer brings back tour
        // 903 and its POI.
        assertEquals("", m.SingleTrackId);
        TestSupport.answerAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("903", m.SingleTrackId);
        assertNotNull(m.Pois.get("T1"));
    }

    @Test
    public void autoplayPoiOeffnetSeinenInhaltBeimErreichen() {
        PoiDetailRecord2 aussicht = poi("A1", 1, 2, 8.60, 47.40);
        aussicht.autoplayPoi = true;
        aussicht.autoplayRange = 30;
        TourDetailRecord2 t = tour("901", aussicht);
        t.multimediaTour = true;
        g.TourenDetails.put("901", t);
        ergebnis("gotoKarteAndStartTrack", "TrackId", "901");
        assertEquals("autoplay_poi", m.Pois.get("A1").iconName);
        fix(8.59, 47.40, 4, 500, 10);   // 750 m davor
        // Two seconds of idle time give any delayed autoplay check the chance to run; at 750 m
        // away nothing may open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(map.get()).peekNextStartedActivityForResult());

        // Offsets of 0.0002° east and 0.0001° north are about 15 m and 11 m, about 18.7 m in all,
        // inside the autoplayRange of 30.
        fix(8.6002, 47.4001, 4, 500, 10);  // 18 m
        warte(() -> shadowOf(map.get()).peekNextStartedActivityForResult() != null);
        IntentForResult inhalt = shadowOf(map.get()).getNextStartedActivityForResult();
        assertEquals(TourBeschriebTxt.class.getName(), inhalt.intent.getComponent().getClassName());
        assertEquals("Titel A1", inhalt.intent.getStringExtra("Titel"));
        assertTrue(g.MultiMediaAktiv);
    }

    @Test
    public void datenfelderZeigenWerteUndAntippenWaehltDenInhalt() {
        g.Datenfeld1 = 0;
        g.Datenfeld2 = 2;
        g.Datenfeld3 = 16;
        g.Datenfeld4 = 18;
        m.aufzeichnungStarten();
        // The second fix is 0.01° east at latitude 47.37, about 0.75 km. Field 1 shows its speed
        // 18, field 2 its altitude 520, and fields 3 and 4 both show 0.75.
        fix(8.540, 47.370, 3.6f, 500, 10);
        fix(8.550, 47.370, 18, 520, 10);
        assertEquals("18", m.datenfelder.feldWert(1));
        assertEquals("520", m.datenfelder.feldWert(2));
        assertEquals("0.75", m.datenfelder.feldWert(3));
        assertEquals("0.75", m.datenfelder.feldWert(4));
        assertEquals("Geschwindigkeit km/h", m.datenfelder.feldTitel(1));

        // Feld 4 antippen, "GPS Genauigkeit" wählen
        tippen(m.datenfelder, m.datenfelder.getWidth() * 0.9f, 10);
        IntentForResult edit = shadowOf(map.get()).getNextStartedActivityForResult();
        assertEquals(41, edit.requestCode);
        assertEquals(4, edit.intent.getIntExtra("feldNummer", 0));
        DatenfeldEdit auswahl = Robolectric.buildActivity(DatenfeldEdit.class, edit.intent).setup().get();
        android.widget.ListView liste = auswahl.getListView();
        TestSupport.screenshot(auswahl, "mapui_datenfeldedit");
        // List entry 8 is picked; the editor finishes and writes 8 to both the global field and
        // the stored preference Datenfeld4.
        liste.getAdapter().getView(8, null, liste).performClick();
        assertTrue(auswahl.isFinishing());
        assertEquals(8, g.Datenfeld4);
        assertEquals(8, g.appContext.getSharedPreferences("com.Brimebex.prefs", 0).getInt("Datenfeld4", 0));

        // das Resultat ohne CallFunction geht ohne Absturz an die Karte
        shadowOf(map.get()).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(auswahl).getResultIntent());
        // With Datenfeld4 now 8, field 4 shows the accuracy of the last fix, 10.
        assertEquals("10", m.datenfelder.feldWert(4));
        assertEquals("GPS Genauigkeit m", m.datenfelder.feldTitel(4));
    }

    @Test
    public void koordinatenfelderFolgenDemKoordinatensystem() {
        g.Datenfeld1 = 6;
        g.Datenfeld2 = 7;
        g.KoordinatenSystem = 2;
        fix(8.54, 47.38, 4, 500, 10);
        // System 2 shows degrees, minutes and seconds: 8.54° = 8° 32.4' = 8° 32' 24.0", and 47.38°
        // = 47° 22' 48.0".
        warte(() -> m.datenfelder.feldWert(1).equals("8° 32' 24.0\""));
        assertEquals("47° 22' 48.0\"", m.datenfelder.feldWert(2));

        // westlich von Greenwich: das Vorzeichen steht bei den Grad, auch bei 0 Grad
        g.KoordinatenSystem = 1;
        fix(-0.5, 51.5, 4, 20, 10);
        // System 1 shows degrees and decimal minutes, so -0.5° becomes -0° 30.000'; the sign stays
        // even though the whole degrees are zero.
        warte(() -> m.datenfelder.feldWert(1).equals("-0° 30.000'"));
        assertEquals("51° 30.000'", m.datenfelder.feldWert(2));
    }

    @Test
    public void sperrenUndEntsperren() {
        fix(8.540, 47.370, 4, 500, 10);
        // Locking holds a wake lock. Pause releases it and resume takes it again, and after a
        // second the zoom button is hidden.
        m.lockButton.performClick();
        assertTrue(m.DisplayLocked);
        assertTrue("Bildschirm bleibt an", ShadowPowerManager.getLatestWakeLock().isHeld());
        // ohne Aufzeichnung bleibt der Bildschirm nur an, solange die Karte vorne ist
        map.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        map.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, m.zoomInButton.getVisibility());

        // gesperrt: Ziehen schiebt nicht, Datenfelder öffnen nichts, es erscheint der Entsperrknopf
        ziehen(m.touchView, 300, 300, 100, 100);
        assertFalse(m.CanvasManuellSchieben);
        tippen(m.datenfelder, 10, 10);
        assertNull(shadowOf(map.get()).peekNextStartedActivityForResult());
        assertEquals(View.VISIBLE, m.unlockButton.getVisibility());
        // gesperrt folgt die eigene Position weiter dem GPS
        fix(8.541, 47.370, 4, 500, 10);
        nahe(8.541, m.Pois.get("MyPosition").X);

        // Unlocking releases the wake lock and swaps the unlock button back for the zoom and lock
        // buttons.
        m.unlockButton.performClick();
        assertFalse(m.DisplayLocked);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.INVISIBLE, m.unlockButton.getVisibility());
        assertEquals(View.VISIBLE, m.zoomInButton.getVisibility());
        assertEquals(View.VISIBLE, m.lockButton.getVisibility());
    }

    @Test
    public void meldungSchwachesGpsErscheintUndVerblasst() {
        m.aufzeichnungStarten();
        // An accuracy of 80 m while recording shows the weak-GPS message. The 10 m fix hides it
        // again, and 60 m brings it back.
        fix(8.540, 47.370, 4, 500, 80);
        warte(() -> m.messageLabel.getVisibility() == View.VISIBLE);
        assertEquals(g.getString(R.string.sz_GPS_Empfang_schwach_), m.messageLabel.getText().toString());

        fix(8.541, 47.370, 4, 500, 10);
        warte(() -> m.messageLabel.getVisibility() == View.INVISIBLE);
        fix(8.542, 47.370, 4, 500, 60);
        warte(() -> abstandZurMitte(8.542, 47.370) < 1 && m.messageLabel.getVisibility() == View.VISIBLE);
        bild("schwachesGps");
    }

    @Test
    public void kompassDrehtDieRichtungBeiLangsamerFahrt() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor beschleunigung = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetfeld = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(beschleunigung);
        shadowOf(sm).addSensor(magnetfeld);
        g.MagnetischerKompass = true;
        // The sensors are added before pause and resume, so the activity finds them when it
        // registers for compass updates on resume.
        map.pause().resume();

        // flach liegend, Norden zeigt nach rechts: das Gerät zeigt nach Westen
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(beschleunigung, new float[]{0, 0, 9.81f}).build());
        // With gravity on z and the horizontal field along +x, north points to the device's right.
        // Its heading is 270°, and both the map bearing and the stored azimuth must show it within
        // 1°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetfeld, new float[]{30, 0, -40}).build());
        assertEquals(270, m.mapView.GpsPositionBearing, 1);
        assertEquals(270, m.kompassAzimut, 1);
    }

    @Test
    public void stopSingleTrackOhneTourLaesstDieEigenePositionStehen() {
        g.PoisDetails.put("Q1", poi("Q1", 1, 4, 8.60, 47.40));
        m.addPoiOnMap("Q1", false);
        // Stopping a single track when none is loaded must leave the own position and separately
        // added POIs in place, and later fixes must still move the own position.
        m.stopSingleTrack();
        assertNotNull(m.Pois.get("MyPosition"));
        assertNotNull(m.Pois.get("Q1"));
        fix(8.54, 47.37, 4, 500, 10);
        nahe(8.54, m.Pois.get("MyPosition").X);
    }

    @Test
    public void privaterPoiWirdMitDerAufzeichnungGesichert() {
        m.aufzeichnungStarten();
        PoiDetailRecord2 privat = poi("W1", 1, 1, 8.60, 47.40);
        privat.privatePoi = true;
        g.PoisDetails.put("W1", privat);
        m.addPoiOnMap("W1", false);
        // Adding a private POI while recording marks that the recording has POIs, so the forced
        // save writes it even with zero track points.
        assertTrue(m.AufzeichnungPoisVorhanden);

        m.nextActiveLogSaveTime = 1;
        warte(() -> gespeichertesActiveLog(0) != null);
        assertEquals("W1", gespeichertesActiveLog(0).TourPois.get(0).PoiId);
    }

    @Test
    public void nachStoppMainThreadTicktKeinTimerMehr() throws Exception {
        map.pause().resume();
        // After the main thread is stopped, timerCount must not change during 2.5 s of real time,
        // which shows that no timer tick runs any more.
        m.stoppMainThread();
        long zaehler = m.timerCount;
        Thread.sleep(2500);
        assertEquals(zaehler, m.timerCount);
    }
}
