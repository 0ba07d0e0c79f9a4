package com.Brimebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Shared by the tests: the stand-in server, a fresh app start against it, the map screen, waiting.
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {}

    // The stand-in server, started once per test JVM; returns its base URL.
    public static synchronized String startServer() {
        if (server == null) server = StubServer.start();
        return server.baseUrl();
    }

    // Points the app at the server (null: a closed local port) and runs the app's start again.
    public static GPSTracks restartApp(String serverUrl) {
        GPSTracks app = (GPSTracks) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE).edit()
                .putString("Server", serverUrl != null ? serverUrl : "http://127.0.0.1:1/").commit();
        app.onCreate();
        return app;
    }

    public static ActivityController<MapCanvasActivity> startMap() {
        ActivityController<MapCanvasActivity> controller = Robolectric.buildActivity(MapCanvasActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper until cond holds, for work that background threads hand back.
    public static void waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
