/*
 * Robolectric tests of the app start. The first test restarts the app, opens the map screen
 * through TestSupport and checks that the map, POI and touch layers are present, along with a set
 * of views found by numeric id, that the data-field view is visible and that the map has already
 * been laid out. The second test checks that when no "Server" preference is set,
 * Application.onCreate builds Href2 with https. After each test the maps are stopped so that the
 * next test starts fresh.
 */
package com.Brimebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.Brimebex.MapCanvas.MapCanvasDatenfelder;
import com.Brimebex.MapCanvas.MapCanvasMapView;
import com.Brimebex.MapCanvas.MapCanvasMassstabView;
import com.Brimebex.MapCanvas.MapCanvasPoiView;
import com.Brimebex.MapCanvas.MapCanvasTouchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopMaps() {
        // Stops the map screens so that a map left from this test cannot write its position when
        // it pauses during a later test.
        TestSupport.stopMaps();
    }

    @Test
    public void appStartsToItsMapScreen() {
        TestSupport.restartApp(null);
        MapCanvasActivity activity = TestSupport.startMap().get();

        assertTrue(activity.findViewById(R.id.MapCanvas) instanceof MapCanvasMapView);
        assertTrue(activity.findViewById(R.id.MapPoi) instanceof MapCanvasPoiView);
        assertTrue(activity.findViewById(R.id.MapTouch) instanceof MapCanvasTouchView);
        // Each id must resolve to a view; the message names the id that is missing.
        for (int button : new int[] {7000, 7001, 7003, 7004, 7021}) {
            assertNotNull("button " + button, activity.findViewById(button));
        }
        assertTrue(activity.findViewById(7007) instanceof MapCanvasMassstabView);
        View felder = activity.findViewById(7008);
        assertTrue(felder instanceof MapCanvasDatenfelder);
        assertEquals(View.VISIBLE, felder.getVisibility());
        // A width above zero shows that a layout pass has run, not just that the view was
        // inflated.
        assertTrue(((MapCanvasMapView) activity.findViewById(R.id.MapCanvas)).getWidth() > 0);
    }

    @Test
    public void withoutAServerSettingTheAppTalksToItsServerOverHttps() {
        // commit writes the removal before onCreate reads the preferences below.
        TestSupport.prefs().edit().remove("Server").commit();
        GPSTracks app = (GPSTracks) RuntimeEnvironment.getApplication();
        // onCreate is called directly to rerun the start-up path with the changed preferences. The
        // assertion message is the actual Href2, so a failing run shows the value that was built.
        app.onCreate();
        assertTrue(app.globalRef.Href2, app.globalRef.Href2.startsWith("https://"));
    }
}
