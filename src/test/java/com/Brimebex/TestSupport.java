package com.Brimebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Shared by the tests: the stand-in server, a fresh app start against it, the map screen, waiting.
public final class TestSupport {

    private static StubServer server;
    private static ActivityController<MapCanvasActivity> lastMap;

    private TestSupport() {}

    // The stand-in server, started once per test JVM; returns its base URL.
    public static synchronized String startServer() {
        if (server == null) server = StubServer.start();
        return server.baseUrl();
    }

    // Points the app at the server (null: a closed local port) and runs the app's start again.
    public static GPSTracks restartApp(String serverUrl) {
        stopMap();
        GPSTracks app = (GPSTracks) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).edit()
                .putString("Server", serverUrl != null ? serverUrl : "http://127.0.0.1:1/").commit();
        app.onCreate();
        // the AC and AL tiles too come from this machine until a login stores the server's tile servers
        String base = serverUrl != null ? serverUrl : "http://127.0.0.1:1/";
        app.globalRef.OpenstreetmapTileServer = base + "osm/";
        app.globalRef.OpentopomapTileServer = base + "topo/";
        return app;
    }

    public static ActivityController<MapCanvasActivity> startMap() {
        stopMap();
        lastMap = Robolectric.buildActivity(MapCanvasActivity.class).setup();
        idle();
        return lastMap;
    }

    // Pauses the map screen of an earlier start, so that its timer posts nothing into later tests.
    public static void stopMap() {
        if (lastMap == null) return;
        try {
            lastMap.pause();
        } catch (RuntimeException alreadyPaused) {
            // a test may have paused or finished it itself
        }
        lastMap = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper, its clock moving on in 50 ms steps, until cond holds: for work that
    // background threads hand back and for messages the app sends with a delay.
    public static void waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
