package com.Brimebex.KonfigMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko2;
import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;

import Helpers.Colors;
import Records.AdSenseRecord;
import Records.AllePartnerContentRecord;
import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

// Das Einstellungsmenü (Karte > Menü > Einstellungen) und seine Screens, geöffnet wie von Hand.
@RunWith(RobolectricTestRunner.class)
public class KonfigMenuTest {

    // das Konto des Ersatz-Servers (stubs/server/data)
    private static final String BENUTZER = "wanderer", PASSWORT = "geheim123", KUID = "4711";

    private MapCanvasActivity map;
    private final Map<Activity, Activity> eltern = new HashMap<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();

    // ---------- Wege durch die App ----------

    // Startet die App (Server-Pref gesetzt) und öffnet Karte > Menü > Einstellungen.
    private ListActivity einstellungen(String server) {
        TestSupport.restartApp(server);
        map = TestSupport.startMap().get();
        return (ListActivity) zeile(hauptmenu(), 6);
    }

    private ListActivity hauptmenu() {
        map.showMainMenu();
        return (ListActivity) naechste(map);
    }

    // Tippt die Zeile an (Klick-Listener sitzt auf der Zeile) und gibt den geöffneten Screen.
    private Activity zeile(ListActivity liste, int position) {
        tippe(liste, position);
        return naechste(liste);
    }

    private static void tippe(ListActivity liste, int position) {
        ListView lv = liste.getListView();
        lv.setSelection(position);
        laufen(50);
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        assertNotNull("Zeile " + position, row);
        row.performClick();
        laufen(50);
    }

    private Activity naechste(Activity von) {
        ShadowActivity.IntentForResult ifr = shadowOf(von).getNextStartedActivityForResult();
        assertNotNull("kein Screen geöffnet", ifr);
        Intent i = ifr.intent;
        try {
            Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            eltern.put(a, von);
            startIntents.put(a, i);
            laufen(300);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Gibt das Ergebnis des geschlossenen Screens seinen Eltern, solange diese sich mitschliessen.
    private void zurueck(Activity kind) {
        while (kind != map) {
            assertTrue(kind.getClass().getSimpleName() + " bleibt offen", kind.isFinishing());
            Activity p = eltern.get(kind);
            shadowOf(p).receiveResult(startIntents.get(kind), shadowOf(kind).getResultCode(), shadowOf(kind).getResultIntent());
            laufen(300);
            if (!p.isFinishing()) return;
            kind = p;
        }
    }

    private static void laufen(long ms) {
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void warteAuf(BooleanSupplier bedingung, long ms) {
        long ende = System.currentTimeMillis() + ms;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) throw new AssertionError("Zeit abgelaufen");
            laufen(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // Wartet auf die offene Meldung mit diesem Text und schliesst sie mit Ja/OK oder Nein.
    private static void meldung(String text, boolean ja) {
        AlertDialog[] d = new AlertDialog[1];
        warteAuf(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (x instanceof AlertDialog && x.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) x).getMessage()))) d[0] = (AlertDialog) x;
            return d[0] != null;
        }, 10000);
        d[0].getButton(ja ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        laufen(100);
    }

    private static SharedPreferences prefs() {
        return GPSTracks.getInstance().getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
    }

    private static GlobalRef g() {
        return GPSTracks.getInstance().globalRef;
    }

    private static void waehle(Activity a, int spinnerId, int position) {
        Spinner s = a.findViewById(spinnerId);
        s.setSelection(position);
        laufen(50);
    }

    private static void klick(Activity a, int id) {
        a.findViewById(id).performClick();
        laufen(100);
    }

    // ---------- Menü ----------

    @Test
    @Config(qualifiers = "land")
    public void menueZeilenOeffnenAuchNachDemScrollenIhrenEigenenScreen() {
        ListActivity menu = einstellungen(null);
        ListView lv = menu.getListView();
        for (int k = 0; k < 10; k++) { lv.scrollListBy(30); laufen(20); }
        assertTrue(lv.getFirstVisiblePosition() > 0);
        for (int k = 0; k < 10; k++) { lv.scrollListBy(-30); laufen(20); }
        lv.getChildAt(0).performClick();
        assertEquals(KonfigEinstellungen.class, naechste(menu).getClass());
    }

    // ---------- Karte: Optionen ----------

