/*
 * Converts between pixel positions, tile numbers and tile names, builds download URLs and local
 * file paths for tiles, and encodes or decodes stored tile images. A MapInfo drives every path:
 * its CalcSys ("OSM", "Lok" or other) and its FlacheStruktur flag choose the layout, and Path,
 * Prefix, Layer, DateiFormat and TileKey fill it in. Downloads pass through Verschluesseln, which
 * transforms every third byte with a key before writing and records a sig entry. Entschluesseln
 * reads the file back and undoes the same bytes; both sides need the same key and the same -1 or
 * non -1 flag to restore the original bytes.
 */
package com.Brimebex;

import Helpers.Constants;

import Records.MapInfoSig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Kachel { // X/Y Kachelnr des Kachelrasters

    public double X = 0; //Kachelnummer Spalte 0..n
    public double Y = 0; //Kachelnummer Zeile 0..n
    public double XOffset = 0; //OffsetPunkt innerhalb der Kachel
    public double YOffset = 0;

    /**
     * Breite is the square tile edge in pixels. For example, x=600, y=300 and Breite=256 give X=2,
     * Y=1, XOffset=88 and YOffset=44. Because floor is used, x=-10 gives X=-1 and XOffset=246.
     */
    public void PixToKachelNummer(double x, double y,int Breite) {
        X = Math.floor(x / Breite);
        Y = Math.floor(y / Breite);
        XOffset = x - X * Breite;
        YOffset = y - Y * Breite;
    }

    public static String KachelNummerToName(double x, double y, MapInfo myMapInfo) { //berechnet Kachel Namen und Pfad
        // The OSM test comes first, so FlacheStruktur is ignored for OSM maps. For x=5, y=12 the
        // flat layout gives "005-012" and the default layout gives "005/012"; OSM and Lok give
        // "Layer/5/12".
        if(myMapInfo.CalcSys.equals("OSM")){
            return String.format("%d/%d/%d",
                    myMapInfo.Layer,
                    (int)x,
                    (int)y
            );
        } else if(myMapInfo.FlacheStruktur) {
            return String.format("%03d-%03d", (int) x, (int) y);
        } else if(myMapInfo.CalcSys.equals("Lok")) {
            return String.format("%d/%d/%d",
                    myMapInfo.Layer,
                    (int)x,
                    (int)y);
        } else {
            return String.format("%03d/%03d", (int) x, (int) y);
        }
    }

    /**
     * Any exception, for example a null field in AktuelleKarte, is swallowed and the method
     * returns an empty string, so callers must treat "" as no URL.
     */
    public static String KachelNummerToFile(double x, double y,String AktuelleServerAdresse, MapInfo AktuelleKarte) {
        String Ergebnis ="";
        //Urls ohne und mit key
        try{
            // OSM URLs skip AktuelleServerAdresse entirely: Path is the full tile server and
            // TileKey is appended after the extension.
            if (AktuelleKarte.CalcSys.equals("OSM")) {
                Ergebnis = AktuelleKarte.Path + KachelNummerToName(x, y, AktuelleKarte) + AktuelleKarte.DateiFormat+ AktuelleKarte.TileKey;
            } else if (AktuelleKarte.FlacheStruktur) {
                Ergebnis = AktuelleServerAdresse + AktuelleKarte.Path + AktuelleKarte.Prefix + KachelNummerToName(x, y, AktuelleKarte) + AktuelleKarte.DateiFormat;
            } else {
                Ergebnis = AktuelleServerAdresse + AktuelleKarte.Path + KachelNummerToName(x, y, AktuelleKarte) + AktuelleKarte.DateiFormat;
            }
        }
        catch(Exception ignored) {

        }

        return(Ergebnis);
    }

    /**
     * Local counterpart of KachelNummerToName. OSM maps go under OSM or OCM depending on whether
     * Prefix contains "OS", Lok maps use Path plus Layer/x/y, and all others use Path plus
     * zero-padded x/y.
     */
    public static String KachelNummerToMobileFile(double x, double y, MapInfo AktuelleKarte, File szPfad) {
        String str;
        if (AktuelleKarte.CalcSys.equals("OSM")) {
            if (AktuelleKarte.Prefix.contains("OS")) {
                str = String.format("%s/OSM/%d/%d/%d%s",
                        szPfad,
                        AktuelleKarte.Layer,
                        (int)x,
                        (int)y,
                        AktuelleKarte.DateiFormat);
            } else {
                str = String.format("%s/OCM/%d/%d/%d%s",
                        szPfad,
                        AktuelleKarte.Layer,
                        (int)x,
                        (int)y,
                        AktuelleKarte.DateiFormat);
            }
        } else if (AktuelleKarte.CalcSys.equals("Lok")) {
            str = String.format("%s/%s%d/%d/%d%s",
                    szPfad,
                    AktuelleKarte.Path,
                    AktuelleKarte.Layer,
                    (int)x,
                    (int)y,
                    AktuelleKarte.DateiFormat);
        } else {
            str = String.format("%s/%s%03d/%03d%s",
                    szPfad,
                    AktuelleKarte.Path,
                    (int)x,
                    (int)y,
                    AktuelleKarte.DateiFormat);
        }
        return (str);
    }

    /**
     * Takes a name produced by KachelNummerToName and turns it into the same local path that
     * KachelNummerToMobileFile would build.
     */
    public static String KachelNameToMobileFile(String szKachelName, MapInfo myMapInfo, File szPfad) {
        //Diese Funktion gibt den Filenamen des Bildes zurueck

        String Ergebnis ="";
        String szKachelName1 = szKachelName;
        if (myMapInfo.CalcSys.equals("OSM")) {
            if (myMapInfo.Prefix.contains("OS")) {
                szKachelName1 = String.format("%s/OSM/%s%s",
                        szPfad,
                        szKachelName,
                        myMapInfo.DateiFormat);
            } else {
                szKachelName1 = String.format("%s/OCM/%s%s",
                        szPfad,
                        szKachelName,
                        myMapInfo.DateiFormat);
            }
        } else if (myMapInfo.CalcSys.equals("Lok")) {
            szKachelName1 = String.format("%s/%s%s%s",
                    szPfad,
                    myMapInfo.Path,
                    szKachelName,
                    myMapInfo.DateiFormat);
        } else {
            // Turning "-" into "/" maps a flat name such as "005-012" onto the "005/012" folder
            // layout used on the device.
            szKachelName1 = String.format("%s/%s%s%s",
                    szPfad,
                    myMapInfo.Path,
                    szKachelName.replaceAll("-", "/"),
                    myMapInfo.DateiFormat);
        }

        Ergebnis = szKachelName1;
        return (Ergebnis);
    }

    public static String GetOtpKey(String szOtp) {

        //Das Verschluesseln/Entschluesseln ist immer dasselbe

        int ichar=0;

        // The replacements run in order, so both "1" and "2" end up as "+". An empty szOtp makes
        // the modulo below throw an ArithmeticException.
        szOtp=szOtp.replaceAll("0", "#");
        szOtp=szOtp.replaceAll("3", ",");
        szOtp=szOtp.replaceAll("1", "2");
        szOtp=szOtp.replaceAll("2", "+");

        String KeyVerschluesselt = "OTP_KEY_PLACEHOLDER";
        String Key1="+";

        for(ichar=0;ichar<KeyVerschluesselt.length();ichar++){
            // Each key character is the stored character minus the cycled OTP character, plus 99,
            // minus its own index, wrapped once when above 255. The result always starts with "+".
            int iValue = KeyVerschluesselt.charAt(ichar)-szOtp.charAt(ichar % szOtp.length())+99-ichar;
            if (iValue>255) {
                iValue = iValue-256;
            }
            Key1 = Key1 + (char)iValue;
        }

        return Key1;
    }

    /**
     * Callers pass a signed byte plus 256, and the result is cast back to byte, so only the low 8
     * bits matter. Adding and then subtracting the same key character is an exact inverse: 16 with
     * key char 65 encodes to 81, and 81 decodes back to 16.
     */
    private static int GetOtpAdditive(int bZeichen, int iOffset, boolean Addieren, String szOtpKey) {
        int Ergebnis;
        if (Addieren) {
            Ergebnis = (int) bZeichen + szOtpKey.charAt(iOffset % szOtpKey.length());
            if (Ergebnis>255) {
                Ergebnis = Ergebnis-256;
            }
        } else {
            Ergebnis = (int) bZeichen - szOtpKey.charAt(iOffset % szOtpKey.length());
            if (Ergebnis<0) {
                Ergebnis = Ergebnis+256;
            }
        }
        return(Ergebnis);
    }

    /**
     * Reads to end of stream in 1 KB chunks and returns everything in one array; the stream is
     * left open for the caller.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    public static void Verschluesseln(String szDateipfad, InputStream isStream, int DownloadToSdCard,String szOtpKey)  {
        //Verschluesselt den Stream, schreibt ihn in die Datei und fuegt den Sig-Eintrag hinzu.

        byte[] bytelist = null;

        try {
            // A read failure leaves bytelist null, which skips both the encoding and the file
            // write.
            bytelist = readBytes(isStream);
        } catch (IOException ignored) {

        }

        //Das Verschluesseln ist immer dasselbe
        if (bytelist != null && bytelist.length > 1) {
            // Only indices 0, 3, 6 and so on are changed, each keyed by its own index.
            // Entschluesseln steps through the same positions, and -1 leaves the bytes unchanged
            // on both sides.
            if (DownloadToSdCard != -1) {
                int i=0;
                for (i=0; i<bytelist.length; i++) {
                    if (i % 3==0) {
                        bytelist[i] = (byte)GetOtpAdditive((int)bytelist[i]+256,i,true,szOtpKey);
                    }
                }
            }

            try {
                // Nothing is written unless Constants.checkDirectory reports the target folder as
                // usable.
                if (Constants.checkDirectory(szDateipfad)) {
                    FileOutputStream fos = new FileOutputStream(szDateipfad);
                    fos.write(bytelist);
                    fos.close();

                    //Sig-Eintrag erstellen.
                    int intPosi = szDateipfad.indexOf("Maps/K");
                    if (intPosi >-1) {
                        if (szDateipfad.length()>intPosi+11) {
                            // Takes 11 characters starting at "Maps/K"; for example,
                            // ".../Maps/K1234/005/012.jpg" yields "Maps/K1234/". Shorter paths
                            // create no sig entry.
                            String Pfad = szDateipfad.substring(intPosi,intPosi+11);
                            MapInfoSig AktuelleMapInfoSig = new MapInfoSig();
                            AktuelleMapInfoSig.SaveSigFile(Pfad, true);
                        }
                    }
                }
            }
            catch ( FileNotFoundException ignored) {
            } catch(IOException ignored) {
            }
        }

    }

    public static Bitmap Entschluesseln(File Dateipfad,int DownloadVonSd,String szOtpKey) {
        byte[] inBuffer = null;
        InputStream isStream = null;
        Bitmap bitmap = null;

        try {
            isStream = new FileInputStream(Dateipfad);
            //Datei einlesen
            long inFileSize = Dateipfad.length();
            // The buffer size is taken from the file length, and the loop below keeps reading
            // until it is full or the stream ends.
            inBuffer = new byte[(int)inFileSize];
            int inBytesRead, totalBytesRead = 0;
            try {
                while ((totalBytesRead < inBuffer.length) && (inBytesRead = isStream.read(inBuffer, totalBytesRead, inBuffer.length - totalBytesRead)) >= 0) {
                    totalBytesRead += inBytesRead;
                }
            } catch(IOException ignored) {
                inBuffer = null;
            } finally {
                try {
                    isStream.close();
                } catch (IOException ignored) {
                    inBuffer = null;
                }
            }
            // unvollstaendig gelesene Datei verwerfen
            if (inBuffer != null && totalBytesRead < inBuffer.length) {
                inBuffer = null;
            }
        } catch (FileNotFoundException ignored) {
            inBuffer = null;
        }

        if (inBuffer != null) {
            if (DownloadVonSd != -1) {
                int i=0;
                // Undoes exactly the bytes that Verschluesseln changed, using the same index-based
                // key positions.
                for (i=0; i<inBuffer.length; i=i+3) {
                    inBuffer[i] = (byte)GetOtpAdditive((int)inBuffer[i]+256,i,false,szOtpKey);
                }
            }
            //erst nach Entschluesseln kein Header drin -> JPEG
            try {
                BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
                optionsDecode.inDither = false;
                optionsDecode.inPurgeable = true;
                optionsDecode.inInputShareable = true;
                // 16 * 1024 * 8 gives a 131072-byte scratch buffer for the decoder.
                optionsDecode.inTempStorage = new byte[16 * 1024 * 8];

                // Returns null when the bytes are not a decodable image, for example after
                // decoding with the wrong key or flag.
                bitmap = BitmapFactory.decodeByteArray(inBuffer, 0, inBuffer.length, optionsDecode);
            } catch (Exception ignored) {
            }
        }
        return(bitmap);
    }

} //class Kachel
