/*
 * Drives QR codes and QR links end to end in Robolectric. Scanned camera frames go through
 * SuchenMenuQrcode and the main menu back to the map, and links reach MapCanvasActivity either at
 * launch or through onNewIntent. In both paths the map then starts a QrCode screen, which
 * qrCodeAusfuehren runs to its finish and whose result it hands back to the map. Assertions read
 * the shared global state: globalRef, the map canvas and the tours stored on the phone. Every test
 * restarts the app against a local server or none, and stopMaps ends the maps after each test.
 */
package com.Brimebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.Brimebex.TestSupport.globalRef;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.MapCanvas.MapCanvasMapView;
import com.Brimebex.SuchenMenu.SuchenMenu;
import com.Brimebex.SuchenMenu.SuchenMenuQrcode;
import com.Brimebex.SuchenMenu.SuchenMenuQrcodeCameraPreview;
import com.Brimebex.TourBeschrieb.TourBeschriebTxt;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import Records.TourDetailRecord2;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// QR scan (SuchenMenuQrcode with the ZBar stand-in) and links (MapCanvasActivity.qrCodeCall -> QrCode
// -> DownloadManager) against the stand-in server. SuchenMenuQrcode loads the native "iconv" library
// in its static initialiser; instrumenting that class lets Robolectric turn the call into a no-op.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.Brimebex.SuchenMenu.SuchenMenuQrcode")
public class QrCodeTest {

    /**
     * Common prefix of every link the tests build; the query after it carries the commands, such
     * as trackid, poiids, network or stoptrack.
     */
    private static final String LINK = "http://gps-tracks.com/qr.aspx?";

    @After
    public void stopMaps() {
        // Ends the maps this test started, so the next test begins from a restarted app.
        TestSupport.stopMaps();
    }

    // ---------------------------------------------------------------- scanning

    @Test
    public void scanOfValidLinkFromMainMenuLoadsTheTourOnTheMap() throws Exception {
        // A null link starts the map without a VIEW intent, so only the scan can make it start a
        // QrCode screen.
        MapCanvasActivity map = starteKarte(TestSupport.startServer(), null);
        SuchenMenu menu = TestSupport.openMainMenu(map);
        // Row 2 of the main menu is the QR scan, and it must be started for result with request
        // code 36.
        TestSupport.rowView(menu, 2).performClick();
        assertEquals(36, shadowOf(menu).peekNextStartedActivityForResult().requestCode);
        SuchenMenuQrcode scan = TestSupport.openStartedScreen(menu, SuchenMenuQrcode.class);

        // die Gross-/Kleinschreibung des Links spielt keine Rolle
        shadowOf(previewStarten(scan)).invokePreviewCallback(bild("http://GPS-Tracks.com/QR.aspx?trackid=100002"));

        // A valid link ends the scan at once: the screen finishes and asks, through CallFunction,
        // for the map to run the QR code.
        assertTrue(scan.isFinishing());
        Intent ergebnis = shadowOf(scan).getResultIntent();
        assertEquals("gotoKarteAndStartQrCode", ergebnis.getStringExtra("CallFunction"));
        // Passes the scan's result to the menu, which then finishes and so forwards it to the map;
        // only after that does the map start the QrCode screen.
        TestSupport.returnResult(scan);
        assertTrue(menu.isFinishing());
        qrCodeAusfuehren(map);

        // Track 100002 from the scanned link is now the map's single track, and its details are in
        // the global tour cache.
        assertEquals("100002", karte().SingleTrackId);
        assertNotNull(globalRef().TourenDetails.get("100002"));
    }