    @Test
    @Config(qualifiers = "xhdpi")
    public void kartenOptionenKehrenJedeCheckboxUndSetzenDieDatenfelder() {
        Activity s = zeile(einstellungen(null), 0);
        // Querformat nur auf dem Tablet
        assertEquals(View.GONE, s.findViewById(R.id.ZeileOrientationLandscape).getVisibility());
        String[] keys = { "KartenVomServerLaden", "KarteBewegungsrichtung", "ZoomInStufen", "PinchZoomWechseltMstNicht",
                "KarteSkalieren2", "MassstabAnzeigen", "MapZentrumAnzeigen", "MagnetischerKompass" };
        int[] boxen = { R.id.cb_DatenAbInternet, R.id.cb_KarteAusrichten, R.id.cb_ZoomInStufen, R.id.cb_PinchZoomWechseltMstNicht,
                R.id.cb_KarteSkalieren, R.id.cb_MassstabAnzeigen, R.id.cb_ZentrumAnzeigen, R.id.cb_KompassNutzen };
        boolean[] vorher = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            vorher[i] = ((CheckBox) s.findViewById(boxen[i])).isChecked();
            klick(s, boxen[i]);
        }
        assertTrue(vorher[0] && vorher[5] && vorher[6]);  // Vorgaben der App
        waehle(s, R.id.sp_AnzahlDatenfelder, 2);
        float scaleVorher = g().KartenScale;
        assertTrue(gezeichneteTexte(g().mapCanvas.mstView).matches("(?s).*\\d+ k?m.*"));
        klick(s, R.id.TopBarBackButton);
        zurueck(s);

        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], !vorher[i], prefs().getBoolean(keys[i], vorher[i]));
        assertFalse(prefs().getBoolean("OrientationLandscape", true));
        assertEquals(2, prefs().getInt("DatenFelderAnzahl", -1));
        // auf der Karte: Datenfelder sichtbar, Skalierung umgestellt, kein Massstab
        assertEquals(View.VISIBLE, g().mapCanvas.datenfelder.getVisibility());
        assertTrue(scaleVorher != g().KartenScale);
        assertEquals("", gezeichneteTexte(g().mapCanvas.mstView));

        // keine Datenfelder blendet die Zeile aus
        Activity s2 = zeile(einstellungen(null), 0);
        for (int i = 0; i < keys.length; i++) assertEquals(!vorher[i], ((CheckBox) s2.findViewById(boxen[i])).isChecked());
        assertEquals(2, ((Spinner) s2.findViewById(R.id.sp_AnzahlDatenfelder)).getSelectedItemPosition());
        waehle(s2, R.id.sp_AnzahlDatenfelder, 0);
        klick(s2, R.id.TopBarBackButton);
        zurueck(s2);
        assertEquals(0, prefs().getInt("DatenFelderAnzahl", -1));
        assertTrue(g().mapCanvas.datenfelder.getVisibility() != View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void querformatAufDemTabletMeldetDenNeustartUndSchliesstErstNachOk() {
        Activity s = zeile(einstellungen(null), 0);
        assertEquals(View.VISIBLE, s.findViewById(R.id.ZeileOrientationLandscape).getVisibility());
        klick(s, R.id.cb_OrientationLandscape);
        klick(s, R.id.TopBarBackButton);
        assertTrue(prefs().getBoolean("OrientationLandscape", false));
        assertFalse(s.isFinishing());
        meldung(s.getString(R.string.sz_Die_Anderung_wird_erst_nach_dem_nachsten_Programmstart_wirksam), true);
        assertTrue(s.isFinishing());
    }

    // ---------- Farben und Linien ----------

    @Test
    public void farbenUndLinienWerdenGespeichertUndAufDemTrackGezeichnet() {
        Activity s = zeile(einstellungen(null), 1);
        TextView titel = s.findViewById(R.id.TitelHauptroute);
        assertEquals(Colors.getColor(255, 5), titel.getCurrentTextColor());
        waehle(s, R.id.sp_LinienDicke, 8);
        waehle(s, R.id.sp_LinienTransparenz, 10);   // 50 %
        waehle(s, R.id.sp_ColorHauptroute, 2);
        waehle(s, R.id.sp_ColorVarianten, 7);
        waehle(s, R.id.sp_ColorAufzeichnung, 4);
        assertEquals(Colors.getColor(255, 2), titel.getCurrentTextColor());
        assertEquals(Colors.getColor(255, 7), ((TextView) s.findViewById(R.id.TitelVarianten)).getCurrentTextColor());
        assertEquals(Colors.getColor(255, 4), ((TextView) s.findViewById(R.id.TitelAufzeichnung)).getCurrentTextColor());
        klick(s, R.id.TopBarBackButton);
        zurueck(s);

        assertEquals(8, prefs().getInt("TrackLinienDicke", -1));
        assertEquals(127, prefs().getInt("TrackTransparenz", -1));
        assertEquals(2, prefs().getInt("TrackColorHauptroute", -1));
        assertEquals(7, prefs().getInt("TrackColorVariante", -1));
        assertEquals(4, prefs().getInt("TrackColorActiveLog", -1));
        // auf der Karte: Hauptroute, Variante und Aufzeichnung in ihren Farben, zu 50 %, 8 Pixel breit
        TourDetailRecord2 tour = new TourDetailRecord2();
        tour.TourTrack.add(new Ko2(8.540, 47.380, 1));
        tour.TourTrack.add(new Ko2(8.545, 47.385, 1));
        tour.TourTrack.add(new Ko2(8.545, 47.385, 101));
        tour.TourTrack.add(new Ko2(8.550, 47.380, 101));
        g().TourenDetails.put("T1", tour);
        MapCanvasManager m = g().mapCanvas;
        m.startSingleTrack("T1", true);
        m.ActiveLog.add(new Ko2(8.540, 47.375));
        m.ActiveLog.add(new Ko2(8.545, 47.378));
        m.ActiveLogSegmente = "0-";
        laufen(300);
        Canvas c = new Canvas(Bitmap.createBitmap(m.mapView.getWidth(), m.mapView.getHeight(), Bitmap.Config.ARGB_8888));
        m.mapView.draw(c);
        ShadowCanvas sc = Shadow.extract(c);
        Set<Integer> farben = new HashSet<>();
        for (int i = 0; i < sc.getPathPaintHistoryCount(); i++) {
            Paint p = sc.getDrawnPathPaint(i);
            if (p.getStyle() == Paint.Style.STROKE && p.getStrokeWidth() == 8 * g().KartenScale) farben.add(p.getColor());
        }
        assertTrue(farben.toString(), farben.containsAll(Arrays.asList(Colors.getColor(127, 2), Colors.getColor(127, 7), Colors.getColor(127, 4))));
    }

    // ---------- Login ----------

    @Test
    public void loginMitDemKontoDesServersFalschemPasswortUndKurzemNamenDannLogout() {
        String server = TestSupport.startServer();
        ListActivity menu = einstellungen(server);
        Activity s = zeile(menu, 2);

        // Name unter sechs Zeichen: Meldung, kein Aufruf, bleibt offen
        eingeben(s, "abc", PASSWORT);
        meldung(s.getString(R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n), true);
        assertFalse(s.isFinishing());

        // falsches Passwort: Meldung des Servers, bleibt offen
        eingeben(s, BENUTZER, "falsch123");
        meldung("Das Passwort ist nicht korrekt.", true);   // Antwort des Servers
        assertFalse(s.isFinishing());
        assertEquals("", prefs().getString("KuId", ""));

        // das Konto des Servers: KuId gespeichert, zurück zur Karte
        eingeben(s, BENUTZER, PASSWORT);
        warteAuf(s::isFinishing, 10000);
        assertEquals(KUID, prefs().getString("KuId", ""));
        assertEquals(BENUTZER, prefs().getString("Benutzername", ""));
        assertEquals("gotoKarte", shadowOf(s).getResultIntent().getStringExtra("CallFunction"));
        zurueck(s);
        assertTrue(menu.isFinishing());
        assertEquals("", g().LastServerLogin);   // neu anmelden

        // Logout: beide Felder leer
        Activity s2 = zeile(einstellungen(server), 2);
        assertEquals(BENUTZER, ((TextView) s2.findViewById(R.id.Benutzername)).getText().toString());
        eingeben(s2, "", "");
        assertTrue(s2.isFinishing());
        assertEquals("", prefs().getString("KuId", "x"));
        assertEquals("", prefs().getString("Benutzername", "x"));
        assertEquals("", g().KuId);
    }

    @Test
    public void loginOhneVerbindungMeldetDiesUndBehaeltDasKonto() {
        Activity s = zeile(einstellungen(null), 2);
        eingeben(s, BENUTZER, PASSWORT);
        meldung(s.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), true);
        assertFalse(s.isFinishing());
        assertEquals("", prefs().getString("KuId", ""));
    }

    private static void eingeben(Activity s, String name, String passwort) {
        ((TextView) s.findViewById(R.id.Benutzername)).setText(name);
        ((TextView) s.findViewById(R.id.Passwort)).setText(passwort);
        klick(s, R.id.BenutzernameSpeichern);
    }

    // ---------- Allgemein ----------

    @Test
    public void allgemeineEinstellungenWerdenGespeichertUndDieKoordinatenInDatenfeldUndEditPoiGezeigt() {
        appPrefs().putInt("Datenfeld1", 9).commit();   // Feld 1 zeigt "Karte Ost"
        Activity s = zeile(einstellungen(null), 3);
        waehle(s, R.id.sp_InhaltsSprache, 2);
        waehle(s, R.id.sp_KoordinatenSystem, 3);
        waehle(s, R.id.sp_GroesseKartenCache, 2);
        waehle(s, R.id.sp_AnzahlDownloadVersuche, 2);
        ((TextView) s.findViewById(R.id.sp_EditorialToursOrdnername)).setText(" Redaktion ");
        AlleTourenRecord redaktionell = new AlleTourenRecord(), privat = new AlleTourenRecord();
        privat.privateTrack = true;
        privat.Ordner = "Meine";
        g().AllePhoneTouren.add(redaktionell);
        g().AllePhoneTouren.add(privat);
        klick(s, R.id.TopBarBackButton);
        // Cache geändert: Meldung, erst OK schliesst
        assertFalse(s.isFinishing());
        meldung(s.getString(R.string.sz_Die_Grosse_des_Karten_Cache_wird_erst_nach_dem_nachsten), true);
        zurueck(s);

        assertEquals("f", prefs().getString("Sprache", ""));
        assertEquals(3, prefs().getInt("KoordinatenSystem", -1));
        assertEquals(400, prefs().getInt("KachelnAvailable", -1));
        assertEquals(3, prefs().getInt("AnzahlDownloadVersuche", -1));
        assertEquals("Redaktion", prefs().getString("EditorialToursOrdnername", ""));
        assertEquals("Redaktion", redaktionell.Ordner);
        assertEquals("Meine", privat.Ordner);
        // Schweizer Koordinaten (6 Ziffern) im Datenfeld der Karte und in EditPoi
        warteAuf(() -> gezeichneteTexte(g().mapCanvas.datenfelder).matches("(?s).*\\b\\d{6}\\b.*"), 5000);
        Activity edit = zeile(hauptmenu(), 4);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.SwissLayout).getVisibility());
        assertTrue(((TextView) edit.findViewById(R.id.SwissX)).getText().toString().trim().matches("\\d{6}"));
    }

    @Test
    public void kartenordnerBleibtOhneAenderungUndWechseltNurAufEinenVorhandenenOrt() {
        File eigen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eigen");
        String eigenMaps = eigen + "/GPS-Tracks/Maps";
        appPrefs().putString("SdMapsDir", eigenMaps).commit();   // früher von Hand gewählt
        Activity s = zeile(einstellungen(null), 3);
        klick(s, R.id.TopBarBackButton);
        assertTrue(s.isFinishing());
        assertEquals(eigenMaps, prefs().getString("SdMapsDir", ""));
        assertEquals(eigenMaps, g().SdMapsDir.toString());

        Activity s2 = zeile(einstellungen(null), 3);
        TextView manuell = s2.findViewById(R.id.sp_SpeicherortKartenManuell);
        assertEquals(eigen.toString(), manuell.getText().toString());
        manuell.setText("/gibt/es/nicht");                        // rot, wird nicht übernommen
        assertEquals(Color.RED, ((ColorDrawable) manuell.getBackground()).getColor());
        File neu = new File(RuntimeEnvironment.getApplication().getFilesDir(), "neu");
        neu.mkdirs();
        manuell.setText(neu.toString());
        assertEquals(Color.WHITE, ((ColorDrawable) manuell.getBackground()).getColor());
        klick(s2, R.id.TopBarBackButton);
        meldung(s2.getString(R.string.sz_Ab_sofort_wird_Ihr_neu_gewahlter_Karten_Speicher_und_Zugriffsort_verwendet_), true);
        assertTrue(s2.isFinishing());
        assertEquals(neu + "/GPS-Tracks/Maps", prefs().getString("SdMapsDir", ""));
        assertTrue(new File(neu, "GPS-Tracks/Maps/.nomedia").exists());
    }

    // ---------- Über ----------

    @Test
    public void uberZeigtVersionGeraetKontoUndKartenUndDenResetNurFuerDieGenanntenKonten() {
        appPrefs().putString("KuId", "7").putString("AktuellsterRelease", "2.40")
                .putString("FreigeschalteneKarten", "Maps/KA025/;Maph/123/").commit();
        Activity s = zeile(einstellungen(null), 4);
        String info = ((TextView) s.findViewById(R.id.InfoUber)).getText().toString();
        for (String teil : new String[] { g().Version, "2.40", g().Imei, "Kunden-Id: 7", "Swiss Map 1:25'000", "Partner-Map 123" })
            assertTrue(teil + " in " + info, info.contains(teil));
        assertEquals(View.GONE, s.findViewById(R.id.AllReset).getVisibility());
        klick(s, R.id.TopBarBackButton);
        zurueck(s);

        appPrefs().putString("KuId", "3").commit();
        Activity s2 = zeile(einstellungen(null), 4);
        assertEquals(View.VISIBLE, s2.findViewById(R.id.AllReset).getVisibility());
        String login = prefs().getString("LastServerLogin", "");
        klick(s2, R.id.AllReset);
        String frage = "Admin - " + s2.getString(R.string.sz_Zuruecksetzen_der_Konfiguration_beim_);
        meldung(frage, false);                                    // Nein: nichts geschieht
        assertFalse(s2.isFinishing());
        assertEquals(login, prefs().getString("LastServerLogin", ""));
        klick(s2, R.id.AllReset);
        meldung(frage, true);
        assertTrue(s2.isFinishing());
        assertEquals("2001-04-15", prefs().getString("LastServerLogin", ""));
        assertEquals("gotoKarte", shadowOf(s2).getResultIntent().getStringExtra("CallFunction"));
    }

    // ---------- Werbepartner ----------

    @Test
    public void werbepartnerZeigtDieKampagnenDesLetztenLoginsUndOeffnetJeweilsIhreSeite() {
        ListActivity menu = einstellungen(TestSupport.startServer());
        // die Kampagnen K1 und K2 des Ersatz-Servers, Logos geladen
        warteAuf(() -> g().adSense.Kampagnen.size() == 2
                && g().adSense.Kampagnen.values().stream().allMatch(k -> k.kampagneAktiv == 1 && k.imageGeladen == 1), 20000);
        ListActivity w = (ListActivity) zeile(menu, 5);
        laufen(300);
        int n = g().adSense.Kampagnen.size();
        assertEquals(n + 1, w.getListAdapter().getCount());
        for (int i = 0; i < n; i++) {
            AllePartnerContentRecord p = (AllePartnerContentRecord) w.getListAdapter().getItem(i);
            AdSenseRecord k = g().adSense.Kampagnen.get(p.Id);
            assertEquals(k.Text, p.Titel);
            Activity seite = zeile(w, i);
            assertEquals(k.link, seite.getIntent().getStringExtra("Url"));
            assertEquals(k.Text, seite.getIntent().getStringExtra("Titel"));
            assertEquals(w.getString(R.string.sz_Werbepartner_), seite.getIntent().getStringExtra("BackButtonTitle"));
        }
        tippe(w, n);
        meldung(w.getString(R.string.sz_Vielen_Dank_fuer_Ihr_Interesse_an_unseren_Produkte), true);
    }

    private static SharedPreferences.Editor appPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).edit();
    }

    // Die Texte, die die View beim Zeichnen ausgibt.
    private static String gezeichneteTexte(View v) {
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas sc = Shadow.extract(c);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) sb.append(sc.getDrawnTextEvent(i).text).append('\n');
        return sb.toString();
    }
}
