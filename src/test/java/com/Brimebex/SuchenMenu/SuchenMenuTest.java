package com.Brimebex.SuchenMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko2;
import com.Brimebex.KonfigKarten.KonfigKarten;
import com.Brimebex.KonfigMenu.KonfigMenu;
import com.Brimebex.KonfigTouren.EditPoi;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TestSupport;

import Helpers.Constants;
import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SuchenMenuTest {

    private final List<ActivityController<MapCanvasActivity>> maps = new ArrayList<>();

    private MapCanvasActivity startMap() {
        ActivityController<MapCanvasActivity> c = TestSupport.startMap();
        maps.add(c);
        return c.get();
    }

    // The map's timer thread outlives the test unless the map is paused.
    @After
    public void mapsAnhalten() {
        for (ActivityController<MapCanvasActivity> c : maps) c.pause();
    }

    // Opens the main menu the way the map does (menu button 7021) and creates it from that intent.
    private static SuchenMenu openMenu(MapCanvasActivity map) {
        map.findViewById(7021).performClick();
        IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        SuchenMenu menu = Robolectric.buildActivity(SuchenMenu.class, started.intent).setup().get();
        TestSupport.idle();
        return menu;
    }

    private static View row(SuchenMenu menu, int position) {
        ListView list = menu.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowTitel(SuchenMenu menu, int position) {
        return ((TextView) row(menu, position).findViewById(R.id.TextTitel)).getText().toString();
    }

    // Like TestSupport.waitFor, but lets the looper clock run, for the sync's delayed steps.
    private static void warte(java.util.function.BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // The menu's wait dialog for the sync (the map may show its own welcome dialog meanwhile).
    private static Dialog synchDialog() {
        Dialog letzter = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (GPSTracks.getInstance().getString(R.string.sz_Bitte_warten_).equals(String.valueOf(shadowOf(d).getTitle()))) letzter = d;
        return letzter;
    }

    private static GlobalRef globalRef() {
        return GPSTracks.getInstance().globalRef;
    }

    @Test
    public void menuOpensFromMenuButtonAndSearchKey() {
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();

        map.findViewById(7021).performClick();
        IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(R.string.sz_Karte_, started.intent.getExtras().getInt("BackButtonTitle"));

        // The search key reaches the activity as onSearchRequested (API 35's PhoneWindow no longer
        // tracks the key itself, so a dispatched KeyEvent is not turned into this call here).
        assertTrue(map.onSearchRequested());
        started = shadowOf(map).getNextStartedActivityForResult();
        assertNotNull("search key opens no menu", started);
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        SuchenMenu menu = Robolectric.buildActivity(SuchenMenu.class, started.intent).setup().get();
        assertEquals(map.getString(R.string.sz_Karte_), ((TextView) menu.findViewById(R.id.TopBarBackButton)).getText().toString());
        menu.findViewById(R.id.TopBarBackButton).performClick();
        assertTrue(menu.isFinishing());
        assertNull(shadowOf(menu).getResultIntent());
    }

    @Test
    public void eachRowOpensItsScreenAndTheChildsResultReachesTheMap() {
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();
        map.findViewById(7021).performClick();
        Intent menuIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        SuchenMenu menu = Robolectric.buildActivity(SuchenMenu.class, menuIntent).setup().get();

        Object[][] rows = {
            {0, SuchenMenuStichwortsuche.class, 8}, {1, SuchenMenuPoisOberkats.class, 5},
            {2, SuchenMenuQrcode.class, 36}, {4, EditPoi.class, 24},
            {5, KonfigKarten.class, 16}, {6, KonfigMenu.class, 11}};
        IntentForResult child = null;
        for (Object[] r : rows) {
            row(menu, (Integer) r[0]).performClick();
            child = shadowOf(menu).getNextStartedActivityForResult();
            assertNotNull("row " + r[0], child);
            assertEquals(((Class<?>) r[1]).getName(), child.intent.getComponent().getClassName());
            assertEquals(r[2], child.requestCode);
            assertTrue(child.intent.getExtras().getInt("BackButtonTitle") != 0);
            assertFalse(menu.isFinishing());
        }

        // A child without result leaves the menu open; a child's result goes unchanged to the map.
        shadowOf(menu).receiveResult(child.intent, Activity.RESULT_CANCELED, null);
        assertFalse(menu.isFinishing());

        TourDetailRecord2 tour = new TourDetailRecord2();
        tour.TrackId = "USER_4711";
        tour.Titel = "Uetliberg";
        tour.privateTrack = true;
        tour.TourTrack.add(new Ko2(8.49, 47.35, 0));
        tour.TourTrack.add(new Ko2(8.50, 47.36, 0));
        tour.saveTourOnHandy(true);
        Intent data = new Intent();
        data.putExtra("CallFunction", "gotoKarteAndStartTrack");
        data.putExtra("TrackId", "USER_4711");
        shadowOf(menu).receiveResult(child.intent, Activity.RESULT_OK, data);
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertTrue(shadowOf(menu).getResultIntent() == data);

        shadowOf(map).receiveResult(menuIntent, Activity.RESULT_OK, data);
        TestSupport.idle();
        assertEquals("USER_4711", globalRef().mapCanvas.SingleTrackId);
    }

    @Test
    public void recordingStartsAndStopsFromTheMenuAndIsSavedAsActiveLog() {
        GPSTracks app = TestSupport.restartApp(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapCanvasActivity map = startMap();

        SuchenMenu menu = openMenu(map);
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_starten_), rowTitel(menu, 3));
        row(menu, 3).performClick();
        assertTrue(menu.isFinishing());
        assertEquals("gotoKarte", shadowOf(menu).getResultIntent().getStringExtra("CallFunction"));
        assertEquals(1, globalRef().mapCanvas.AufzeichnungsStatus);
        assertTrue(app.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).getBoolean("AufzeichnungAktiv", false));

        // Walk north: fixes about 110 m apart.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int vorher = globalRef().mapCanvas.ActiveLog.size();
        for (int k = 0; k < 4; k++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(8.54);
            fix.setLatitude(47.38 + k * 0.001);
            fix.setAltitude(450 + k);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(vorher + 4, globalRef().mapCanvas.ActiveLog.size());

        menu = openMenu(map);
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_stoppen_), rowTitel(menu, 3));
        row(menu, 3).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(0, globalRef().mapCanvas.bestimmeActiveLogAufzeichnungsStatus());
        assertFalse(app.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).getBoolean("AufzeichnungAktiv", true));

        TestSupport.waitFor(() -> TourDetailRecord2.loadTourFromHandy("ActiveLog") != null, 5000);
        TourDetailRecord2 activeLog = TourDetailRecord2.loadTourFromHandy("ActiveLog");
        assertEquals(4, activeLog.TourTrack.size());
        assertEquals(47.383, activeLog.TourTrack.get(3).Y, 1e-6);
        assertTrue(activeLog.privateTrack);

        // The track stays on the map and the menu offers a new start.
        assertEquals(vorher + 4, globalRef().mapCanvas.ActiveLog.size());
        assertEquals(menu.getString(R.string.sz_Aufzeichnung_starten_), rowTitel(openMenu(map), 3));
    }

    // Logs in as KonfigLoginGpsTracks leaves it in the prefs: KuId, Benutzername, coded Passwort.
    private static void kontoAnmelden() {
        GPSTracks.getInstance().getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).edit()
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

        openMenu(map);
        Dialog warten = synchDialog();
        assertTrue(warten.isShowing());
        warte(() -> globalRef().SynchTourenLastTime > 0 && !warten.isShowing(), 30000);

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
        assertTrue(neueId.startsWith("PT") && !neueId.equals("PT0901"));
        assertEquals(2, TourDetailRecord2.loadTourFromHandy(neueId).TourTrack.size());
    }

    @Test
    public void withoutAccountOrServerTheMenuStaysUsableAndTheSyncTimeMovesOn() {
        // No account: nothing is asked and no wait dialog stays open.
        TestSupport.restartApp(null);
        MapCanvasActivity map = startMap();
        openMenu(map);
        Dialog dialog = synchDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertTrue(globalRef().SynchTourenLastTime > 0);

        // Logged in, but the server cannot be reached: the wait dialog closes again.
        maps.remove(0).pause();
        kontoAnmelden();
        TestSupport.restartApp(null);
        map = startMap();
        SuchenMenu menu = openMenu(map);
        Dialog warten = synchDialog();
        assertTrue(warten.isShowing());
        warte(() -> globalRef().SynchTourenLastTime > 0 && !warten.isShowing(), 20000);
        assertFalse(menu.isFinishing());
        assertEquals(7, menu.getListView().getAdapter().getCount());

        // Within the interval the next opening starts no sync and shows no wait dialog.
        openMenu(map);
        assertFalse(synchDialog().isShowing());
    }
}
