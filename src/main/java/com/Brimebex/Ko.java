/*
 * A mutable coordinate with conversions between WGS84 lon/lat, Swiss LV03 metres and a map's pixel
 * grid, plus great-circle distance and parsing of a server point. Each Calc method writes its
 * result into this object's X and Y and leaves Z alone. CalcLlToPix and CalcPixToLl are inverses
 * of each other. Both choose Swiss or Web Mercator from the map's CalcSys and scale by its
 * PixelBreiteMeter.
 */
package com.Brimebex;

import Helpers.Constants;

import java.io.Serializable;

public class Ko implements Serializable { // Koordinate: X = Laenge (lon), Y = Breite (lat), Z = Segment
    private static final long serialVersionUID = 1L;

    public double X = 0;
    public double Y = 0;
    public int Z = 0;

    // Ursprung des Schweizer Kachelrasters (LV03, linke obere Ecke)
    private static final double SWISS_ORIGIN_E = 420000.0;
    private static final double SWISS_ORIGIN_N = 350000.0;
    // Web-Mercator: halber Erdumfang in Metern (Ursprung links oben bei -/+ diesem Wert)
    private static final double MERCATOR_HALBER_UMFANG = 20037508.342789244;

    public Ko(){X=0;Y=0;Z=0;}
    public Ko(double _X, double _Y){X= _X; Y= _Y; Z=0;}

    public void CopyFrom(Ko Source){X= Source.X; Y= Source.Y; Z = Source.Z;}

    /**
     * Distanz in Metern auf dem Grosskreis (Haversine, Constants.ErdRadius in km).
     */
    public int DistanceTo(Ko Ziel) {
        double lat1 = Y * Constants.deg2rad;
        double lat2 = Ziel.Y * Constants.deg2rad;
        double dLat = lat2 - lat1;
        double dLon = (Ziel.X - X) * Constants.deg2rad;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Constants.ErdRadius is in km, so it is scaled by 1000 and rounded to whole metres;
        // identical points give 0.
        return (int) Math.round(Constants.ErdRadius * 1000.0 * c);
    }

    /**
     * WGS84 (lon/lat) nach Schweizer Landeskoordinaten LV03: X = Ost (y), Y = Nord (x).
     * Naeherungsformeln von swisstopo (Genauigkeit ca. 1 m).
     */
    public void CalcLlToSwiss(double lon, double lat) {
        // Degrees are converted to arc seconds, shifted by a fixed reference and divided by 10000,
        // which gives the small auxiliary values the polynomials expect.
        double phi = (lat * 3600.0 - 169028.66) / 10000.0;
        double lambda = (lon * 3600.0 - 26782.5) / 10000.0;

        X = 600072.37
                + 211455.93 * lambda
                - 10938.51 * lambda * phi
                - 0.36 * lambda * phi * phi
                - 44.54 * lambda * lambda * lambda;

        Y = 200147.07
                + 308807.95 * phi
                + 3745.25 * lambda * lambda
                + 76.63 * phi * phi
                - 194.56 * lambda * lambda * phi
                + 119.79 * phi * phi * phi;
    }

    /**
     * Schweizer Landeskoordinaten LV03 (Swiss.X = Ost, Swiss.Y = Nord) nach WGS84: X = lon, Y = lat.
     */
    public void CalcSwissToLl(Ko Swiss) {
        double y = (Swiss.X - 600000.0) / 1000000.0;
        double x = (Swiss.Y - 200000.0) / 1000000.0;

        double lambda = 2.6779094
                + 4.728982 * y
                + 0.791484 * y * x
                + 0.1306 * y * x * x
                - 0.0436 * y * y * y;

        double phi = 16.9023892
                + 3.238272 * x
                - 0.270978 * y * y
                - 0.002528 * x * x
                - 0.0447 * y * y * x
                - 0.0140 * x * x * x;

        // lambda and phi come out in units of 10000 arc seconds. Multiplying by 100/36 converts
        // them to degrees, so 3.6 gives 10°.
        X = lambda * 100.0 / 36.0;
        Y = phi * 100.0 / 36.0;
    }

