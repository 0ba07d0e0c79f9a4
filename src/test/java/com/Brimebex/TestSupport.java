/*
 * Drives the app under Robolectric for the tests: startServer starts one StubServer, restartApp
 * writes its URL into the prefs and runs GPSTracks.onCreate again, and startMap builds
 * MapCanvasActivity controllers. It keeps those controllers and their MapCanvasManager objects so
 * that stopMaps can halt them before the next restart. A screen started for a result is built from
 * its parent's next started intent by open, which records the parent and the intent in two static
 * maps. returnResult walks these maps upward to deliver results as the system would. All of this
 * state is static and shared between tests, so restartApp, which clears it, must run before a test
 * opens screens; the dialog and waiting helpers work by moving the main looper's clock forward.
 */
package com.Brimebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.Brimebex.MapCanvas.MapCanvasManager;
import com.Brimebex.SuchenMenu.SuchenMenu;

import Records.GlobalRef;
import Records.TourDetailRecord2;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

// Shared by the tests: the stand-in server, a fresh app start against it, the map screen, the
// screens it opens and their results, messages, waiting and drawing.
public final class TestSupport {

    /**
     * Created on the first startServer call and never stopped or replaced here, so every test in
     * the JVM talks to the same instance.
     */
    private static StubServer server;
    /**
     * Filled in step with startedMapManagers by startMap, and emptied only by stopMaps.
     */
    private static final List<ActivityController<MapCanvasActivity>> startedMaps = new ArrayList<>();
    private static final List<MapCanvasManager> startedMapManagers = new ArrayList<>();
    // for each screen opened by openStartedScreen: the screen that started it, and its intent
    private static final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * Keyed by the opened screen. returnResult passes this exact intent to receiveResult, which
     * uses it to find the request the parent made and its request code.
     */
    private static final Map<Activity, Intent> startIntents = new HashMap<>();

    private TestSupport() {}

    // The stand-in server, started once per test JVM; returns its base URL.
    public static synchronized String startServer() {
        // The lock and the null check make a second call return the URL of the server that is
        // already running instead of starting another.
        if (server == null) server = StubServer.start();
        return server.baseUrl();
    }

    // A server on this machine that sends the head and part of a reply to every request, then
    // closes the connection.
    public static ServerSocket breakingServer() throws IOException {
        // Port 0 lets the OS pick a free port, read through getLocalPort. Closing the returned
        // socket ends the accept loop below.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // Once the caller closes the socket, accept throws, the catch swallows it, and
            // isClosed ends the loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Reads request lines up to the blank line that ends the headers, so the reply
                    // is sent only after the client has finished its request.
                    while ((line = in.readLine()) != null && !line.isEmpty()) { }
                    OutputStream out = s.getOutputStream();
                    // Chunk sizes are hex, so the reply promises 0x400 = 1024 bytes but sends only
                    // 5. The try-with-resources then closes the socket, and the client hits end of
                    // stream in the middle of the body.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nHEAD\t".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
        return server;
    }