    @Test
    public void otherTextIsShownAsInvalidAndScanningGoesOnAlsoAfterAPause() throws Exception {
        // Started directly rather than from the menu, with only the back button title the screen
        // is given by its callers.
        Intent start = new Intent().putExtra("BackButtonTitle", R.string.sz_Karte_);
        ActivityController<SuchenMenuQrcode> controller = Robolectric.buildActivity(SuchenMenuQrcode.class, start).setup();
        SuchenMenuQrcode scan = controller.get();
        Camera kamera = previewStarten(scan);
        // Once the preview runs, the camera's display orientation is 90 degrees.
        assertEquals(90, shadowOf(kamera).getDisplayOrientation());

        shadowOf(kamera).invokePreviewCallback(bild("Hallo Welt"));
        TextView scanText = scan.findViewById(R.id.scanText);
        // Text that is not a link is shown after the "no valid code" message and a colon. The
        // screen stays open, and the preview stops until the scan button is pressed.
        assertEquals(scan.getString(R.string.sz_Kein_gultiger_GPS_Tracks_QR_Code) + ": Hallo Welt", scanText.getText().toString());
        assertFalse(scan.isFinishing());
        assertFalse(shadowOf(kamera).isPreviewing());
        scan.findViewById(R.id.ScanButton).performClick();
        assertTrue(shadowOf(kamera).isPreviewing());

        // onPause gibt die Kamera frei, onResume öffnet sie wieder
        controller.pause().resume();
        // The old camera is released on pause, so previewStarten must run again to get the camera
        // that was opened on resume.
        assertTrue(shadowOf(kamera).isReleased());
        Camera neu = previewStarten(scan);
        assertFalse(shadowOf(neu).isReleased());
        shadowOf(neu).invokePreviewCallback(bild(LINK + "poiid=20000103"));
        // The raw scanned text comes back unchanged under QrScan, also after the pause.
        assertEquals(LINK + "poiid=20000103", shadowOf(scan).getResultIntent().getStringExtra("QrScan"));
    }

    // ---------------------------------------------------------------- links

    @Test
    public void linkAtStartLoadsTheTourShowsTheTextAndMovesTheMap() {
        // The link is the launch intent, so its map centre is taken while the map starts, before
        // any QrCode screen runs: mapmiddlex=9.66 and mapmiddley=47.43 become X and Y of the
        // wished centre.
        MapCanvasActivity map = starteKarte(TestSupport.startServer(), LINK + "TrackId=100001&Text=Willkommen&NoMapMove=1&mapmiddlex=9.66&mapmiddley=47.43");
        Ko mitte = karte().mapView.CanvasLatLongMitteWunsch;
        assertEquals(9.66, mitte.X, 1e-9);
        assertEquals(47.43, mitte.Y, 1e-9);

        QrCode qr = qrCodeAusfuehren(map);

        assertEquals("Willkommen", ((TextView) qr.findViewById(R.id.QrCodeTxt)).getText().toString());
        Intent ergebnis = shadowOf(qr).getResultIntent();
        assertEquals("gotoKarteAndStartTrack", ergebnis.getStringExtra("CallFunction"));
        // NoMapMove=1 arrives as startpunktAufKartenmittelpunkt false; the default true passed to
        // getBooleanExtra makes the test fail if the extra is missing.
        assertFalse(ergebnis.getBooleanExtra("startpunktAufKartenmittelpunkt", true));
        assertEquals("100001", karte().SingleTrackId);
        // The tour loaded by the link is also stored on the phone, not only shown.
        assertTrue(TourDetailRecord2.isTourOnHandy("100001"));
    }

