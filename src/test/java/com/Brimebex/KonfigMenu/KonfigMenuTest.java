/*
 * Drives the settings menu end to end under Robolectric. Each test restarts the app, opens the
 * map, goes through the main menu to the settings list and then into one settings screen by row
 * index. There it changes widgets as a user would, leaves the screen, and checks both the stored
 * preferences and the effect on the map or on other screens. Shared helpers open the menu
 * (einstellungen), pick spinner entries (waehle), fill the login form (eingeben) and collect the
 * text a view draws (gezeichneteTexte). Every test stops the maps afterwards so no map keeps
 * running into the next test.
 */
package com.Brimebex.KonfigMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.Brimebex.TestSupport.globalRef;
import static com.Brimebex.TestSupport.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.Ko2;
import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;

import Helpers.Colors;
import Records.AdSenseRecord;
import Records.AllePartnerContentRecord;
import Records.AlleTourenRecord;
import Records.TourDetailRecord2;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

// Das Einstellungsmenü (Karte > Menü > Einstellungen) und seine Screens, geöffnet wie von Hand.
@RunWith(RobolectricTestRunner.class)
public class KonfigMenuTest {

    // das Konto des Ersatz-Servers (stubs/server/data)
    private static final String BENUTZER = "wanderer", PASSWORT = "geheim123", KUID = "4711";

    /**
     * Set by every call of einstellungen; the general-settings test reads it later to reopen the
     * map's own main menu and get to the POI editor.
     */
    private MapCanvasActivity map;

    @After
    public void stopMaps() {
        // Runs after every test, so maps started by einstellungen or startMap do not carry over
        // into the next test.
        TestSupport.stopMaps();
    }

    // ---------- Wege durch die App ----------

    // Startet die App (Server-Pref gesetzt) und öffnet Karte > Menü > Einstellungen.
    private ListActivity einstellungen(String server) {
        // The tests that pass null, such as the offline login test, expect the screens' server
        // requests to fail.
        TestSupport.restartApp(server);
        map = TestSupport.startMap().get();
        // Row 6 of the map's main menu is the settings list. The row numbers used on that list
        // below pick the sub-screens: 0 map options, 1 colours and lines, 2 login, 3 general, 4
        // about, 5 ad partners.
        return (ListActivity) TestSupport.openRow(TestSupport.openMainMenu(map), 6);
    }

    private static void waehle(Activity a, int spinnerId, int position) {
        // Works only for a spinner that the given activity's layout contains; a wrong id gives a
        // NullPointerException here.
        Spinner s = a.findViewById(spinnerId);
        s.setSelection(position);
        // The selection listener is not called inside setSelection. Running the looper for 50 ms
        // lets the screen see the new position before the test reads it or leaves the screen.
        TestSupport.runLooperFor(50);
    }

    // ---------- Menü ----------

    @Test
    @Config(qualifiers = "land")
    public void menueZeilenOeffnenAuchNachDemScrollenIhrenEigenenScreen() {
        ListActivity menu = einstellungen(null);
        ListView lv = menu.getListView();
        // Scrolls in 30-pixel steps with a looper pass after each, so the list recycles its row
        // views; after ten steps the first visible row must be past row 0.
        for (int k = 0; k < 10; k++) { lv.scrollListBy(30); TestSupport.runLooperFor(20); }
        assertTrue(lv.getFirstVisiblePosition() > 0);
        for (int k = 0; k < 10; k++) { lv.scrollListBy(-30); TestSupport.runLooperFor(20); }
        // After scrolling back, the first child shows row 0 again, so a click on this recycled
        // view must open the map options screen and not the screen of a row the view showed
        // earlier.
        lv.getChildAt(0).performClick();
        assertEquals(KonfigEinstellungen.class, TestSupport.openStartedScreen(menu).getClass());
    }

    // ---------- Karte: Optionen ----------

