/*
 * Tests the screen that edits an own tour saved on the phone: its title, folder and type. Each
 * test restarts the app, saves tours to the phone through eigeneTour, opens the description page
 * or the edit screen with an intent, and then reads the phone copy back with loadTourFromHandy.
 * Folder choices come from the own tours already saved, and the last folder used is remembered in
 * the prefs. The last test checks that the map's new reading of the own tours leaves a list that
 * another screen is still going through as it was.
 */
package com.Brimebex.KonfigTouren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;
import com.Brimebex.TestSupport;
import com.Brimebex.TourBeschrieb.TourBeschrieb;

import Helpers.SpinAdapter;
import Records.AllePoisRecord;
import Records.AlleTourenRecord;
import Records.TourDetailRecord2;

import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class EigeneTourSpeichernHandyTest {

    @After
    public void stopMaps() {
        // Runs after every test so that maps started here do not carry over.
        TestSupport.stopMaps();
    }

    private static TourDetailRecord2 eigeneTour(String id, String titel, String ordner) {
        // Builds a private tour with type number "2" and the given folder, and saves it to the
        // phone so that loadTourFromHandy finds it by id.
        TourDetailRecord2 tour = TestSupport.privateTour(id, titel);
        tour.Beschrieb = "Aufgezeichnet";
        tour.Ordner = ordner;
        tour.ArtNr = "2";
        tour.Art = "Wanderungen.";
        tour.saveTourOnHandy(true);
        return tour;
    }

    // Opens the tour's description page as a list of own tours would: the tour is in TourenDetails.
    private static TourBeschrieb openTourBeschrieb(String id) {
        // The description page reads the tour from TourenDetails, so the phone copy is put there
        // first; opening again after an edit therefore reloads the saved version.
        GPSTracks.getInstance().globalRef.TourenDetails.put(id, TourDetailRecord2.loadTourFromHandy(id));
        Intent intent = new Intent(GPSTracks.getInstance(), TourBeschrieb.class);
        intent.putExtra("BackButtonTitle", R.string.sz_Karte_);
        intent.putExtra("TrackId", id);
        intent.putExtra("ArtNr", "2");
        intent.putExtra("privateWwwTour", true);
        // setup takes the activity through create, start and resume; the idle that follows lets
        // posted work finish before the views are read.
        TourBeschrieb beschrieb = Robolectric.buildActivity(TourBeschrieb.class, intent).setup().get();
        TestSupport.idle();
        return beschrieb;
    }

    private static String spinnerKey(Spinner spinner) {
        // The spinners hold SpinAdapter items, and key is the stored value rather than the label
        // shown.
        return ((SpinAdapter) spinner.getSelectedItem()).key;
    }

    @Test
    public void changedTitleAndFolderAreSeenWhenTheTourIsOpenedAgain() {
        TestSupport.restartApp(null);
        TestSupport.startMap();
        eigeneTour("USER_100", "Aufzeichnung 1", "");
        eigeneTour("USER_200", "Pilatus", "Berge");

        TourBeschrieb beschrieb = openTourBeschrieb("USER_100");
        View aendern = beschrieb.findViewById(R.id.TourBeschriebAendern);
        assertEquals(View.VISIBLE, aendern.getVisibility());
        aendern.performClick();
        IntentForResult started = shadowOf(beschrieb).getNextStartedActivityForResult();
        assertEquals(EigeneTourSpeichernHandy.class.getName(), started.intent.getComponent().getClassName());
        // The edit screen is expected to be started for a result with request code 27.
        assertEquals(27, started.requestCode);

        EigeneTourSpeichernHandy edit = Robolectric.buildActivity(EigeneTourSpeichernHandy.class, started.intent).setup().get();
        EditText titel = edit.findViewById(R.id.TourName);
        assertEquals("Aufzeichnung 1", titel.getText().toString());
        Spinner ordner = edit.findViewById(R.id.TourenOrdner);
        // A tour with an empty folder preselects the empty key.
        assertEquals("", spinnerKey(ordner));
        // The folders of the own tours are offered.
        ordner.setSelection(1);
        // Position 1 is the folder of the other own tour.
        assertEquals("Berge", spinnerKey(ordner));
        titel.setText("Rigi Rundweg");
        ((Spinner) edit.findViewById(R.id.TourenArt)).setSelection(2);
        // Type position 2 is saved as ArtNr "4"; saving finishes the screen.
        edit.findViewById(R.id.TourSpeichern).performClick();
        assertTrue(edit.isFinishing());

        TourBeschrieb wieder = openTourBeschrieb("USER_100");
        assertEquals("Rigi Rundweg", ((TextView) wieder.findViewById(R.id.Titel)).getText().toString());

        // After a restart the phone copy holds the change, and the edit screen shows it.
        TestSupport.restartApp(null);
        TourDetailRecord2 gespeichert = TourDetailRecord2.loadTourFromHandy("USER_100");
        assertEquals("Rigi Rundweg", gespeichert.Titel);
        assertEquals("Berge", gespeichert.Ordner);
        assertEquals("4", gespeichert.ArtNr);
        // Saving also sets both modify stamps above 0.
        assertTrue(gespeichert.PrModify > 0 && gespeichert.OrdnerModify > 0);
        // The same intent is reused after the restart, so the screen reloads the tour from the
        // phone copy.
        edit = Robolectric.buildActivity(EigeneTourSpeichernHandy.class, started.intent).setup().get();
        assertEquals("Rigi Rundweg", ((EditText) edit.findViewById(R.id.TourName)).getText().toString());
        assertEquals("Berge", spinnerKey(edit.findViewById(R.id.TourenOrdner)));
        assertEquals("4", spinnerKey(edit.findViewById(R.id.TourenArt)));
    }

    @Test
    public void newFolderNameWinsAndIsOfferedNextTimeButAnEmptyTitleKeepsTheOldOne() {
        GPSTracks app = TestSupport.restartApp(null);
        TestSupport.startMap();
        eigeneTour("USER_300", "Napf", "");
        eigeneTour("USER_301", "Chasseral", "");

        Intent intent = new Intent(app, EigeneTourSpeichernHandy.class);
        intent.putExtra("BackButtonTitle", R.string.sz_zurueck);
        intent.putExtra("TrackId", "USER_300");
        // Opened directly with only a track id, without the description page.
        EigeneTourSpeichernHandy edit = Robolectric.buildActivity(EigeneTourSpeichernHandy.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.TourName)).setText("  ");
        ((EditText) edit.findViewById(R.id.NeuerTourenOrdnerName)).setText(" Jura 2026 ");
        // The title holds only spaces and the new folder name has spaces around it: the old title
        // is kept, and the folder is trimmed, stored in the tour and remembered as
        // LetzterTourenOrdner.
        edit.findViewById(R.id.TourSpeichern).performClick();

        TourDetailRecord2 gespeichert = TourDetailRecord2.loadTourFromHandy("USER_300");
        assertEquals("Napf", gespeichert.Titel);
        assertEquals("Jura 2026", gespeichert.Ordner);
        assertEquals("Jura 2026", TestSupport.prefs().getString("LetzterTourenOrdner", ""));

        // A tour without folder is offered the last folder.
        intent.putExtra("TrackId", "USER_301");
        // A tour without a folder gets the last folder used preselected.
        edit = Robolectric.buildActivity(EigeneTourSpeichernHandy.class, intent).setup().get();
        assertEquals("Jura 2026", spinnerKey(edit.findViewById(R.id.TourenOrdner)));

        // An unknown tour closes the screen without saving anything.
        intent.putExtra("TrackId", "USER_999");
        // An id with no phone copy finishes the screen during setup and writes nothing.
        edit = Robolectric.buildActivity(EigeneTourSpeichernHandy.class, intent).setup().get();
        assertTrue(edit.isFinishing());
        assertEquals(null, TourDetailRecord2.loadTourFromHandy("USER_999"));
    }

    @Test
    public void theMapsNewReadingOfTheOwnToursLeavesAListInUseWhole() {
        GPSTracks app = TestSupport.restartApp(null);
        eigeneTour("USER_400", "Napf", "");
        eigeneTour("USER_401", "Chasseral", "Jura");
        // A screen goes through the own tours, as this one does for its folders ...
        List<AlleTourenRecord> inGebrauch = app.globalRef.AllePhoneTouren;
        List<AllePoisRecord> poisVorher = app.globalRef.AllePhonePois;
        Iterator<AlleTourenRecord> zeilen = inGebrauch.iterator();
        // The iterator stands after the first element, like a screen in the middle of its loop.
        zeilen.next();
        // ... while the map, at its first tick, reads the phone's tours and POIs anew on a thread.
        TestSupport.startMap();
        // The map replaces AllePhonePois with a new list object on its thread, so a new reference
        // shows that the new reading has finished.
        TestSupport.waitFor(() -> app.globalRef.AllePhonePois != poisVorher, 10000);
        // The old iterator must still give the second tour and then end; the list object in use
        // must not have been changed while it was being read.
        zeilen.next();
        assertFalse(zeilen.hasNext());
        assertEquals(2, app.globalRef.AllePhoneTouren.size());
    }
}