    @Test
    public void linksWhileRunningLoadToursPoisAndNetworkAndStopTheTrack() {
        MapCanvasActivity map = starteKarte(TestSupport.startServer(), null);

        // A running map gets the link through onNewIntent; comma-separated lists load every tour
        // and every POI they name.
        oeffneLink(map, LINK + "trackids=100002,100003&poiids=20000102,20000103");
        qrCodeAusfuehren(map);
        assertNotNull(globalRef().TourenDetails.get("100002"));
        assertNotNull(globalRef().TourenDetails.get("100003"));
        assertTrue(karte().Pois.containsKey("20000102"));
        assertTrue(karte().Pois.containsKey("20000103"));

        oeffneLink(map, LINK + "network=X02");
        qrCodeAusfuehren(map);
        // A network id becomes the single track, with the prefix NETZWERK: in front.
        assertEquals("NETZWERK:X02", karte().SingleTrackId);

        // stoptrack hält die Tour an; poiid zeigt den POI und seinen Inhalt (ohne Fotos als Text)
        oeffneLink(map, LINK + "stoptrack=1&poiid=20000104");
        // stoptrack already acts in onNewIntent: the single track is cleared before the QrCode
        // screen runs.
        assertEquals("", karte().SingleTrackId);
        qrCodeAusfuehren(map);
        assertTrue(karte().Pois.containsKey("20000104"));
        // After the POI is shown, the map opens its text page as TourBeschriebTxt.
        assertEquals(TourBeschriebTxt.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tourLoadedByLinkHasItsTilesOnThePhone() {
        // die Kachel-Server-Adresse, wie sie die tägliche Anmeldung (GetGeneralInfos) speichert
        String server = TestSupport.startServer();
        // commit rather than apply, so the tile server values are written before the map reads
        // them.
        TestSupport.prefs().edit()
                .putString("OpentopomapTileServer", server + "topo/").putString("OpentopomapTileKey", "?stub=1").commit();
        // maptype=AC switches the map type already at launch, before the QrCode screen runs.
        MapCanvasActivity map = starteKarte(server, LINK + "maptype=AC&mapmst=13&trackid=100001");
        assertEquals("AC", karte().mapView.KartenTyp);
        qrCodeAusfuehren(map);

        Ko start = globalRef().TourenDetails.get("100001").TourTrack.get(0);
        // For zoom levels 15 down to 11, the tile holding the track's first point must be stored
        // and non-empty. A tile is 256 pixels wide, so a point at pixel X 1000 lies in tile column
        // 3, the floor of 1000/256.
        for (int stufe = 15; stufe >= 11; stufe--) {
            MapInfo karte = new MapInfo();
            karte.GetMapInfo("AC", stufe);
            Ko pixel = new Ko();
            pixel.CalcLlToPix(start.X, start.Y, karte);
            File kachel = new File(Kachel.KachelNummerToMobileFile(Math.floor(pixel.X / 256), Math.floor(pixel.Y / 256), karte, globalRef().SdMapsDir));
            assertTrue(kachel.toString(), kachel.length() > 0);
        }

        // ohne Laden vom Server zeigt die Karte in Stufe 15 die gespeicherte Kachel
        globalRef().KartenVomServerLaden = false;
        MapCanvasMapView mapView = karte().mapView;
        mapView.setNewMapTypeWithZoom("AC", 15, true);
        karte().gotoLatLongPoint(start.X, start.Y);
        // Waits until the map has applied the requested centre; drawing earlier would show the old
        // position.
        warte(() -> !mapView.NewMapCenterRequested);
        Bitmap bild = TestSupport.drawView(mapView);
        // A pixel just off the centre must have the colour of the stored tile.
        assertEquals(0xFFF0E6C8, bild.getPixel(mapView.getWidth() / 2 + 3, mapView.getHeight() / 2 + 3));
    }

    @Test
    public void emptyLinkPriorityToThePhoneAndNoConnection() {
        // "trackid=" gibt keinen Befehl: QrCode kehrt ohne CallFunction zur Karte zurück
        MapCanvasActivity map = starteKarte(TestSupport.startServer(), LINK + "trackid=");
        // An empty trackid gives no command: the QrCode result has no CallFunction, and no track
        // is set.
        assertFalse(shadowOf(qrCodeAusfuehren(map)).getResultIntent().hasExtra("CallFunction"));
        assertEquals("", karte().SingleTrackId);
        // These two runs, with the server up, store tour 100003 and POI 20000102 on the phone for
        // the offline part below.
        oeffneLink(map, LINK + "trackid=100003");
        qrCodeAusfuehren(map);
        oeffneLink(map, LINK + "poiid=20000102");
        qrCodeAusfuehren(map);

        // ohne Verbindung: mit priolocal kommen Tour und POI vom Handy ...
        map = starteKarte(null, LINK + "trackid=100003&priolocal=1");
        qrCodeAusfuehren(map);
        assertEquals("100003", karte().SingleTrackId);
        oeffneLink(map, LINK + "poiid=20000102&priolocal=1");
        qrCodeAusfuehren(map);
        assertNotNull(karte().Pois.get("20000102"));

        // ... sonst Meldung, nach dem OK zurück ohne Kartenfunktion
        oeffneLink(map, LINK + "trackid=100002");
        // Without priolocal the tour must come from the server, so QrCode shows the alert instead
        // of finishing by itself.
        QrCode qr = TestSupport.openStartedScreen(map, QrCode.class);
        TestSupport.answerAlert(qr.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), AlertDialog.BUTTON_POSITIVE);
        warte(qr::isFinishing);
        // After the OK, the screen finishes with no result intent at all, so the map gets no
        // function to run.
        assertNull(shadowOf(qr).getResultIntent());
    }

    // ---------------------------------------------------------------- Hilfen

    private MapCanvasActivity starteKarte(String server, String link) {
        // A null server restarts the app without one; a null link starts the map without a VIEW
        // intent.
        TestSupport.restartApp(server);
        return TestSupport.startMap(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    private static void oeffneLink(MapCanvasActivity map, String link) {
        // Calls onNewIntent directly, as Android does for a link while the map is already running.
        map.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    // Startet die von der Karte verlangte QrCode-Activity, wartet auf ihr Ende und gibt ihr Ergebnis
    // an die Karte zurück.
    private static QrCode qrCodeAusfuehren(MapCanvasActivity map) {
        // Fails unless the map's last request was a QrCode screen with request code 35; peek
        // leaves the request in place for openStartedScreen to take.
        assertEquals(35, shadowOf(map).peekNextStartedActivityForResult().requestCode);
        QrCode qr = TestSupport.openStartedScreen(map, QrCode.class);
        // QrCode finishes on its own once the link is processed, which may need server calls, so
        // this waits up to 30 seconds.
        warte(qr::isFinishing);
        TestSupport.returnResult(qr);
        return qr;
    }

    // Wie das System: Fläche erstellt und geändert, die Preview startet. Gibt die Kamera zurück.
    private static Camera previewStarten(SuchenMenuQrcode scan) {
        FrameLayout rahmen = scan.findViewById(R.id.cameraPreview);
        // Takes the frame's last child as the preview view; the cast fails if another view is
        // last.
        SuchenMenuQrcodeCameraPreview preview = (SuchenMenuQrcodeCameraPreview) rahmen.getChildAt(rahmen.getChildCount() - 1);
        preview.surfaceCreated(preview.getHolder());
        // A portrait surface of 480x640, after which the preview must be running, as asserted
        // below.
        preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 480, 640);
        // The camera is held only in the private field mCamera, so it is read by reflection.
        Camera kamera = ReflectionHelpers.getField(scan, "mCamera");
        assertTrue(shadowOf(kamera).isPreviewing());
        return kamera;
    }

    // Ein NV21-Vorschaubild 640x480 (Kamera-Standard), dessen Helligkeitsebene den QR-Code zeigt.
    private static byte[] bild(String text) throws Exception {
        // Encodes the text into a 400x400 matrix with one entry per pixel, true for dark modules.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds one luma byte per pixel followed by half as many chroma bytes: 640*480 =
        // 307200, plus 153600, makes 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 in the chroma part means no colour, so the image stays grey.
        Arrays.fill(nv21, (byte) 128);
        // The luma plane is set to 235, the brightest video-range luma value, as a white
        // background.
        Arrays.fill(nv21, 0, 640 * 480, (byte) 235);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (code.get(x, y)) nv21[(y + 40) * 640 + x + 120] = 16;
        return nv21;
    }

    private static void warte(BooleanSupplier cond) {
        // Waits at most 30000 ms for the condition, through TestSupport.waitFor.
        TestSupport.waitFor(cond, 30000);
    }

    private static MapCanvasManager karte() {
        // The map canvas manager kept in the app's global state, which the map screens work on.
        return globalRef().mapCanvas;
    }
}