    // The app's preferences, as GPSTracks reads them.
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
    }

    public static GlobalRef globalRef() {
        return GPSTracks.getInstance().globalRef;
    }

    // Points the app at the server (null: a closed local port) and runs the app's start again.
    public static GPSTracks restartApp(String serverUrl) {
        // Halts the previous map screens first, so their timers cannot post into the freshly
        // started app.
        stopMaps();
        // Without this, returnResult could walk into screens left over from an earlier test.
        parents.clear();
        startIntents.clear();
        GPSTracks app = (GPSTracks) RuntimeEnvironment.getApplication();
        // commit, unlike apply, writes the value synchronously, so the onCreate on the next line
        // reads the new server.
        prefs().edit().putString("Server", serverUrl != null ? serverUrl : "http://127.0.0.1:1/").commit();
        app.onCreate();
        // the AC and AL tiles too come from this machine until a login stores the server's tile servers
        String base = serverUrl != null ? serverUrl : "http://127.0.0.1:1/";
        app.globalRef.OpenstreetmapTileServer = base + "osm/";
        app.globalRef.OpentopomapTileServer = base + "topo/";
        return app;
    }

    // Like restartApp, the app starting at this map type, zoom level and position (the prefs of its
    // last run), loading missing tiles from the server or not.
    public static GPSTracks restartAppAt(String serverUrl, String mapType, int zoomLevel, float longitude, float latitude,
            boolean tilesFromServer) {
        stopMaps(); // a map screen writes its position into the prefs when it pauses
        prefs().edit().putString("LastMapType", mapType).putInt("LastZoomLevel", zoomLevel)
                .putFloat("LastPosiX", longitude).putFloat("LastPosiY", latitude)
                .putBoolean("KartenVomServerLaden", tilesFromServer).commit();
        // The stopMaps inside restartApp finds both lists already empty, so nothing is stopped
        // twice.
        return restartApp(serverUrl);
    }

    public static ActivityController<MapCanvasActivity> startMap() {
        return startMap(null);
    }

    // The map screen started by this intent (a link, for instance); null: as from the launcher.
    public static ActivityController<MapCanvasActivity> startMap(Intent intent) {
        ActivityController<MapCanvasActivity> map = intent == null
                ? Robolectric.buildActivity(MapCanvasActivity.class)
                : Robolectric.buildActivity(MapCanvasActivity.class, intent);
        // Recorded before setup, so stopMaps still pauses this controller if setup throws partway
        // through.
        startedMaps.add(map);
        // setup takes the screen through create, start, resume and visible.
        map.setup();
        // Read after setup, once the new screen has run. It may be null, which stopMaps skips.
        startedMapManagers.add(globalRef().mapCanvas);
        // Runs the tasks already posted to the main looper during setup.
        idle();
        return map;
    }

    // Pauses the map screens started since the app's last start and stops their timers (which run on
    // while a recording is on), so that they post nothing into later tests. For @After, too.
    public static void stopMaps() {
        for (ActivityController<MapCanvasActivity> map : startedMaps) {
            try {
                // Pausing a controller that a test has already paused or destroyed throws.
                map.pause();
            } catch (RuntimeException alreadyPausedOrDestroyed) {
                // a test may have paused or finished it itself
            }
        }
        for (MapCanvasManager manager : startedMapManagers) {
            if (manager == null) continue;
            manager.stoppMainThread();
            if (manager.poiView != null) manager.poiView.stoppMainThread();
        }
        // Cleared so that a later call, such as the one inside restartApp, does not stop these a
        // second time.
        startedMaps.clear();
        startedMapManagers.clear();
    }

    // A private tour (as recorded on the phone) with a short track near Zurich, not saved yet.
    public static TourDetailRecord2 privateTour(String trackId, String title) {
        TourDetailRecord2 tour = new TourDetailRecord2();
        tour.TrackId = trackId;
        tour.Titel = title;
        tour.privateTrack = true;
        tour.TourTrack.add(new Ko2(8.49, 47.35, 0));
        tour.TourTrack.add(new Ko2(8.50, 47.36, 0));
        return tour;
    }

    // ---------- the screens the map opens

    // Opens the main menu with the map's menu button (7021), as the map starts it (request code 1).
    public static SuchenMenu openMainMenu(MapCanvasActivity map) {
        map.findViewById(7021).performClick();
        // The get call consumes the entry, so a later openStartedScreen will not see this menu's
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertNotNull("the menu button opens nothing", started);
        assertEquals(SuchenMenu.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        SuchenMenu menu = (SuchenMenu) open(map, started.intent);
        idle();
        return menu;
    }

    // Builds the screen that parent has started for a result (waiting for it, as some screens start
    // it after a download), as the system would, and keeps parent and intent for returnResult.
    public static Activity openStartedScreen(Activity parent) {
        // Waits up to 20 s. peek leaves the entry in place, and the get call on the next line
        // consumes it.
        waitFor(() -> shadowOf(parent).peekNextStartedActivityForResult() != null, 20000);
        Activity activity = open(parent, shadowOf(parent).getNextStartedActivityForResult().intent);
        // Gives the new screen 300 ms of looper time for work it posted while being set up.
        runLooperFor(300);
        return activity;
    }

    private static Activity open(Activity parent, Intent intent) {
        try {
            // The intent must name its component, or getComponent returns null. A missing class
            // becomes an AssertionError, and a class that is not an Activity fails in asSubclass.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Only the new screen runs through setup to resumed; the parent's lifecycle is left as
            // it is.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            parents.put(activity, parent);
            startIntents.put(activity, intent);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T openStartedScreen(Activity parent, Class<T> expected) {
        Activity activity = openStartedScreen(parent);
        // On a mismatch the message names both classes, such as "opened X, expected Y".
        assertTrue("opened " + activity.getClass().getSimpleName() + ", expected " + expected.getSimpleName(),
                expected.isInstance(activity));
        return expected.cast(activity);
    }

    // Hands the result of the finished screen to the screen that opened it, and on up as long as
    // that one finishes too (as the menus do with their children's results).
    public static void returnResult(Activity finishedScreen) {
        Activity child = finishedScreen;
        while (parents.containsKey(child)) {
            // Every screen on the chain must have called finish, or the test fails here.
            assertTrue(child.getClass().getSimpleName() + " stays open", child.isFinishing());
            Activity parent = parents.get(child);
            // Hands over the result code and data that the child set, together with the intent it
            // was started with.
            shadowOf(parent).receiveResult(startIntents.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            runLooperFor(300);
            // Stops at the first parent that stays open. For example, if a list finishes, its
            // submenu finishes in onActivityResult and the main menu stays open, then the result
            // reaches the submenu, then the main menu, and the walk stops there.
            if (!parent.isFinishing()) return;
            child = parent;
        }
    }

    // Leaves the screen by its back button (unless it has closed itself) and returns its result.
    public static void goBack(Activity screen) {
        // A screen that has already finished itself is not clicked. The back button's id must
        // exist in the screen's layout, or findViewById returns null and the click throws.
        if (!screen.isFinishing()) click(screen, R.id.TopBarBackButton);
        returnResult(screen);
    }

    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // Gives the click's posted work 100 ms of looper time.
        runLooperFor(100);
    }

    // Taps the row at this position as the user sees it (the list scrolled to it).
    public static void tapRow(ListActivity list, int position) {
        ListView listView = list.getListView();
        // Scrolling alone does not create the rows. The looper run that follows lets layout
        // happen, so the children exist.
        listView.setSelection(position);
        runLooperFor(50);
        // getChildAt counts only the visible rows. For example, position 12 with row 10 first
        // visible gives child 2.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        row.performClick();
        runLooperFor(50);
    }

    // Taps the row and opens the screen it starts.
    public static Activity openRow(ListActivity list, int position) {
        tapRow(list, position);
        return openStartedScreen(list);
    }

    // The row at this position as the list's adapter makes it.
    public static View rowView(ListActivity list, int position) {
        // A null convertView makes a fresh row, which also works for rows that are scrolled out of
        // view.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    // ---------- messages

    // The stand-in server's message of GetGeneralInfos. A map screen started with the server asks for
    // it on its timer thread about a second after the start, so it may open at any step of a test.
    public static final String WELCOME = "Willkommen! Die Daten kommen heute vom Ersatz-Server.";

    // The message (an AlertDialog, not a wait dialog) shown last that is still open, or null; the
    // server's welcome only when it is named (openAlert(WELCOME)).
    public static AlertDialog openAlert() {
        // Robolectric lists the shown dialogs in the order they were shown, so walking backward
        // finds the newest first.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // ProgressDialog extends AlertDialog, hence the second check. String.valueOf turns a
            // null message into the text "null" instead of throwing.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && !WELCOME.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return (AlertDialog) dialog;
        }
        return null;
    }

    // The open message with exactly this text, or null.
    public static AlertDialog openAlert(String message) {
        // Searches from the oldest dialog and, unlike openAlert(), does not skip wait dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return (AlertDialog) dialog;
        }
        return null;
    }

    // Waits for an open message and answers it with button (DialogInterface.BUTTON_POSITIVE for
    // yes/OK, BUTTON_NEGATIVE for no); returns its text.
    public static String answerAlert(int button) {
        // Lets dialogs that are already posted appear before the wait starts.
        idle();
        waitFor(() -> openAlert() != null, 30000);
        // Looked up again because the wait's lambda cannot hand the dialog back.
        AlertDialog dialog = openAlert();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // getButton returns null if the dialog has no such button, and then the click throws.
        dialog.getButton(button).performClick();
        runLooperFor(100);
        return message;
    }

    // Waits for the open message with exactly this text and answers it with button.
    public static void answerAlert(String message, int button) {
        idle();
        waitFor(() -> openAlert(message) != null, 30000);
        openAlert(message).getButton(button).performClick();
        runLooperFor(100);
    }

    // ---------- waiting

    public static void idle() {
        // Runs everything due at the current looper time without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper while its clock moves on by millis, in 10 ms steps.
    public static void runLooperFor(long millis) {
        // The 10 ms steps run delayed tasks in order, each at its own time, along with the tasks
        // they post. The span rounds up: 105 gives 11 steps, or 110 ms, and 0 runs nothing.
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    // Runs the main looper, its clock moving on in 50 ms steps, until cond holds: for work that
    // background threads hand back and for messages the app sends with a delay.
    public static void waitFor(BooleanSupplier cond, long millis) {
        // The deadline uses wall-clock time, not the looper's clock. Each round moves the looper
        // 50 ms but sleeps only 20 ms, so the looper runs ahead of real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked only after the first 50 ms step, so even a condition that already holds
            // costs 50 ms of looper time.
            if (cond.getAsBoolean()) return;
            // Because the condition is checked first, a condition met in the last round still
            // succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ---------- drawing

    // Draws the view as the screen shows it (a map view fetches missing tiles while drawing).
    public static Bitmap drawView(View view) {
        // createBitmap throws for a width or height of 0, which a view that has not been laid out
        // reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Draws the whole screen and keeps it as /tmp/<name>.png, to look at (with @GraphicsMode NATIVE).
    public static Bitmap screenshot(Activity activity, String name) {
        Bitmap bitmap = drawView(activity.getWindow().getDecorView());
        // The fixed path overwrites any earlier screenshot with the same name.
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bitmap;
    }
}
