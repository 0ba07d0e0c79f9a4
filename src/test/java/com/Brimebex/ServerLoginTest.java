package com.Brimebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.Brimebex.TestSupport.globalRef;
import static com.Brimebex.TestSupport.prefs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import Helpers.Constants;
import Records.AdSenseRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

// Der tägliche Server-Login (GetGeneralInfos) gegen den Ersatz-Server, und die Regeln des Parsers.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLoginTest {

    // Farben der Platzhalterkacheln des Ersatz-Servers (StubDaten.farbe)
    private static final int KACHEL_FARBE = 0xFFF5F0E6;
    private static final int OSM_KACHEL_FARBE = 0xFFDCF0D2;
    private StubServer server;

    @After
    public void stopServer() {
        TestSupport.stopMaps();
        if (server != null) server.stop();
    }

    private static String heute() {
        return Constants.zeitJetzt("yyyy-MM-dd");
    }

    // Die Karte zeichnen (wie beim Anzeigen, fehlende Kacheln werden dabei geholt): zeigt sie die Farbe?
    private static boolean zeigtKachel(View karte, int farbe) {
        Bitmap bild = TestSupport.drawView(karte);
        for (int x = 0; x < bild.getWidth(); x += 4)
            for (int y = 0; y < bild.getHeight(); y += 4)
                if (bild.getPixel(x, y) == farbe) return true;
        return false;
    }

    private int anfragen(String cmd) {
        int n = 0;
        synchronized (server.anfragen) {
            for (String a : server.anfragen) if (a.contains("cmd=" + cmd)) n++;
        }
        return n;
    }

    @Test
    public void ersterStartDesTagesLoggtEinUndSpeichertDieServerwerte() {
        server = StubServer.start();
        String url = server.baseUrl();
        TestSupport.restartApp(url);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        MapCanvasActivity activity = TestSupport.startMap().get();

        TestSupport.waitFor(() -> heute().equals(prefs().getString("LastServerLogin", ""))
                && new File(files, "werbelogo_partner7.png").exists()
                && new File(files, "AdSenseKampagneLogo_K1.png").exists()
                && new File(files, "AdSenseKampagneLogo_K2.png").exists()
                && TestSupport.openAlert(TestSupport.WELCOME) != null, 30000);

        assertEquals(1, anfragen("GetGeneralInfos"));
        assertEquals("3.21", prefs().getString("AktuellsterRelease", ""));
        assertEquals("STUB", prefs().getString("Partner", ""));
        assertEquals("partner7", prefs().getString("WerbeLogoNamen", ""));
        assertEquals(url + "osm/", prefs().getString("OpenstreetmapTileServer", ""));
        assertEquals("?stub=1", prefs().getString("OpenstreetmapTileKey", ""));
        assertEquals(url + "topo/", prefs().getString("OpentopomapTileServer", ""));

        TestSupport.waitFor(() -> globalRef().adSense.Kampagnen.get("K2") != null
                && globalRef().adSense.Kampagnen.get("K2").imageGeladen == 1, 5000);
        AdSenseRecord k1 = globalRef().adSense.Kampagnen.get("K1");
        assertEquals(1, k1.kampagneAktiv);
        assertEquals("Bergsport Muster", k1.Text);
        assertEquals("Alles für Ihre Tour", k1.valueText);

        // die Openstreetmap-Karte lädt ihre Kacheln nun vom gemeldeten Tileserver
        Intent karteWechseln = new Intent();
        karteWechseln.putExtra("CallFunction", "gotoKarteAndSetNewMapType");
        karteWechseln.putExtra("MapType", "AL");
        activity.onActivityResult(1, Activity.RESULT_OK, karteWechseln);
        View karte = activity.findViewById(R.id.MapCanvas);
        TestSupport.waitFor(() -> zeigtKachel(karte, OSM_KACHEL_FARBE), 10000);
    }

    @Test
    public void zweiterStartAmSelbenTagLoggtNichtNochmalsEin() {
        server = StubServer.start();
        prefs().edit().putString("LastServerLogin", heute()).commit();
        TestSupport.restartApp(server.baseUrl());
        TestSupport.startMap();
        // der Timer der Karte läuft im Sekundentakt: drei Takte abwarten
        long ende = System.currentTimeMillis() + 3500;
        TestSupport.waitFor(() -> System.currentTimeMillis() >= ende, 10000);
        assertTrue(globalRef().mapCanvas.ServerLoginErfolgt);
        assertEquals(0, anfragen("GetGeneralInfos"));
    }

    @Test
    public void ohneServerScheitertDerLoginOhneSchadenUndDieKachelnVomTelefonBleiben() {
        // gestern: Login und Kacheln vom Server, die Kacheln bleiben auf dem Telefon
        server = StubServer.start();
        TestSupport.restartApp(server.baseUrl());
        View karte = TestSupport.startMap().get().findViewById(R.id.MapCanvas);
        TestSupport.waitFor(() -> zeigtKachel(karte, KACHEL_FARBE)
                && heute().equals(prefs().getString("LastServerLogin", "")), 30000);
        server.stop();
        server = null;
        prefs().edit().remove("LastServerLogin").commit();

        // heute: der Server ist weg
        TestSupport.restartApp(null);
        MapCanvasActivity activity = TestSupport.startMap().get();
        TestSupport.waitFor(() -> heute().equals(globalRef().LastServerLogin), 10000);
        View karteHeute = activity.findViewById(R.id.MapCanvas);
        TestSupport.waitFor(() -> zeigtKachel(karteHeute, KACHEL_FARBE), 10000);
        assertFalse(prefs().contains("LastServerLogin"));
        assertEquals("3.21", prefs().getString("AktuellsterRelease", ""));
        assertEquals("STUB", prefs().getString("Partner", ""));
        assertFalse(activity.isFinishing());
    }

    // --- Regeln des Parsers von GetGeneralInfos (MapCanvasActivity.internetFinish) ---

    private static void antwort(MapCanvasActivity activity, String... records) {
        String body = String.join("\u000b", records);
        activity.internetFinish("GetGeneralInfos", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void ohneRelUndOverlayLastUpdateWirdNichtsGespeichert() {
        TestSupport.restartApp(null);
        MapCanvasActivity activity = TestSupport.startMap().get();
        antwort(activity, "PAR\tANDERER", "SPRUCH\tNur ein Spruch", "");
        assertFalse(prefs().contains("LastServerLogin"));
        assertFalse(prefs().contains("Partner"));
        // ein kurzer OPENSTREETMAPTILESERVER-Record (ohne Key) ändert nichts
        String osmVorher = globalRef().OpenstreetmapTileServer;
        antwort(activity, "REL\t4.0", "OPENSTREETMAPTILESERVER\thttp://127.0.0.1:1/osm/", "");
        assertEquals(osmVorher, globalRef().OpenstreetmapTileServer);
        assertEquals("4.0", prefs().getString("AktuellsterRelease", ""));
        assertFalse(prefs().contains("OpenstreetmapTileServer"));
    }

    @Test
    public void adSenseRecordSetztFehlendeKampagnenInaktivUndLaedtVorhandeneLogosNicht() throws Exception {
        TestSupport.restartApp(null);
        MapCanvasActivity activity = TestSupport.startMap().get();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "AdSenseKampagneLogo_ALT.png").createNewFile());
        globalRef().adSense.updateKampagne("WEG", 1, 1, 7, 30, "Weg", "u", "t");

        antwort(activity, "REL\t3.21",
                "AdSense\tALT;Alter Partner;u;Text\tkaputt\tZU;kurz\tNEU;Neuer Partner;u2;Text2", "");

        assertEquals(0, globalRef().adSense.Kampagnen.get("WEG").kampagneAktiv);
        assertEquals(0, globalRef().adSense.Kampagnen.get("WEG").views);
        assertEquals(1, globalRef().adSense.Kampagnen.get("ALT").kampagneAktiv);
        assertEquals(1, globalRef().adSense.Kampagnen.get("ALT").imageGeladen);
        assertEquals(0, globalRef().adSense.Kampagnen.get("NEU").imageGeladen);
        assertFalse(globalRef().adSense.Kampagnen.containsKey("ZU"));
        // die Kampagnen bleiben für den nächsten Start ohne Login erhalten
        assertEquals("Neuer Partner", new Helpers.AdSense().Kampagnen.get("NEU").Text);
    }
}