    @Test
    @Config(qualifiers = "xhdpi")
    public void kartenOptionenKehrenJedeCheckboxUndSetzenDieDatenfelder() {
        // xhdpi without sw600dp counts as a phone, so the landscape row stays hidden.
        Activity s = TestSupport.openRow(einstellungen(null), 0);
        // Querformat nur auf dem Tablet
        assertEquals(View.GONE, s.findViewById(R.id.ZeileOrientationLandscape).getVisibility());
        // keys[i] is the pref written by checkbox boxen[i]; the two arrays must stay in the same
        // order and length.
        String[] keys = { "KartenVomServerLaden", "KarteBewegungsrichtung", "ZoomInStufen", "PinchZoomWechseltMstNicht",
                "KarteSkalieren2", "MassstabAnzeigen", "MapZentrumAnzeigen", "MagnetischerKompass" };
        int[] boxen = { R.id.cb_DatenAbInternet, R.id.cb_KarteAusrichten, R.id.cb_ZoomInStufen, R.id.cb_PinchZoomWechseltMstNicht,
                R.id.cb_KarteSkalieren, R.id.cb_MassstabAnzeigen, R.id.cb_ZentrumAnzeigen, R.id.cb_KompassNutzen };
        boolean[] vorher = new boolean[keys.length];
        // Records each box's state and then clicks it, so every box ends flipped and each pref is
        // expected to hold the opposite of its start value.
        for (int i = 0; i < keys.length; i++) {
            vorher[i] = ((CheckBox) s.findViewById(boxen[i])).isChecked();
            TestSupport.click(s, boxen[i]);
        }
        // Boxes 0, 5 and 6 (server maps, scale bar, centre mark) are expected to start checked.
        assertTrue(vorher[0] && vorher[5] && vorher[6]);  // Vorgaben der App
        waehle(s, R.id.sp_AnzahlDatenfelder, 2);
        // Taken while the screen is still open, because the KartenSkalieren2 change is expected to
        // alter the scale only once the screen is left.
        float scaleVorher = globalRef().KartenScale;
        // The scale bar is still on here and draws a distance: any number followed by "m" or "km",
        // such as "500 m" or "2 km", anywhere in the drawn text.
        assertTrue(gezeichneteTexte(globalRef().mapCanvas.mstView).matches("(?s).*\\d+ k?m.*"));
        TestSupport.goBack(s);

        // The default vorher[i] makes a missing key fail as well, since only the flipped value
        // passes.
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], !vorher[i], prefs().getBoolean(keys[i], vorher[i]));
        // The default true means the pref must actually be written as false, even though the phone
        // hides its row.
        assertFalse(prefs().getBoolean("OrientationLandscape", true));
        assertEquals(2, prefs().getInt("DatenFelderAnzahl", -1));
        // auf der Karte: Datenfelder sichtbar, Skalierung umgestellt, kein Massstab
        assertEquals(View.VISIBLE, globalRef().mapCanvas.datenfelder.getVisibility());
        assertTrue(scaleVorher != globalRef().KartenScale);
        // The scale bar box was unchecked (it started checked), so the bar draws no text at all.
        assertEquals("", gezeichneteTexte(globalRef().mapCanvas.mstView));

        // keine Datenfelder blendet die Zeile aus
        Activity s2 = TestSupport.openRow(einstellungen(null), 0);
        // Reopening the screen must show the stored states and spinner position, not the app
        // defaults.
        for (int i = 0; i < keys.length; i++) assertEquals(!vorher[i], ((CheckBox) s2.findViewById(boxen[i])).isChecked());
        assertEquals(2, ((Spinner) s2.findViewById(R.id.sp_AnzahlDatenfelder)).getSelectedItemPosition());
        // Position 0 means no data fields; on return the pref becomes 0 and the map's data field
        // row is hidden.
        waehle(s2, R.id.sp_AnzahlDatenfelder, 0);
        TestSupport.goBack(s2);
        assertEquals(0, prefs().getInt("DatenFelderAnzahl", -1));
        assertTrue(globalRef().mapCanvas.datenfelder.getVisibility() != View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void querformatAufDemTabletMeldetDenNeustartUndSchliesstErstNachOk() {
        Activity s = TestSupport.openRow(einstellungen(null), 0);
        // sw600dp makes the device a tablet, where the landscape row is offered.
        assertEquals(View.VISIBLE, s.findViewById(R.id.ZeileOrientationLandscape).getVisibility());
        TestSupport.click(s, R.id.cb_OrientationLandscape);
        // With landscape changed, back through the top bar saves the pref but does not finish. It
        // shows a restart notice, and only its OK button finishes the screen.
        TestSupport.click(s, R.id.TopBarBackButton);
        assertTrue(prefs().getBoolean("OrientationLandscape", false));
        assertFalse(s.isFinishing());
        TestSupport.answerAlert(s.getString(R.string.sz_Die_Anderung_wird_erst_nach_dem_nachsten_Programmstart_wirksam), AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
    }

    // ---------- Farben und Linien ----------

    @Test
    public void farbenUndLinienWerdenGespeichertUndAufDemTrackGezeichnet() {
        // Row 1 opens colours and lines.
        Activity s = TestSupport.openRow(einstellungen(null), 1);
        TextView titel = s.findViewById(R.id.TitelHauptroute);
        // Colors.getColor(alpha, index) gives the expected colour: the title starts in the main
        // route's index 5 at full alpha.
        assertEquals(Colors.getColor(255, 5), titel.getCurrentTextColor());
        waehle(s, R.id.sp_LinienDicke, 8);
        // Position 10 is stored as alpha 127, about half of 255.
        waehle(s, R.id.sp_LinienTransparenz, 10);   // 50 %
        waehle(s, R.id.sp_ColorHauptroute, 2);
        waehle(s, R.id.sp_ColorVarianten, 7);
        waehle(s, R.id.sp_ColorAufzeichnung, 4);
        // Each title takes its spinner's colour at once, while the screen is still open.
        assertEquals(Colors.getColor(255, 2), titel.getCurrentTextColor());
        assertEquals(Colors.getColor(255, 7), ((TextView) s.findViewById(R.id.TitelVarianten)).getCurrentTextColor());
        assertEquals(Colors.getColor(255, 4), ((TextView) s.findViewById(R.id.TitelAufzeichnung)).getCurrentTextColor());
        TestSupport.goBack(s);

        assertEquals(8, prefs().getInt("TrackLinienDicke", -1));
        // The transparency pref holds the alpha value, not the spinner position.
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
        globalRef().TourenDetails.put("T1", tour);
        MapCanvasManager m = globalRef().mapCanvas;
        m.startSingleTrack("T1", true);
        m.ActiveLog.add(new Ko2(8.540, 47.375));
        m.ActiveLog.add(new Ko2(8.545, 47.378));
        // The same "0-" form the map test uses for an open recording segment starting at point 0.
        m.ActiveLogSegmente = "0-";
        // Gives the map 300 ms to lay out and prepare the new track before it is drawn.
        TestSupport.runLooperFor(300);
        // Draws the map view into an offscreen bitmap so that ShadowCanvas records every path
        // together with its paint.
        Canvas c = new Canvas(Bitmap.createBitmap(m.mapView.getWidth(), m.mapView.getHeight(), Bitmap.Config.ARGB_8888));
        m.mapView.draw(c);
        ShadowCanvas sc = Shadow.extract(c);
        Set<Integer> farben = new HashSet<>();
        for (int i = 0; i < sc.getPathPaintHistoryCount(); i++) {
            Paint p = sc.getDrawnPathPaint(i);
            // Only stroked paths whose width is 8 times KartenScale count, so the width setting is
            // checked too; for example, with a scale of 1.5 the lines must be 12 px wide.
            if (p.getStyle() == Paint.Style.STROKE && p.getStrokeWidth() == 8 * globalRef().KartenScale) farben.add(p.getColor());
        }
        // All three chosen colours must appear at alpha 127; the set of found colours is the
        // failure message.
        assertTrue(farben.toString(), farben.containsAll(Arrays.asList(Colors.getColor(127, 2), Colors.getColor(127, 7), Colors.getColor(127, 4))));
    }

    // ---------- Login ----------

    @Test
    public void loginMitDemKontoDesServersFalschemPasswortUndKurzemNamenDannLogout() {
        // The returned URL is passed on as the server pref, so the login screen talks to this
        // local server.
        String server = TestSupport.startServer();
        ListActivity menu = einstellungen(server);
        Activity s = TestSupport.openRow(menu, 2);

        // Name unter sechs Zeichen: Meldung, kein Aufruf, bleibt offen
        eingeben(s, "abc", PASSWORT);
        // The short name is rejected on the device, and the alert's OK leaves the form open for
        // another try.
        TestSupport.answerAlert(s.getString(R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n), AlertDialog.BUTTON_POSITIVE);
        assertFalse(s.isFinishing());

        // falsches Passwort: Meldung des Servers, bleibt offen
        eingeben(s, BENUTZER, "falsch123");
        // This text comes from the server's answer, not from the app's resources.
        TestSupport.answerAlert("Das Passwort ist nicht korrekt.", AlertDialog.BUTTON_POSITIVE);   // Antwort des Servers
        assertFalse(s.isFinishing());
        // A failed login stores no customer id.
        assertEquals("", prefs().getString("KuId", ""));

        // das Konto des Servers: KuId gespeichert, zurück zur Karte
        eingeben(s, BENUTZER, PASSWORT);
        // A successful login finishes the screen only after the server answers, so the test waits
        // up to 10 s.
        TestSupport.waitFor(s::isFinishing, 10000);
        assertEquals(KUID, prefs().getString("KuId", ""));
        assertEquals(BENUTZER, prefs().getString("Benutzername", ""));
        // The result asks the caller to switch to the map.
        assertEquals("gotoKarte", shadowOf(s).getResultIntent().getStringExtra("CallFunction"));
        // Handing the result to the menu makes the menu finish too, so the user lands on the map.
        TestSupport.returnResult(s);
        assertTrue(menu.isFinishing());
        assertEquals("", globalRef().LastServerLogin);   // neu anmelden

        // Logout: beide Felder leer
        Activity s2 = TestSupport.openRow(einstellungen(server), 2);
        assertEquals(BENUTZER, ((TextView) s2.findViewById(R.id.Benutzername)).getText().toString());
        // Empty name and password log out; the screen finishes at once, without an alert.
        eingeben(s2, "", "");
        assertTrue(s2.isFinishing());
        // The default "x" makes a missing key fail, so both prefs must be written as empty
        // strings.
        assertEquals("", prefs().getString("KuId", "x"));
        assertEquals("", prefs().getString("Benutzername", "x"));
        assertEquals("", globalRef().KuId);
    }

    @Test
    public void loginOhneVerbindungMeldetDiesUndBehaeltDasKonto() {
        // No server pref, so the login request cannot reach anything.
        Activity s = TestSupport.openRow(einstellungen(null), 2);
        eingeben(s, BENUTZER, PASSWORT);
        TestSupport.answerAlert(s.getString(R.string.sz_Daten_koennen_nicht_geladen_werden_), AlertDialog.BUTTON_POSITIVE);
        assertFalse(s.isFinishing());
        // The failed request leaves the stored customer id empty.
        assertEquals("", prefs().getString("KuId", ""));
    }

    /**
     * Fills both login fields and presses save; the caller then answers the alert that follows or
     * waits for the screen to finish.
     */
    private static void eingeben(Activity s, String name, String passwort) {
        ((TextView) s.findViewById(R.id.Benutzername)).setText(name);
        ((TextView) s.findViewById(R.id.Passwort)).setText(passwort);
        TestSupport.click(s, R.id.BenutzernameSpeichern);
    }

    // ---------- Allgemein ----------

    @Test
    public void allgemeineEinstellungenWerdenGespeichertUndDieKoordinatenInDatenfeldUndEditPoiGezeigt() {
        // Set before the screen opens so that the map's first data field shows a coordinate that
        // can be checked later.
        prefs().edit().putInt("Datenfeld1", 9).commit();   // Feld 1 zeigt "Karte Ost"
        Activity s = TestSupport.openRow(einstellungen(null), 3);
        // Language position 2 is stored as "f".
        waehle(s, R.id.sp_InhaltsSprache, 2);
        // Coordinate system 3 is the one the map and the POI editor show as six-digit Swiss
        // numbers.
        waehle(s, R.id.sp_KoordinatenSystem, 3);
        // Cache position 2 is stored as 400 in KachelnAvailable; a cache change also brings up the
        // restart notice on leaving.
        waehle(s, R.id.sp_GroesseKartenCache, 2);
        // Download attempts position 2 is stored as 3.
        waehle(s, R.id.sp_AnzahlDownloadVersuche, 2);
        ((TextView) s.findViewById(R.id.sp_EditorialToursOrdnername)).setText(" Redaktion ");
        // One editorial and one private phone tour: on leaving, the trimmed folder name is written
        // into the editorial tour only, and the private one keeps its own folder.
        AlleTourenRecord redaktionell = new AlleTourenRecord(), privat = new AlleTourenRecord();
        privat.privateTrack = true;
        privat.Ordner = "Meine";
        globalRef().AllePhoneTouren.add(redaktionell);
        globalRef().AllePhoneTouren.add(privat);
        // Leaving with a changed cache size shows a notice first instead of finishing.
        TestSupport.click(s, R.id.TopBarBackButton);
        // Cache geändert: Meldung, erst OK schliesst
        assertFalse(s.isFinishing());
        TestSupport.answerAlert(s.getString(R.string.sz_Die_Grosse_des_Karten_Cache_wird_erst_nach_dem_nachsten), AlertDialog.BUTTON_POSITIVE);
        // Passes the screen's result back to the menu.
        TestSupport.returnResult(s);

        assertEquals("f", prefs().getString("Sprache", ""));
        assertEquals(3, prefs().getInt("KoordinatenSystem", -1));
        assertEquals(400, prefs().getInt("KachelnAvailable", -1));
        assertEquals(3, prefs().getInt("AnzahlDownloadVersuche", -1));
        assertEquals("Redaktion", prefs().getString("EditorialToursOrdnername", ""));
        assertEquals("Redaktion", redaktionell.Ordner);
        assertEquals("Meine", privat.Ordner);
        // Schweizer Koordinaten (6 Ziffern) im Datenfeld der Karte und in EditPoi
        TestSupport.waitFor(() -> gezeichneteTexte(globalRef().mapCanvas.datenfelder).matches("(?s).*\\b\\d{6}\\b.*"), 5000);
        // Row 4 of the map's main menu opens the POI editor, which must also use the Swiss layout
        // with a six-digit X.
        Activity edit = TestSupport.openRow(TestSupport.openMainMenu(map), 4);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.SwissLayout).getVisibility());
        assertTrue(((TextView) edit.findViewById(R.id.SwissX)).getText().toString().trim().matches("\\d{6}"));
    }

    @Test
    public void kartenordnerBleibtOhneAenderungUndWechseltNurAufEinenVorhandenenOrt() {
        // The pref stores the chosen base folder with "/GPS-Tracks/Maps" appended, while the
        // manual field shows only the base.
        File eigen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eigen");
        String eigenMaps = eigen + "/GPS-Tracks/Maps";
        prefs().edit().putString("SdMapsDir", eigenMaps).commit();   // früher von Hand gewählt
        Activity s = TestSupport.openRow(einstellungen(null), 3);
        // Nothing changed: back finishes at once without asking, and both the pref and the global
        // folder stay as they were.
        TestSupport.click(s, R.id.TopBarBackButton);
        assertTrue(s.isFinishing());
        assertEquals(eigenMaps, prefs().getString("SdMapsDir", ""));
        assertEquals(eigenMaps, globalRef().SdMapsDir.toString());

        Activity s2 = TestSupport.openRow(einstellungen(null), 3);
        TextView manuell = s2.findViewById(R.id.sp_SpeicherortKartenManuell);
        // The field shows the base folder without the suffix.
        assertEquals(eigen.toString(), manuell.getText().toString());
        manuell.setText("/gibt/es/nicht");                        // rot, wird nicht übernommen
        // A path that does not exist turns the field red and is not taken over.
        assertEquals(Color.RED, ((ColorDrawable) manuell.getBackground()).getColor());
        File neu = new File(RuntimeEnvironment.getApplication().getFilesDir(), "neu");
        // The folder must exist for the field to accept it and turn white.
        neu.mkdirs();
        manuell.setText(neu.toString());
        assertEquals(Color.WHITE, ((ColorDrawable) manuell.getBackground()).getColor());
        TestSupport.click(s2, R.id.TopBarBackButton);
        // A valid new folder is confirmed with an alert. On OK, the suffixed path is stored and a
        // .nomedia file is created in it.
        TestSupport.answerAlert(s2.getString(R.string.sz_Ab_sofort_wird_Ihr_neu_gewahlter_Karten_Speicher_und_Zugriffsort_verwendet_), AlertDialog.BUTTON_POSITIVE);
        assertTrue(s2.isFinishing());
        assertEquals(neu + "/GPS-Tracks/Maps", prefs().getString("SdMapsDir", ""));
        assertTrue(new File(neu, "GPS-Tracks/Maps/.nomedia").exists());

        // Feld geleert: wird nicht übernommen, der Ordner bleibt
        Activity s3 = TestSupport.openRow(einstellungen(null), 3);
        ((TextView) s3.findViewById(R.id.sp_SpeicherortKartenManuell)).setText("");
        // An empty field counts as no change and finishes without a question.
        TestSupport.click(s3, R.id.TopBarBackButton);
        assertTrue(s3.isFinishing());
        assertEquals(neu + "/GPS-Tracks/Maps", prefs().getString("SdMapsDir", ""));
    }

    // ---------- Über ----------

    @Test
    public void uberZeigtVersionGeraetKontoUndKartenUndDenResetNurFuerDieGenanntenKonten() {
        // Customer id 7 and two unlocked maps, separated by ';'. The info text must list version,
        // latest release, device id, customer id and a readable name for each unlocked map.
        prefs().edit().putString("KuId", "7").putString("AktuellsterRelease", "2.40")
                .putString("FreigeschalteneKarten", "Maps/KA025/;Maph/123/").commit();
        Activity s = TestSupport.openRow(einstellungen(null), 4);
        String info = ((TextView) s.findViewById(R.id.InfoUber)).getText().toString();
        for (String teil : new String[] { globalRef().Version, "2.40", globalRef().Imei, "Kunden-Id: 7", "Swiss Map 1:25'000", "Partner-Map 123" })
            assertTrue(teil + " in " + info, info.contains(teil));
        // The reset button is hidden for this account and shown only for the accounts the screen
        // names, such as id 3 below.
        assertEquals(View.GONE, s.findViewById(R.id.AllReset).getVisibility());
        TestSupport.goBack(s);

        prefs().edit().putString("KuId", "3").commit();
        Activity s2 = TestSupport.openRow(einstellungen(null), 4);
        assertEquals(View.VISIBLE, s2.findViewById(R.id.AllReset).getVisibility());
        // Kept so the test can show that answering No leaves the pref untouched.
        String login = prefs().getString("LastServerLogin", "");
        TestSupport.click(s2, R.id.AllReset);
        // The question's title is built as "Admin - " plus the resource text.
        String frage = "Admin - " + s2.getString(R.string.sz_Zuruecksetzen_der_Konfiguration_beim_);
        TestSupport.answerAlert(frage, AlertDialog.BUTTON_NEGATIVE);   // Nein: nichts geschieht
        assertFalse(s2.isFinishing());
        assertEquals(login, prefs().getString("LastServerLogin", ""));
        TestSupport.click(s2, R.id.AllReset);
        TestSupport.answerAlert(frage, AlertDialog.BUTTON_POSITIVE);
        assertTrue(s2.isFinishing());
        // Yes overwrites LastServerLogin with a fixed old value and finishes with the request to
        // switch to the map.
        assertEquals("2001-04-15", prefs().getString("LastServerLogin", ""));
        assertEquals("gotoKarte", shadowOf(s2).getResultIntent().getStringExtra("CallFunction"));
    }

    // ---------- Werbepartner ----------

    @Test
    public void werbepartnerZeigtDieKampagnenDesLetztenLoginsUndOeffnetJeweilsIhreSeite() {
        // Starting with the local server lets the startup login load the campaigns.
        ListActivity menu = einstellungen(TestSupport.startServer());
        // die Kampagnen K1 und K2 des Ersatz-Servers, Logos geladen
        TestSupport.waitFor(() -> globalRef().adSense.Kampagnen.size() == 2
                && globalRef().adSense.Kampagnen.values().stream().allMatch(k -> k.kampagneAktiv == 1 && k.imageGeladen == 1), 20000);
        ListActivity w = (ListActivity) TestSupport.openRow(menu, 5);
        TestSupport.runLooperFor(300);
        int n = globalRef().adSense.Kampagnen.size();
        // One row per campaign plus one extra last row.
        assertEquals(n + 1, w.getListAdapter().getCount());
        for (int i = 0; i < n; i++) {
            AllePartnerContentRecord p = (AllePartnerContentRecord) w.getListAdapter().getItem(i);
            // Each row's Id is the key of its campaign in Kampagnen.
            AdSenseRecord k = globalRef().adSense.Kampagnen.get(p.Id);
            assertEquals(k.Text, p.Titel);
            // Opening a row starts the page screen with the campaign link, its text as title, and
            // the list's title as the back label.
            Activity seite = TestSupport.openRow(w, i);
            assertEquals(k.link, seite.getIntent().getStringExtra("Url"));
            assertEquals(k.Text, seite.getIntent().getStringExtra("Titel"));
            assertEquals(w.getString(R.string.sz_Werbepartner_), seite.getIntent().getStringExtra("BackButtonTitle"));
            // die Seite (ViewForUrl) zeigt Titel und Adresse und führt zurück zur Liste
            assertEquals(k.Text, ((TextView) seite.findViewById(R.id.TopBarTitel)).getText().toString());
            assertEquals(w.getString(R.string.sz_Werbepartner_), ((TextView) seite.findViewById(R.id.TopBarBackButton)).getText().toString());
            // The page's WebView must have loaded exactly the campaign link.
            assertEquals(k.link, shadowOf((WebView) seite.findViewById(R.id.WebView)).getLastLoadedUrl());
            TestSupport.goBack(seite);
            // Going back from a page returns to the list and does not close it.
            assertFalse(w.isFinishing());
        }
        // The extra last row shows a thank-you alert instead of a page.
        TestSupport.tapRow(w, n);
        TestSupport.answerAlert(w.getString(R.string.sz_Vielen_Dank_fuer_Ihr_Interesse_an_unseren_Produkte), AlertDialog.BUTTON_POSITIVE);
    }

    // Die Texte, die die View beim Zeichnen ausgibt.
    private static String gezeichneteTexte(View v) {
        // Math.max(1, …) because Bitmap.createBitmap rejects a width or height of 0, which a view
        // that has not been laid out or is hidden has.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas sc = Shadow.extract(c);
        StringBuilder sb = new StringBuilder();
        // One line per recorded drawText call, in drawing order; a view that draws no text gives
        // an empty string.
        for (int i = 0; i < sc.getTextHistoryCount(); i++) sb.append(sc.getDrawnTextEvent(i).text).append('\n');
        return sb.toString();
    }
}
