/*
 * Plain JUnit tests of the coordinate math in Ko and Ko2: great-circle distance in metres, the
 * round trip between longitude/latitude and Swiss LV03 metres, conversion of longitude/latitude
 * into tile-grid pixels for the calc systems "OSM", "Lok" and "Swiss", and parsing of the server's
 * "lon,lat" point text. No Android runtime is involved.
 */
package com.Brimebex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Regeln von Ko: Distanz, Schweizer Landeskoordinaten, Pixel im Kachelraster je CalcSys und
// das komprimierte Punktformat des Servers.
public class KoTest {

    @Test
    public void distanceIsGreatCircleInMetres() {
        // ein Breitengrad = ErdRadius * pi / 180
        assertEquals(111195, new Ko(8.0, 46.0).DistanceTo(new Ko(8.0, 47.0)), 1);
        // Zuerich HB - Bern Bahnhof, ca. 95.5 km
        assertEquals(95500, new Ko(8.5402, 47.3782).DistanceTo(new Ko(7.4391, 46.9490)), 500);
        // Two identical points must give exactly zero, with no tolerance.
        assertEquals(0, new Ko(8.5, 47.5).DistanceTo(new Ko(8.5, 47.5)));
    }

    @Test
    public void swissGridLv03RoundTrip() {
        // alte Sternwarte Bern = Nullpunkt 600000 / 200000
        Ko ch = new Ko();
        ch.CalcLlToSwiss(7.438632, 46.951083);
        // Both axes may be off by 2 m, which covers rounding in the approximation formulas.
        assertEquals(600000, ch.X, 2);
        assertEquals(200000, ch.Y, 2);

        ch.CalcLlToSwiss(8.54, 47.38);
        Ko ll = new Ko();
        ll.CalcSwissToLl(ch);
        // 1e-5 degrees is roughly one metre, so the round trip through LV03 must be nearly
        // lossless.
        assertEquals(8.54, ll.X, 1e-5);
        assertEquals(47.38, ll.Y, 1e-5);
    }

    @Test
    public void llToPixFollowsTheGridOfEachCalcSys() {
        Ko p = new Ko();

        MapInfo osm = new MapInfo();
        osm.CalcSys = "OSM";
        // Level 2 has 1024 pixels per side, so longitude 0 and the equator both land at the
        // middle, 512.
        osm.PixelBreiteMeter = MapInfo.MERCATOR_METER_STUFE0 / 4; // Stufe 2: 1024 Pixel
        p.CalcLlToPix(0, 0, osm);
        assertEquals(512, p.X, 1e-6);
        assertEquals(512, p.Y, 1e-6);
        // 85.05112878 is the Web Mercator latitude limit, so (-180, limit) maps to the top-left
        // corner. Y gets a looser tolerance because this latitude is rounded.
        p.CalcLlToPix(-180, 85.05112878, osm);
        assertEquals(0, p.X, 1e-6);
        assertEquals(0, p.Y, 1e-3);

        // "Lok" (Partnerkarten) rechnet im selben Mercator-Raster
        MapInfo lok = new MapInfo();
        lok.CalcSys = "Lok";
        lok.PixelBreiteMeter = osm.PixelBreiteMeter;
        // Longitude 90 lies three quarters of the way across: 1024 * (90 + 180) / 360 = 768.
        p.CalcLlToPix(90, 0, lok);
        assertEquals(768, p.X, 1e-6);

        // Schweiz: LV03-Meter ab 420000 / 350000, 2.5 m pro Pixel
        MapInfo st = new MapInfo();
        st.CalcSys = "Swiss";
        st.PixelBreiteMeter = 2.5;
        // The Bern observatory gives LV03 600000/200000, so X = (600000 - 420000) / 2.5 = 72000
        // and Y = (350000 - 200000) / 2.5 = 60000. Pixel Y grows as the LV03 northing falls.
        p.CalcLlToPix(7.438632, 46.951083, st);
        assertEquals((600000 - 420000) / 2.5, p.X, 1);
        assertEquals((350000 - 200000) / 2.5, p.Y, 1);
    }

    @Test
    public void uncompressReadsServerPointFormatAndKeepsSegment() {
        Ko2 k = new Ko2(0, 0, 7);
        // Locale.ROOT keeps the dot as the decimal separator, whatever the default locale of the
        // machine running the test.
        k.UncompressKoordinate(String.format(java.util.Locale.ROOT, "%.6f,%.6f", 8.540000, 47.380000));
        assertEquals(8.54, k.X, 1e-9);
        assertEquals(47.38, k.Y, 1e-9);
        // Z comes from the constructor and is left alone; parsing sets only X and Y.
        assertEquals(7, k.Z);

        // kaputtes Feld: Punkt bleibt unveraendert
        k.UncompressKoordinate("abc,47.1");
        // Since "abc" cannot be parsed, X keeps 8.54 from the previous call.
        assertEquals(8.54, k.X, 1e-9);
    }
}
