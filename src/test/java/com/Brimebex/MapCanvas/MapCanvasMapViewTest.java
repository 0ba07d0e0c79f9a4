/*
 * Tests the map view with the app restarted at a fixed point, longitude 8.54 and latitude 47.38,
 * with a chosen map type and zoom. Helpers put an encrypted red tile for the centre onto the
 * phone, measure the share of pixels of one colour inside a rectangle, and build touch events with
 * any number of fingers. The tests cover tiles from phone and server, the zoom buttons and scale
 * bar, drag, pinch and lock, drawn tracks and markers, map type from links, the hiking overlay and
 * its retries, and the rules for when stored tiles may be read. Native graphics mode makes drawn
 * bitmaps hold real pixel colours that can be compared.
 */
package com.Brimebex.MapCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Brimebex.GPSTracks;
import com.Brimebex.Kachel;
import com.Brimebex.Ko;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.MapInfo;
import com.Brimebex.OverInfo;
import com.Brimebex.R;
import com.Brimebex.TestSupport;

import Helpers.KachelDb;
import Records.GlobalRef;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Die Karte: Start an der letzten Position, Kacheln vom Telefon und vom Server, Zoom, Schieben,
// Pinch, Kartentyp, Massstab, Overlay und die Lizenzregeln fuer gespeicherte Kacheln.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapCanvasMapViewTest {

    static final int LEER = 0xFFE6E4E0;      // LeereKachel
    static final int SERVER = 0xFFF5F0E6;    // Platzhalter-Kachel des Stand-in-Servers

    @After
    public void stopMaps() {
        // Runs after every test so that maps do not carry over.
        TestSupport.stopMaps();
    }

    private static MapCanvasActivity karteStarten() {
        return TestSupport.startMap().get();
    }

    // Start in Zuerich, ohne die Prefs frueherer Starts und ohne Overlay
    private static GlobalRef start(String typ, int zoom, boolean vomServer, String server) {
        // Clears every pref first, so earlier starts leave no trace.
        TestSupport.prefs().edit().clear().putInt("HikeAppCh", 0).commit();
        // vomServer decides whether the map may load tiles from the server; server may be null
        // when it must not.
        return TestSupport.restartAppAt(server, typ, zoom, 8.54f, 47.38f, vomServer).globalRef;
    }

    // verschluesselte rote Kachel fuer den Kartenmittelpunkt aufs Telefon legen
    private String roteKachelAufsTelefon(GlobalRef g, String typ, int zoom) throws Exception {
        MapInfo karte = new MapInfo();
        karte.GetMapInfo(typ, zoom);
        Ko p = new Ko();
        // The last position in pixel coordinates of that map; dividing by 256 gives the tile
        // numbers, for example pixel X 70000 lies in tile 273.
        p.CalcLlToPix(g.LastPosi.X, g.LastPosi.Y, karte);
        String datei = Kachel.KachelNummerToMobileFile(Math.floor(p.X / 256), Math.floor(p.Y / 256), karte, g.SdMapsDir);
        Bitmap rot = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        rot.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        rot.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The key comes from the three characters before the last four of the file name; the test
        // below shows that a tile written under another device id is not read.
        Kachel.Verschluesseln(datei, new ByteArrayInputStream(png.toByteArray()), karte.LokalDownload,
                Kachel.GetOtpKey(datei.substring(datei.length() - 7, datei.length() - 4)));
        return datei;
    }

    // Anteil der Pixel einer Farbe in einem Rechteck
    private static double anteil(Bitmap b, int x0, int y0, int x1, int y1, int farbe) {
        int treffer = 0, alle = 0;
        // Clips the rectangle to the bitmap; a rectangle wholly outside leaves alle at 0, and the
        // result is 0 instead of a division by zero.
        for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++)
            for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++, alle++)
                if (b.getPixel(x, y) == farbe) treffer++;
        return alle == 0 ? 0 : treffer / (double) alle;
    }

    private static MapCanvasMapView karte(MapCanvasActivity a) {
        return (MapCanvasMapView) a.findViewById(R.id.MapCanvas);
    }

    @Test
    public void opensAtLastMapAndShowsTilesFromPhoneAndServer() throws Exception {
        // Zoom 12 with server loading on, so tiles missing on the phone are fetched.
        GlobalRef g = start("ST", 12, true, TestSupport.startServer());
        roteKachelAufsTelefon(g, "ST", 12);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);

        assertEquals("ST", map.KartenTyp);
        assertEquals(12, map.KartenZoomLevel);
        // X holds the longitude and Y the latitude.
        assertEquals(8.54, map.CanvasLatLongMitteWunsch.X, 1e-4);
        assertEquals(47.38, map.CanvasLatLongMitteWunsch.Y, 1e-4);

        // Mitte: die rote Kachel vom Telefon
        assertEquals(Color.RED, TestSupport.drawView(map).getPixel(map.getWidth() / 2, map.getHeight() / 2));

        // Nachbarkachel: vom Server geladen, gezeichnet und verschluesselt auf dem Telefon gespeichert
        Ko p = new Ko();
        // Finds the centre tile (tx, ty) and where the centre lies inside it.
        p.CalcLlToPix(8.54, 47.38, map.AktuelleKarte);
        int tx = (int) Math.floor(p.X / 256), ty = (int) Math.floor(p.Y / 256);
        // Screen x of the centre tile's right edge: half the width plus the distance to the next
        // tile border. For example, width 480 and p.X 70100 in tile 273, whose border is 70144,
        // give 240 + 44 = 284.
        int rechts = (int) (map.getWidth() / 2.0 + ((tx + 1) * 256 - p.X));
        // Takes the right neighbour if its left edge lies at least 40 px inside the screen,
        // otherwise the left one, so enough of the chosen tile is visible.
        int nachbar = rechts < map.getWidth() - 40 ? tx + 1 : tx - 1;
        // Screen position of the neighbour tile's top-left corner.
        int x0 = (int) (map.getWidth() / 2.0 + (nachbar * 256 - p.X)), y0 = (int) (map.getHeight() / 2.0 + (ty * 256 - p.Y));
        String datei = Kachel.KachelNummerToMobileFile(nachbar, ty, map.AktuelleKarte, g.SdMapsDir);
        // Server tiles arrive later, so the test keeps redrawing until more than half of that tile
        // shows the placeholder colour.
        TestSupport.waitFor(() -> anteil(TestSupport.drawView(map), x0, y0, x0 + 256, y0 + 256, SERVER) > 0.5, 20000);
        // The downloaded tile is also written to the phone.
        assertTrue(new File(datei).exists());

        TestSupport.screenshot(a, "map_canvas");
    }

    @Test
    public void zoomButtonsChangeZoomAndScaleBarStopsAtTheLimits() {
        // Zoom 14 without server, so only the empty tile is drawn.
        GlobalRef g = start("ST", 14, false, null);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);
        // The map's controls are found by number: 7001 zooms in, 7000 zooms out, 7007 is the scale
        // bar.
        MapCanvasMassstabView mst = (MapCanvasMassstabView) a.findViewById(7007);
        double meter14 = mst.meterProPixel;
        // At zoom 14 the scale is 5 m per pixel divided by KartenScale.
        assertEquals(5.0 / g.KartenScale, meter14, 1e-6);

        a.findViewById(7001).performClick();
        assertEquals(15, map.KartenZoomLevel);
        // Each zoom step halves the metres per pixel.
        assertEquals(meter14 / 2, mst.meterProPixel, 1e-6);
        assertEquals("1:25'000", map.AktuelleKarte.Massstab);

        // ueber die Aufloesung hinaus nur mit ZoomInStufen
        a.findViewById(7001).performClick();
        // Zoom 15 is the finest level this map offers, so without ZoomInStufen a further step does
        // nothing.
        assertEquals(15, map.KartenZoomLevel);
        g.ZoomInStufen = true;
        a.findViewById(7001).performClick();
        assertEquals(16, map.KartenZoomLevel);
        // With ZoomInStufen, zoom 16 shows the zoom 15 tiles enlarged by a factor of 2.
        assertEquals(2.0, map.AktuelleKarte.KachelSkalierung, 0);

        // Twelve steps down from 16 stop at 7, the lowest level: seven halvings from zoom 14 give
        // 5 × 128 = 640 m per pixel.
        for (int i = 0; i < 12; i++) a.findViewById(7000).performClick();
        assertEquals(7, map.KartenZoomLevel);
        assertEquals(640.0 / g.KartenScale, mst.meterProPixel, 1e-6);
    }

    private static MotionEvent ereignis(int aktion, float[]... finger) {
        // One pointer per coordinate pair, with ids 0, 1, … in order; a caller that needs a
        // pointer index in the action must OR it in itself.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[finger.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[finger.length];
        for (int i = 0; i < finger.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = finger[i][0];
            coords[i].y = finger[i][1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; meta state, buttons, device, edge flags, source
        // and flags are 0, and the x and y precision is 1.
        return MotionEvent.obtain(t, t, aktion, finger.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragPansWithCrosshairPinchZoomsAndLockedTouchAsksToUnlock() {
        GlobalRef g = start("ST", 12, false, null);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);
        View touch = a.findViewById(R.id.MapTouch);
        // 7006 is hidden until the map has been pushed by hand.
        assertEquals(View.INVISIBLE, a.findViewById(7006).getVisibility());

        // 100 Pixel nach links ziehen: das Zentrum wandert nach Osten (20 m/Pixel bei Zoom 12)
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        // Two moves of 50 px each, then lifting the finger at 100 px.
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_MOVE, new float[]{150, 200}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_MOVE, new float[]{100, 200}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_UP, new float[]{100, 200}));
        // Lets posted work run before the checks.
        TestSupport.idle();
        assertTrue(g.mapCanvas.CanvasManuellSchieben);
        assertEquals(View.VISIBLE, a.findViewById(7006).getVisibility());
        Ko vorher = new Ko(), nachher = new Ko();
        vorher.CalcLlToSwiss(8.54, 47.38);
        nachher.CalcLlToSwiss(map.CanvasLatLongMitteWunsch.X, map.CanvasLatLongMitteWunsch.Y);
        // 100 px × 20 m per pixel ÷ KartenScale, to within 1 m; for example, a scale of 2 gives
        // 1000 m eastwards in Swiss X.
        assertEquals(100 * 20.0 / g.KartenScale, nachher.X - vorher.X, 1.0);
        assertEquals(0, nachher.Y - vorher.Y, 1.0);
        // The last position follows the new centre.
        assertEquals(map.CanvasLatLongMitteWunsch.X, g.LastPosi.X, 1e-9);

        // zwei Finger auseinander (doppelter Abstand): eine Zoomstufe
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_DOWN, new float[]{150, 200}));
        // The second finger goes down at pointer index 1, encoded with the index shift, 50 px away
        // from the first.
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{150, 200}, new float[]{200, 200}));
        // The distance grows from 50 to 100 px, a doubling, which is one zoom level: 12 to 13.
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_MOVE, new float[]{125, 200}, new float[]{225, 200}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{125, 200}, new float[]{225, 200}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_UP, new float[]{125, 200}));
        assertEquals(13, map.KartenZoomLevel);

        // gesperrt: Beruehren zeigt nur den Entsperr-Knopf, die Karte bleibt
        double x = map.CanvasLatLongMitteWunsch.X;
        // After locking, the drag below must not move the centre at all.
        g.mapCanvas.lockDisplayPressed();
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_MOVE, new float[]{50, 200}));
        // 7005 is the unlock button that the touch brings up.
        assertEquals(View.VISIBLE, a.findViewById(7005).getVisibility());
        assertEquals(x, map.CanvasLatLongMitteWunsch.X, 0);
    }

    @Test
    public void recordedTrackAndGotoLineAreDrawnAndATappedMarkerOpensItsPoi() {
        GlobalRef g = start("ST", 12, false, null);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);
        MapCanvasManager m = g.mapCanvas;
        int mx = map.getWidth() / 2, my = map.getHeight() / 2;

        // Aufzeichnung: offenes Segment von der Mitte ca. 1 km nach Osten
        m.ActiveLog.add(new com.Brimebex.Ko2(8.54, 47.38));
        // 0.013° of longitude at this latitude is about 0.98 km eastwards.
        m.ActiveLog.add(new com.Brimebex.Ko2(8.553, 47.38));
        m.ActiveLogSegmente = "0-";
        Bitmap b = TestSupport.drawView(map);
        // 20 px right of the centre lies on the line; 20 px left, before its start, is still
        // empty.
        assertTrue(b.getPixel(mx + 20, my) != LEER);
        assertEquals(LEER, b.getPixel(mx - 20, my));

        // Goto von der eigenen Position zu einem Ziel ca. 1.1 km suedlich
        Poi ziel = new Poi(a);
        ziel.create(m.poiView, 0, 2, 1, "nadel01", "", "Z1", "Ziel", true);
        ziel.newPosition(8.54, 47.37);
        m.Pois.put("Z1", ziel);
        // A goto line from the own position at the centre to the target, drawn southwards below
        // the centre.
        m.startGoto("MyPosition", "Z1");
        assertTrue(TestSupport.drawView(map).getPixel(mx, my + 5) != LEER);
        // 0.01° of latitude is about 1112 m, to within 5 m.
        assertEquals(1112, m.dataGotoStreckeLastForecast, 5);

        // Antippen des Markers oeffnet den POI-Beschrieb
        float[] punkt = new float[2];
        // Returns true only when the point lies on the screen, and fills in its screen
        // coordinates.
        assertTrue(map.LlToBildschirm(8.54, 47.37, punkt));
        View touch = a.findViewById(R.id.MapTouch);
        // The tap lands 5 px above the marker's point and must still hit the marker.
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_DOWN, new float[]{punkt[0], punkt[1] - 5}));
        touch.dispatchTouchEvent(ereignis(MotionEvent.ACTION_UP, new float[]{punkt[0], punkt[1] - 5}));
        // The tap starts the POI description with the marker's id.
        Intent poi = shadowOf(a).getNextStartedActivity();
        assertEquals(com.Brimebex.PoiBeschrieb.PoiBeschrieb.class.getName(), poi.getComponent().getClassName());
        assertEquals("Z1", poi.getStringExtra("PoiId"));
    }

    @Test
    public void mapTypeChangesByLinkAndIsKeptForNextStart() {
        start("ST", 12, false, null);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);

        // Link: maptype, mapmst, mapmiddlex, mapmiddley; "DE" ohne Konto wird "AC"
        a.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://gps-tracks.com/qr.aspx?maptype=AT&mapmst=14&mapmiddlex=11.4&mapmiddley=47.26")));
        // Lets the link be handled; the centre and zoom come from mapmiddlex, mapmiddley and
        // mapmst.
        TestSupport.idle();
        assertEquals("AT", map.KartenTyp);
        assertEquals(14, map.KartenZoomLevel);
        assertEquals(11.4, map.CanvasLatLongMitteWunsch.X, 1e-9);
        assertEquals(47.26, map.CanvasLatLongMitteWunsch.Y, 1e-9);
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gps-tracks.com/qr.aspx?maptype=DE")));
        TestSupport.idle();
        assertEquals("AC", map.KartenTyp);
        assertEquals("OSM", map.AktuelleKarte.CalcSys);
        // The type used in the end is saved as LastMapType, which the next start reads.
        assertEquals("AC", TestSupport.prefs().getString("LastMapType", ""));

        // naechster Start: letzte Karte aus den Prefs
        GPSTracks app = TestSupport.restartApp(null);
        assertEquals("AC", app.globalRef.LastMapType);
        MapCanvasActivity b = karteStarten();
        assertEquals("AC", karte(b).KartenTyp);
    }

    @Test
    public void hikingOverlayIsDrawnOverTheSwissMapWhenItsPrefIsOn() throws Exception {
        // Context for opening the overlay tile database below.
        Context app = (Context) org.robolectric.RuntimeEnvironment.getApplication();
        start("ST", 12, true, TestSupport.startServer());
        // start leaves the overlay off, so the pref is set to 200 afterwards and the app restarted
        // so that it reads the new value.
        TestSupport.prefs().edit().putInt("HikeAppCh", 200).commit();
        GlobalRef g = TestSupport.restartApp(TestSupport.startServer()).globalRef;
        roteKachelAufsTelefon(g, "ST", 12);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);

        Ko p = new Ko();
        p.CalcLlToPix(8.54, 47.38, map.AktuelleKarte);
        int tx = (int) Math.floor(p.X / 256), ty = (int) Math.floor(p.Y / 256);
        // Key of the centre tile in the overlay database.
        String key = OverInfo.KachelNummerToOverlayKey(tx, ty, map.AktuelleKarte);
        KachelDb db = new KachelDb(app, g.SdMapsDir.toString(), "HikeApp_CH", 1);
        // Each drawing may request missing overlay tiles, so the test redraws until the centre's
        // overlay tile is stored.
        TestSupport.waitFor(() -> { TestSupport.drawView(map); return db.ExistKey(key); }, 10000);

        // die dunkle Kachelnummer des Overlays liegt ueber der roten Kachel vom Telefon
        int x0 = (int) (map.getWidth() / 2.0 + (tx * 256 - p.X)), y0 = (int) (map.getHeight() / 2.0 + (ty * 256 - p.Y));
        // Once the overlay is drawn over the red tile, less than 98 % of the tile stays pure red.
        TestSupport.waitFor(() -> anteil(TestSupport.drawView(map), x0, y0, x0 + 256, y0 + 256, Color.RED) < 0.98, 10000);
    }

    // Overlay-Kacheln von einem Server, der zuerst leer und dann mit einem Fehler antwortet
    @Test
    public void anEmptyOverlayTileIsAskedForAgainAndAFailedOneLeavesTheEmptyTileDrawable() throws Exception {
        // Counts only the requests for overlay tiles.
        AtomicInteger anfragen = new AtomicInteger();
        // Kept in an array so the handler lambda sees the later change to 404.
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().contains("/Over/")) anfragen.incrementAndGet();
            // Length -1 sends the status with no body, so each overlay answer is empty.
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            start("ST", 12, true, url);
            TestSupport.prefs().edit().putInt("HikeAppCh", 200).commit();
            GlobalRef g = TestSupport.restartApp(url).globalRef;
            MapCanvasMapView map = karte(karteStarten());

            TestSupport.waitFor(() -> { TestSupport.drawView(map); return anfragen.get() > 0; }, 10000);
            // Waits a moment, then takes the count so far; an empty answer must lead to a new
            // request.
            Thread.sleep(1000);
            int leer = anfragen.get();
            TestSupport.waitFor(() -> { TestSupport.drawView(map); return anfragen.get() > leer; }, 10000);

            // nach dem Fehler und einer neuen Deckkraft bleibt die leere Kachel zeichenbar
            status[0] = 404;
            // From here on every overlay request fails with 404.
            Thread.sleep(1000);
            TestSupport.drawView(map);
            Thread.sleep(1000);
            // A new overlay opacity plus a full refresh must not recycle the shared empty tile
            // bitmap, and the centre must still draw in its colour.
            g.HikeAppCh = 100;
            map.mapRefreshBrutForce();
            assertFalse(map.AktuelleKarte.LeereKachel.isRecycled());
            assertEquals(LEER, TestSupport.drawView(map).getPixel(map.getWidth() / 2, map.getHeight() / 2));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void storedPaidTilesAreReadOnlyWhenUnlockedAndBoundToThisDevice() throws Exception {
        // Zoom 15 of this map counts as paid, so stored tiles need an unlock.
        GlobalRef g = start("ST", 15, false, null);
        roteKachelAufsTelefon(g, "ST", 15);
        MapCanvasActivity a = karteStarten();
        MapCanvasMapView map = karte(a);
        int mx = map.getWidth() / 2, my = map.getHeight() / 2;

        // nicht freigeschaltet: nicht gelesen, Meldung "Kartenladen deaktiviert"
        assertFalse(map.AktuelleKarte.KachelnAbDiscLaden);
        // The red tile is on the phone, but the empty tile is drawn.
        assertEquals(LEER, TestSupport.drawView(map).getPixel(mx, my));
        // The looper runs for 100 ms so that notice 7011 can appear.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, a.findViewById(7011).getVisibility());

        // freigeschaltet (und gespeichert): gelesen
        MapInfo.CheckInGekaufteKarte("Maps/KA025/", false, false);
        // After the unlock, a full refresh reads the stored tile, and the unlock is saved in
        // FreigeschalteneKarten with a trailing ';'.
        map.mapRefreshBrutForce();
        assertEquals(Color.RED, TestSupport.drawView(map).getPixel(mx, my));
        assertEquals("Maps/KA025/;", TestSupport.prefs().getString("FreigeschalteneKarten", ""));

        // abgelaufen: nicht gelesen
        g.KartenAblaufDaten = "Maps/KA025/;2001-01-01@";
        // An expiry entry for this map with a date already past turns reading off again.
        map.mapRefreshBrutForce();
        assertFalse(map.AktuelleKarte.KachelnAbDiscLaden);
        g.KartenAblaufDaten = "";

        // Signatur eines anderen Geraets: nicht gelesen
        String imei = g.Imei;
        // The tile is written again under another device id, and the real id is then restored, so
        // the stored tile belongs to a different device.
        g.Imei = "gA-anderesGeraet";
        roteKachelAufsTelefon(g, "ST", 15);
        g.Imei = imei;
        // Reloading the map type drops the tiles already read.
        map.setNewMapType("ST", true);
        map.mapRefreshBrutForce();
        assertFalse(map.AktuelleKarte.KachelnAbDiscLaden);

        // DE nur mit Konto
        MapInfo de = new MapInfo();
        // Even with this map unlocked, the "DE" map reads stored tiles only once KuId is not
        // empty.
        MapInfo.CheckInGekaufteKarte("Mapd/K0012/", false, false);
        de.GetMapInfo("DE", 12);
        assertFalse(de.KachelnAbDiscLaden);
        g.KuId = "77";
        de.GetMapInfo("DE", 12);
        assertTrue(de.KachelnAbDiscLaden);
    }
}