    /**
     * lon/lat in Pixel des Kachelrasters der Karte umrechnen (Pixel 0/0 = linke obere Ecke,
     * Kachel = floor(Pixel / KachelBreite)). Das Raster ist durch CalcSys und PixelBreiteMeter
     * gegeben: "Swiss" = LV03-Meter ab SWISS_ORIGIN, alle anderen ("OSM", "Lok", ...) =
     * Web-Mercator-Meter ab der linken oberen Weltecke.
     */
    public void CalcLlToPix(double lon, double lat, MapInfo Karte) {
        if (Karte.CalcSys.equals("Swiss")) {
            // A separate Ko receives the LV03 result, so this object's fields are written only
            // with the final pixel values.
            Ko swiss = new Ko();
            swiss.CalcLlToSwiss(lon, lat);
            X = (swiss.X - SWISS_ORIGIN_E) / Karte.PixelBreiteMeter;
            // Pixel rows grow downward, so Y is measured south from the grid's top edge. With
            // PixelBreiteMeter 10, swiss.Y 340000 gives Y 1000.
            Y = (SWISS_ORIGIN_N - swiss.Y) / Karte.PixelBreiteMeter;
        } else {
            // Latitude is clamped to ±85.05112878 so that tan and log stay finite near the poles.
            double breite = Math.max(-85.05112878, Math.min(85.05112878, lat));
            double mx = lon * Constants.deg2rad * MapInfo.ERD_RADIUS_MERCATOR;
            double my = Math.log(Math.tan(Math.PI / 4 + breite * Constants.deg2rad / 2)) * MapInfo.ERD_RADIUS_MERCATOR;
            // Adding half the circumference moves the origin to the left world edge. Lon 0 gives
            // mx 0, so X is 20037508.34 / PixelBreiteMeter, and lat 0 likewise puts Y at the same
            // value.
            X = (mx + MERCATOR_HALBER_UMFANG) / Karte.PixelBreiteMeter;
            Y = (MERCATOR_HALBER_UMFANG - my) / Karte.PixelBreiteMeter;
        }
    }

    /**
     * Umkehrung von CalcLlToPix: Pixel des Kachelrasters nach lon/lat (X = lon, Y = lat).
     */
    public void CalcPixToLl(double px, double py, MapInfo Karte) {
        if (Karte.CalcSys.equals("Swiss")) {
            Ko swiss = new Ko(SWISS_ORIGIN_E + px * Karte.PixelBreiteMeter, SWISS_ORIGIN_N - py * Karte.PixelBreiteMeter);
            CalcSwissToLl(swiss);
        } else {
            double mx = px * Karte.PixelBreiteMeter - MERCATOR_HALBER_UMFANG;
            double my = MERCATOR_HALBER_UMFANG - py * Karte.PixelBreiteMeter;
            X = mx / MapInfo.ERD_RADIUS_MERCATOR * Constants.rad2deg;
            // Reverses the Mercator step: exp and atan turn the northing back into a latitude in
            // radians, and rad2deg converts it to degrees.
            Y = (2 * Math.atan(Math.exp(my / MapInfo.ERD_RADIUS_MERCATOR)) - Math.PI / 2) * Constants.rad2deg;
        }
    }

    /**
     * Liest einen komprimierten Punkt vom Server: "lon,lat", je genau 6 Dezimalen mit '.',
     * z.B. "8.540000,47.380000". Setzt nur X und Y; Z bleibt (Segment des Aufrufers).
     */
    public void UncompressKoordinate(String Komprimiert) {
        String[] teile = Komprimiert.trim().split(",");
        // Anything other than exactly two parts, or a part that is not a number, leaves X and Y
        // unchanged. Both parts are parsed before either is assigned, so a half update cannot
        // happen.
        if (teile.length == 2) {
            try {
                double lon = Double.parseDouble(teile[0]);
                double lat = Double.parseDouble(teile[1]);
                X = lon;
                Y = lat;
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
