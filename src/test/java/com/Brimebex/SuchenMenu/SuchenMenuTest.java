/*
 * Exercises the main menu SuchenMenu opened from a running map. It checks how the menu is opened,
 * which screen and request code each row starts, how a child's result is forwarded to the map,
 * recording through row 3, and the sync of own tours that opening the menu starts when an account
 * is stored and the sync is due. Tests restart the app against a local server or none. The sync
 * tests log in through kontoAnmelden and use syncAgain to force a fresh sync and wait for its wait
 * dialog to close. serverWithAnswers sits in front of a server to replace chosen upload answers,
 * and the search helpers check which tours the logged-in account can find.
 */
package com.Brimebex.SuchenMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.Brimebex.TestSupport.globalRef;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko2;
import com.Brimebex.KonfigKarten.KonfigKarten;
import com.Brimebex.KonfigMenu.KonfigMenu;
import com.Brimebex.KonfigTouren.EditPoi;
import com.Brimebex.KonfigTouren.EigeneTourSpeichernHandy;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;
import com.Brimebex.TourBeschrieb.TourBeschrieb;

import Helpers.Constants;
import Records.AlleTourenRecord;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Runs in Robolectric; every test restarts the app through TestSupport.restartApp, and stopMaps
 * ends the maps afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SuchenMenuTest {

    @After
    public void stopMaps() {
        // Ends the maps each test started, so the next test starts from a restarted app.
        TestSupport.stopMaps();
    }

    private static MapCanvasActivity startMap() {
        // Starts MapCanvasActivity without an intent and returns the running instance.
        return TestSupport.startMap().get();
    }

    private static String rowTitel(SuchenMenu menu, int position) {
        // Reads the title text of one menu row; for row 3 it shows whether recording will start or
        // stop.
        return ((TextView) TestSupport.rowView(menu, position).findViewById(R.id.TextTitel)).getText().toString();
    }

    // The menu's wait dialog for the sync (the map may show its own welcome dialog meanwhile).
    private static Dialog synchDialog() {
        // Keeps the last match, because each opening of the menu may show a new wait dialog and
        // older ones stay in the shown list; null when none was shown.
        Dialog letzter = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (GPSTracks.getInstance().getString(R.string.sz_Bitte_warten_).equals(String.valueOf(shadowOf(d).getTitle()))) letzter = d;
        return letzter;
    }

    @Test
    public void menuOpensFromMenuButtonAndSearchKey() {
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();

        // Clicking the view with id 7021 must start SuchenMenu for result, with request code 1 and
        // the map's title for the back button.
        map.findViewById(7021).performClick();
        IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(R.string.sz_Karte_, started.intent.getExtras().getInt("BackButtonTitle"));

        // The search key reaches the activity as onSearchRequested (API 35's PhoneWindow no longer
        // tracks the key itself, so a dispatched KeyEvent is not turned into this call here).
        assertTrue(map.onSearchRequested());
        // getNextStartedActivityForResult takes the entry off the list, so after the first call
        // this one sees only the menu started by the search key.
        started = shadowOf(map).getNextStartedActivityForResult();
        assertNotNull("search key opens no menu", started);
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // Robolectric does not launch the started activity, so the menu is built from the captured
        // intent.
        SuchenMenu menu = Robolectric.buildActivity(SuchenMenu.class, started.intent).setup().get();
        assertEquals(map.getString(R.string.sz_Karte_), ((TextView) menu.findViewById(R.id.TopBarBackButton)).getText().toString());
        menu.findViewById(R.id.TopBarBackButton).performClick();
        assertTrue(menu.isFinishing());
        // Back returns to the map without a result intent, so the map runs nothing.
        assertNull(shadowOf(menu).getResultIntent());
    }

    @Test
    public void eachRowOpensItsScreenAndTheChildsResultReachesTheMap() {
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();
        SuchenMenu menu = TestSupport.openMainMenu(map);

        // Each row holds the menu position, the expected screen and the request code. Row 3 is
        // left out because it toggles recording and finishes the menu instead of opening a screen.
        Object[][] rows = {
            {0, SuchenMenuStichwortsuche.class, 8}, {1, SuchenMenuPoisOberkats.class, 5},
            {2, SuchenMenuQrcode.class, 36}, {4, EditPoi.class, 24},
            {5, KonfigKarten.class, 16}, {6, KonfigMenu.class, 11}};
        // Ends as the last child started, KonfigMenu; its intent is used below to deliver results
        // to the menu.
        IntentForResult child = null;
        for (Object[] r : rows) {
            TestSupport.rowView(menu, (Integer) r[0]).performClick();
            child = shadowOf(menu).getNextStartedActivityForResult();
            assertNotNull("row " + r[0], child);
            assertEquals(((Class<?>) r[1]).getName(), child.intent.getComponent().getClassName());
            assertEquals(r[2], child.requestCode);
            // Every child must be given a non-zero back button title.
            assertTrue(child.intent.getExtras().getInt("BackButtonTitle") != 0);
            // Opening any of these children leaves the menu open.
            assertFalse(menu.isFinishing());
        }

        // A child without result leaves the menu open; a child's result goes unchanged to the map.
        shadowOf(menu).receiveResult(child.intent, Activity.RESULT_CANCELED, null);
        assertFalse(menu.isFinishing());

        // The tour is saved on the phone first, so the map can start it when the result arrives.
        TestSupport.privateTour("USER_4711", "Uetliberg").saveTourOnHandy(true);
        Intent data = new Intent();
        data.putExtra("CallFunction", "gotoKarteAndStartTrack");
        data.putExtra("TrackId", "USER_4711");
        shadowOf(menu).receiveResult(child.intent, Activity.RESULT_OK, data);
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // Identity, not equality: the menu passes on the very Intent it received.
        assertTrue(shadowOf(menu).getResultIntent() == data);

        TestSupport.returnResult(menu);
        // The forwarded result makes the map start the tour as its single track.
        assertEquals("USER_4711", globalRef().mapCanvas.SingleTrackId);
    }

    @Test
    public void recordingStartsAndStopsFromTheMenuAndIsSavedAsActiveLog() {
        GPSTracks app = TestSupport.restartApp(null);
        // Location permissions are granted before the map starts, so recording can receive the
        // simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapCanvasActivity map = startMap();

        SuchenMenu menu = TestSupport.openMainMenu(map);
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_starten_), rowTitel(menu, 3));
        TestSupport.rowView(menu, 3).performClick();
        // Starting recording closes the menu at once with CallFunction gotoKarte; status 1 and the
        // AufzeichnungAktiv pref mark the recording as running.
        assertTrue(menu.isFinishing());
        assertEquals("gotoKarte", shadowOf(menu).getResultIntent().getStringExtra("CallFunction"));
        assertEquals(1, globalRef().mapCanvas.AufzeichnungsStatus);
        assertTrue(TestSupport.prefs().getBoolean("AufzeichnungAktiv", false));

        // Walk north: fixes about 110 m apart.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The active log may already hold points, so growth is counted from here.
        int vorher = globalRef().mapCanvas.ActiveLog.size();
        for (int k = 0; k < 4; k++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(8.54);
            // Each step moves 0.001 degree of latitude north, about 111 m, and all four fixes must
            // be logged.
            fix.setLatitude(47.38 + k * 0.001);
            fix.setAltitude(450 + k);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // Location.isComplete needs elapsed realtime as well as time and accuracy, so all of
            // them are set.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            // Gives the looper two seconds to handle the fix before the next one.
            TestSupport.runLooperFor(2000);
        }
        assertEquals(vorher + 4, globalRef().mapCanvas.ActiveLog.size());

        menu = TestSupport.openMainMenu(map);
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_stoppen_), rowTitel(menu, 3));
        TestSupport.rowView(menu, 3).performClick();
        assertTrue(menu.isFinishing());
        // After stopping, the status derived from the active log is 0 and the pref is cleared.
        assertEquals(0, globalRef().mapCanvas.bestimmeActiveLogAufzeichnungsStatus());
        assertFalse(TestSupport.prefs().getBoolean("AufzeichnungAktiv", true));

        // The ActiveLog tour may be written after the click returns, so the test waits up to five
        // seconds for it.
        TestSupport.waitFor(() -> TourDetailRecord2.loadTourFromHandy("ActiveLog") != null, 5000);
        TourDetailRecord2 activeLog = TourDetailRecord2.loadTourFromHandy("ActiveLog");
        assertEquals(4, activeLog.TourTrack.size());
        // The fourth fix: 47.38 + 3 * 0.001 = 47.383.
        assertEquals(47.383, activeLog.TourTrack.get(3).Y, 1e-6);
        assertTrue(activeLog.privateTrack);

        // The track stays on the map and the menu offers a new start.
        assertEquals(vorher + 4, globalRef().mapCanvas.ActiveLog.size());
        // A freshly opened menu shows the start title again.
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_starten_), rowTitel(TestSupport.openMainMenu(map), 3));
    }

    // Logs in as KonfigLoginGpsTracks leaves it in the prefs: KuId, Benutzername, coded Passwort.
    private static void kontoAnmelden() {
        // The password is coded by Constants.Verschluesseln with the KuId 4711 as second argument;
        // SynchTourenLastTime 0 makes the sync due at the next menu opening.
        TestSupport.prefs().edit()
                .putString("KuId", "4711").putString("Benutzername", "wanderer")
                .putString("Passwort", Constants.Verschluesseln("geheim123", 4711))
                .putLong("SynchTourenLastTime", 0).commit();
    }

    @Test
    public void withTheAccountLoggedInOpeningTheMenuSyncsOwnToursBothWays() {
        String server = TestSupport.startServer();
        kontoAnmelden();
        TestSupport.restartApp(server);
        MapCanvasActivity map = startMap();
        // An own tour with a USER_ id, private and modified now, which the sync must upload.
        TourDetailRecord2 eigene = new TourDetailRecord2();
        eigene.TrackId = "USER_777";
        eigene.Titel = "Mein Weg";
        eigene.privateTrack = true;
        eigene.PrModify = Constants.secSeit1970();
        Ko2 a = new Ko2(8.54, 47.38, 0), b = new Ko2(8.55, 47.39, 0);
        a.Hohe = 400; b.Hohe = 450;
        eigene.TourTrack.add(a);
        eigene.TourTrack.add(b);
        eigene.saveTourOnHandy(true);

        // Opening the menu starts the sync, with a wait dialog that must already be showing.
        TestSupport.openMainMenu(map);
        Dialog warten = synchDialog();
        assertTrue(warten.isShowing());
        // The sync is over once its time is set and the dialog has closed.
        TestSupport.waitFor(() -> globalRef().SynchTourenLastTime > 0 && !warten.isShowing(), 30000);

        // The account's private tour came down ...
        TourDetailRecord2 runter = TourDetailRecord2.loadTourFromHandy("PT0901");
        assertNotNull(runter);
        assertEquals("Meine Abendrunde", runter.Titel);
        assertTrue(runter.privateTrack && runter.TourTrack.size() > 1);
        // ... and the recorded one went up: the server gave it its own id.
        assertNull(TourDetailRecord2.loadTourFromHandy("USER_777"));
        String neueId = null;
        for (AlleTourenRecord r : AlleTourenRecord.readPhoneTouren(true))
            if (r.Titel.equals("Mein Weg")) neueId = r.TrackId;
        assertNotNull(neueId);
        // The new id starts with PT and differs from the id of the downloaded tour.
        assertTrue(neueId.startsWith("PT") && !neueId.equals("PT0901"));
        // Both track points survive the change of id.
        assertEquals(2, TourDetailRecord2.loadTourFromHandy(neueId).TourTrack.size());
    }

    // Opens the main menu with the sync due again and waits until the sync has ended.
    private static void syncAgain(MapCanvasActivity map) {
        // Clears the last sync time in the prefs and in the running app's global state, so the
        // next menu opening starts a sync; the wait lasts up to 30 seconds.
        TestSupport.prefs().edit().putLong("SynchTourenLastTime", 0).commit();
        globalRef().SynchTourenLastTime = 0;
        TestSupport.openMainMenu(map);
        Dialog warten = synchDialog();
        TestSupport.waitFor(() -> globalRef().SynchTourenLastTime > 0 && !warten.isShowing(), 30000);
    }

    @Test
    public void theWaypointTitlesOfAnOwnTourReachTheServerAsTyped() {
        String server = TestSupport.startServer();
        kontoAnmelden();
        TestSupport.restartApp(server);
        MapCanvasActivity map = startMap();
        TourDetailRecord2 eigene = TestSupport.privateTour("USER_778", "Zum Steg");
        PoiDetailRecord2 wegpunkt = new PoiDetailRecord2();
        wegpunkt.PosiX = 8.495;
        wegpunkt.PosiY = 47.355;
        // A title with "&" and "=" shows how the upload encodes these characters.
        wegpunkt.Titel = "Brücke & Steg = Mitte";
        eigene.TourPois.add(wegpunkt);
        eigene.saveTourOnHandy(true);
        syncAgain(map);
        String neueId = null;
        for (AlleTourenRecord r : AlleTourenRecord.readPhoneTouren(true))
            if (r.Titel.equals("Zum Steg")) neueId = r.TrackId;
        assertTrue(neueId.startsWith("PT"));

        // As on a second phone: the tour comes down from the server (the app sends "&" as "+").
        TourDetailRecord2.deleteTourOnHandy(neueId);
        syncAgain(map);
        // "&" comes back as "+", while "=" is kept.
        assertEquals("Brücke + Steg = Mitte", TourDetailRecord2.loadTourFromHandy(neueId).TourPois.get(0).Titel);
    }

    // A server on this machine that answers the commands in `answers` itself (null: HTTP 404) and
    // hands every other request on to the stand-in server at `stub`.
    private static HttpServer serverWithAnswers(String stub, Map<String, String> answers) throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Looks for cmd in the query and in the body, joined by "&" so a cmd at the start of
            // the body still matches. With no query the string begins with "null&": for example
            // "null&cmd=X&a=1" gives X.
            Matcher cmd = Pattern.compile("(?:^|&)cmd=([^&]*)").matcher(ex.getRequestURI().getRawQuery() + "&" + new String(body, StandardCharsets.UTF_8));
            byte[] answer;
            int status;
            if (cmd.find() && answers.containsKey(cmd.group(1))) {
                String a = answers.get(cmd.group(1));
                // A null answer means 404 with no body; an empty string means 200 with no body.
                status = a == null ? 404 : 200;
                answer = a == null ? new byte[0] : a.getBytes(StandardCharsets.UTF_8);
            } else {
                // Any other request is replayed on the server at stub: the request URI without its
                // leading slash is appended to stub, with the same method and body.
                HttpURLConnection c = (HttpURLConnection) new URL(stub + ex.getRequestURI().toString().substring(1)).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                status = c.getResponseCode();
                // For status 400 and above getInputStream would throw, so the error body is
                // dropped.
                answer = status < 400 ? c.getInputStream().readAllBytes() : new byte[0];
            }
            // -1 tells HttpServer there is no body; 0 would mean a chunked body.
            ex.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
            if (answer.length > 0) ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void uploadAnswersOfTheServerAreTakenAndFailedUploadsKeepTheOwnTourAndPoi() throws IOException {
        // a stand-in server of its own, behind one that answers some uploads itself
        StubServer stub = StubServer.start();
        // Synchronized, since the handler reads the map on server threads while the test writes
        // it.
        Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
        HttpServer server = serverWithAnswers(stub.baseUrl(), answers);
        try {
            kontoAnmelden();
            // The app talks to the answering server, which passes everything not in answers on to
            // stub.
            TestSupport.restartApp("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            MapCanvasActivity map = startMap();
            TestSupport.privateTour("USER_781", "Erste Runde").saveTourOnHandy(true);
            PoiDetailRecord2 poi = new PoiDetailRecord2();
            poi.PoiId = "USER_782";
            poi.Titel = "Bank am Weiher";
            poi.privatePoi = true;
            poi.savePoiOnHandy(true);

            // The answer to a tour upload, TourId@Hoch@Abst@HoPu@Zeit@Len@, gives the tour its new
            // id; an empty answer to a POI upload leaves the POI as it was.
            answers.put("SendPrivatePoiToServer", "");
            syncAgain(map);
            assertNull(TourDetailRecord2.loadTourFromHandy("USER_781"));
            String neueId = null;
            for (AlleTourenRecord r : AlleTourenRecord.readPhoneTouren(true))
                if (r.Titel.equals("Erste Runde")) neueId = r.TrackId;
            assertTrue(neueId, neueId.startsWith("PT"));
            assertTrue(PoiDetailRecord2.isPoiOnHandy("USER_782"));
            assertEquals("Bank am Weiher", PoiDetailRecord2.loadPoiFromHandy("USER_782").Titel);
            // The empty POI answer also leaves no file named Poi_ in the files directory.
            assertFalse(new File(map.getFilesDir(), "Poi_").exists());

            // A tour upload that fails on the network, or gets an empty answer, ends the sync and
            // leaves the tour on the phone.
            TestSupport.privateTour("USER_783", "Zweite Runde").saveTourOnHandy(true);
            // null makes the upload fail with 404, and "" gives an empty 200 answer; in both cases
            // the tour stays under its USER_ id.
            for (String answer : new String[] {null, ""}) {
                answers.put("SendPrivateTourToServer", answer);
                syncAgain(map);
                assertEquals("Zweite Runde", TourDetailRecord2.loadTourFromHandy("USER_783").Titel);
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave either server running.
            server.stop(0);
            stub.stop();
        }
    }

    // The keyword search from the main menu, tours ticked: the results list, or null after the alert.
    private static ListActivity suche(MapCanvasActivity map, String text) {
        // Row 0 of the main menu is the keyword search.
        Activity s = TestSupport.openRow(TestSupport.openMainMenu(map), 0);
        ((EditText) s.findViewById(R.id.Stichworte)).setText(text);
        TestSupport.click(s, R.id.StichwortSucheStarten);
        // Waits until either a results screen has been started or the alert asking to change the
        // search words is shown; peek leaves the started intent in place for openStartedScreen.
        TestSupport.waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null
                || TestSupport.openAlert(s.getString(R.string.sz_Aendern_Sie_die_Suchbegriffe_oder_Suchorte_)) != null, 20000);
        return shadowOf(s).peekNextStartedActivityForResult() == null ? null : (ListActivity) TestSupport.openStartedScreen(s);
    }

    private static TourBeschrieb tourSeite(ListActivity resultate, String titel) {
        // Opens the first result row and checks its title.
        TourBeschrieb tour = (TourBeschrieb) TestSupport.openRow(resultate, 0);
        assertEquals(titel, ((TextView) tour.findViewById(R.id.Titel)).getText().toString());
        return tour;
    }

    @Test
    public void loggedInTheSearchFindsTheOwnTourToEditItButNotAfterTheLogout() {
        String server = TestSupport.startServer();
        kontoAnmelden();
        TestSupport.restartApp(server);
        MapCanvasActivity map = startMap();
        TestSupport.answerAlert(TestSupport.WELCOME, AlertDialog.BUTTON_POSITIVE); // GetGeneralInfos with the KuId
        syncAgain(map);

        // The account's tour PT0901, downloaded by the sync, is found by the search.
        TourBeschrieb tour = tourSeite(suche(map, "Abendrunde"), "Meine Abendrunde");
        TestSupport.click(tour, R.id.TourBeschriebAendern);
        Activity edit = TestSupport.openStartedScreen(tour, EigeneTourSpeichernHandy.class);
        ((EditText) edit.findViewById(R.id.TourName)).setText("Abendrunde am See");
        ((EditText) edit.findViewById(R.id.NeuerTourenOrdnerName)).setText("Feierabend");
        TestSupport.click(edit, R.id.TourSpeichern);
        // Saving renames the tour and moves it into the new folder under the same id.
        assertEquals("Feierabend", TourDetailRecord2.loadTourFromHandy("PT0901").Ordner);
        tourSeite(suche(map, "Abendrunde"), "Abendrunde am See");

        // Logout in the settings: the next GetGeneralInfos has no KuId, and the tour is not found.
        Activity login = TestSupport.openRow((ListActivity) TestSupport.openRow(TestSupport.openMainMenu(map), 6), 2);
        ((TextView) login.findViewById(R.id.Benutzername)).setText("");
        ((TextView) login.findViewById(R.id.Passwort)).setText("");
        TestSupport.click(login, R.id.BenutzernameSpeichern);
        TestSupport.returnResult(login);
        // The logout leads to a new GetGeneralInfos, whose welcome alert must be answered first.
        TestSupport.answerAlert(TestSupport.WELCOME, AlertDialog.BUTTON_POSITIVE);
        // Null means the search ended in the "change search words" alert.
        assertNull(suche(map, "Abendrunde"));
    }

    @Test
    public void withoutAccountOrServerTheMenuStaysUsableAndTheSyncTimeMovesOn() {
        // No account: nothing is asked and no wait dialog stays open.
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();
        TestSupport.openMainMenu(map);
        Dialog dialog = synchDialog();
        // With no account, no wait dialog is shown or none stays open, yet the sync time is still
        // set.
        assertTrue(dialog == null || !dialog.isShowing());
        assertTrue(globalRef().SynchTourenLastTime > 0);

        // Logged in, but the server cannot be reached: the wait dialog closes again.
        TestSupport.stopMaps();
        kontoAnmelden();
        TestSupport.restartApp(null);
        map = startMap();
        SuchenMenu menu = TestSupport.openMainMenu(map);
        Dialog warten = synchDialog();
        assertTrue(warten.isShowing());
        // The unreachable server ends the sync within 20 seconds; the menu stays open with all 7
        // rows.
        TestSupport.waitFor(() -> globalRef().SynchTourenLastTime > 0 && !warten.isShowing(), 20000);
        assertFalse(menu.isFinishing());
        assertEquals(7, menu.getListView().getAdapter().getCount());

        // Within the interval the next opening starts no sync and shows no wait dialog.
        TestSupport.openMainMenu(map);
        // The last wait dialog, the one from the failed sync, is closed, so no new sync began.
        assertFalse(synchDialog().isShowing());
    }
}
