/*
 * Sets up process-wide state when the app process starts. The Application subclass stores itself
 * in a static field and fills one shared GlobalRef with device identity, server URLs, storage
 * folders and every user setting from the private preferences file. Other code reaches this state
 * through getInstance().globalRef, so it is populated only after onCreate has run. Each value
 * comes from preferences when saved, otherwise from an in-code default; some defaults depend on
 * the device locale, the tablet resource flag and the SDK check. Map and media folders prefer
 * external storage and fall back to the app's internal files directory.
 */
package com.Brimebex;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Android creates this class once per process before any activity, which is why it can serve as
 * the holder for global state.
 */
public class GPSTracks extends Application {

    /**
     * Replaced with a fresh instance on every onCreate, so references taken before onCreate point
     * at nothing.
     */
    public GlobalRef globalRef;  //FIELDS
    private static GPSTracks singleton; // Referenz auf sich selbst

    public GPSTracks(){}

    /**
     * Returns null until onCreate has assigned the singleton.
     */
    public static GPSTracks getInstance(){return singleton; }

    @Override
    public final void onCreate() {
        super.onCreate();
        globalRef = new GlobalRef();
        // Must be set before initGlobalRef, because that method calls getInstance() on its first
        // line and would otherwise get null.
        singleton = this;
        initGlobalRef();
    }

    private void initGlobalRef(){
        Context _app = GPSTracks.getInstance().getApplicationContext();
        // All settings below are read from this one private preferences file; the same key names
        // must be used wherever they are written.
        SharedPreferences settings = this.getSharedPreferences("com.Brimebex.prefs", MODE_PRIVATE);
        File SdMapsDir;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        globalRef.Server =settings.getString("Server", "https://www.tracks-server.example/");
        // getDeviceId can return null; the Imei step below falls back to the Android ID in that
        // case.
        globalRef.DeviceId=telephonyManager.getDeviceId();

        globalRef.isSdkAb3 = Constants.isSdkAb3();
        if (getResources().getBoolean(R.bool.isTablet)) globalRef.isTablet=true; 
        else globalRef.isTablet =false;
        
        //--------------
        //Server IMEI generieren
        String AndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The server-side identifier is "gA-" plus the device ID, or plus the Android ID when
        // there is none; for example, device ID 123 gives "gA-123".
        if(globalRef.DeviceId !=null) globalRef.Imei ="gA-"+globalRef.DeviceId;
        else globalRef.Imei ="gA-"+AndroidId;

        // Server is concatenated without a separator, so it must end with "/". The default gives
        // ".../MobileApi01.aspx?Imei=gA-123&App=Swm&", and the trailing "&" lets callers append
        // further query parameters directly.
        globalRef.Href2 =globalRef.Server+"MobileApi01.aspx?Imei="+globalRef.Imei+"&";
        globalRef.Href2+="App=Swm&";

        globalRef.appContext = _app;

        // Only ever sets the flag to true here; the prefix test relies on the "gA-" form built
        // above.
        if(globalRef.Imei.contains("gA-00000000")) globalRef.isEmulator=true; //emulator

        //----------------
        //Verzeichnis Karten suchen und erstellen
        String Zustand = Environment.getExternalStorageState();

        // A read-only mount also counts, so the external path is chosen even when it cannot be
        // written. The folder and its .nomedia marker are created only when the folder does not
        // exist yet.
        if (Environment.MEDIA_MOUNTED.equals(Zustand) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Zustand)){ // extern einhaengen
            SdMapsDir = Environment.getExternalStorageDirectory();
            SdMapsDir = new File(SdMapsDir.getAbsolutePath()+"/GPS-Tracks/Maps");
            if(!SdMapsDir.exists()) {
                SdMapsDir.mkdirs();
                Constants.writeTextFile(SdMapsDir.toString()+"/.nomedia", ".nomedia"); //hindert Galery die Tile-Bilder anzuzeigen
            }
            globalRef.SdMapsDir = SdMapsDir;
        }

        //In den Einstellungen gesetztes Kartenverzeichnis
        String szSdMapsDir = settings.getString("SdMapsDir", "");
        // A non-empty saved folder overrides the external default chosen above; an empty string
        // keeps that default.
        if (szSdMapsDir.length()>0){
            SdMapsDir = new File(szSdMapsDir);
            if (!SdMapsDir.exists()){
                SdMapsDir.mkdirs();
                Constants.writeTextFile(SdMapsDir.toString()+"/.nomedia", ".nomedia");
            }
            globalRef.SdMapsDir = SdMapsDir;
        }

        // Falls back to the internal files directory only when neither external storage nor a
        // saved setting produced a folder.
        if (globalRef.SdMapsDir == null){ // sonst wird auf interen
            SdMapsDir = getFilesDir();
            SdMapsDir = new File(SdMapsDir.getAbsolutePath()+"/GPS-Tracks/Maps");
            if(!SdMapsDir.exists()) {
                SdMapsDir.mkdirs();
                Constants.writeTextFile(SdMapsDir.toString()+"/.nomedia", ".nomedia");
            }
            globalRef.SdMapsDir=SdMapsDir;
        }

        //Verzeichnis Media suchen und erstellen
        File SdMediaDir;
        // Media has no preference override, only external storage or the internal fallback.
        if (Environment.MEDIA_MOUNTED.equals(Zustand) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Zustand)){ // extern einhaengen
            SdMediaDir = Environment.getExternalStorageDirectory();
            SdMediaDir = new File(SdMediaDir.getAbsolutePath()+"/GPS-Tracks/Media");
            if(!SdMediaDir.exists()) {
                SdMediaDir.mkdirs();
                Constants.writeTextFile(SdMediaDir.toString()+"/.nomedia", ".nomedia"); //hindert Galery die Bilder anzuzeigen
            }
            globalRef.SdMediaDir = SdMediaDir;
        }

        if (globalRef.SdMediaDir == null){ // sonst wird auf interen
            SdMediaDir = getFilesDir();
            SdMediaDir = new File(SdMediaDir.getAbsolutePath()+"/GPS-Tracks/Media");
            if(!SdMediaDir.exists()) {
                SdMediaDir.mkdirs();
                Constants.writeTextFile(SdMediaDir.toString()+"/.nomedia", ".nomedia");
            }
            globalRef.SdMediaDir=SdMediaDir;
        }

        //------------
        //Karte Setup
        //Zentrum der Karte auf aktuelles Sprachland setzen
        String szLand = _app.getResources().getConfiguration().locale.getCountry().toUpperCase();

        // Defaults for any country not matched below; they apply only when the matching preference
        // has never been saved.
        String szStandardKarte = "ST";
        float dStandardx = 9.654235f;
        float dStandardy = 47.426807f;
        int iStandardZoom = 12;

        // Each country block replaces the default map type, centre and zoom. The codes are
        // compared against the uppercased locale country, so the match is case-insensitive.
        if (szLand.equals("CH")){
            szStandardKarte = "ST";
            dStandardx = 8.232083f;
            dStandardy = 46.798090f;
            iStandardZoom = 14;
        }

        if (szLand.equals("LI")){
            szStandardKarte = "ST";
            dStandardx = 9.521446f;
            dStandardy = 47.141040f;
            iStandardZoom = 13;
        }

        if (szLand.equals("DE")){
            szStandardKarte = "DE";
            dStandardx = 9.459340f;
            dStandardy = 47.670914f;
            iStandardZoom = 12;
        }

        if (szLand.equals("AT")){
            szStandardKarte = "AT";
            dStandardx = 11.435394f;
            dStandardy = 47.263650f;
            iStandardZoom = 14;
        }

        // Saved values always win over the locale-based defaults chosen above.
        globalRef.LastMapType = settings.getString("LastMapType",szStandardKarte);
        globalRef.LastZoomLevel = settings.getInt("LastZoomLevel", iStandardZoom);
        globalRef.LastPosi.X = settings.getFloat("LastPosiX", dStandardx);
        globalRef.LastPosi.Y = settings.getFloat("LastPosiY", dStandardy);
        globalRef.KuId = settings.getString("KuId", "");
        globalRef.Benutzername = settings.getString("Benutzername", "");
        globalRef.Passwort= settings.getString("Passwort", "");
        // The password is stored encoded and decoded here, keyed by KuId parsed as an integer, so
        // changing KuId without re-saving the password changes the decoded result.
        globalRef.Passwort = Constants.Entschluesseln(globalRef.Passwort, Constants.tryParseInt(globalRef.KuId));
        globalRef.Sprache = settings.getString("Sprache", "d");
        globalRef.TourenWptsLaden = settings.getString("TourenWptsLaden", "");
        globalRef.LastServerLogin = settings.getString("LastServerLogin", "2001-03-24");
        globalRef.FreigeschalteneKarten = settings.getString("FreigeschalteneKarten", "INIT");
        globalRef.KartenVomServerLaden = settings.getBoolean("KartenVomServerLaden", true);
        globalRef.OrientationLandscape = settings.getBoolean("OrientationLandscape", false);
        // Umschalten auf Landscape verhindern bei sdk1 oder Telefon
        if( !globalRef.isTablet || !globalRef.isSdkAb3) globalRef.OrientationLandscape = false;
        globalRef.KarteBewegungsrichtung = settings.getBoolean("KarteBewegungsrichtung", true);
        globalRef.ZoomInStufen = settings.getBoolean("ZoomInStufen", false);
        globalRef.PinchZoomWechseltMstNicht = settings.getBoolean("PinchZoomWechseltMstNicht", false);
        globalRef.KarteSkalieren2 = settings.getBoolean("KarteSkalieren2", true);
        globalRef.MassstabAnzeigen = settings.getBoolean("MassstabAnzeigen", true);
        globalRef.MapZentrumAnzeigen = settings.getBoolean("MapZentrumAnzeigen", true);
        globalRef.MagnetischerKompass = settings.getBoolean("MagnetischerKompass", false);
        globalRef.TrackLinienDicke = settings.getInt("TrackLinienDicke",4);
        globalRef.TrackTransparenz = settings.getInt("TrackTransparenz", 153);
        globalRef.TrackColorHauptroute = settings.getInt("TrackColorHauptroute", 5);
        globalRef.TrackColorVariante = settings.getInt("TrackColorVariante", 3);
        globalRef.TrackColorActiveLog = settings.getInt("TrackColorActiveLog", 1);

        globalRef.PartnerWahlAutomatisch = settings.getBoolean("PartnerWahlAutomatisch", true);
        globalRef.Partner = settings.getString("Partner", "");
        globalRef.WerbeLogoNamen = settings.getString("WerbeLogoNamen", "");
        globalRef.WerbeSpruch = settings.getString("WerbeSpruch", "");
        globalRef.PartnerSelected = settings.getString("PartnerSelected", "");
        globalRef.PartnerTouren = settings.getString("PartnerTouren", "");
        globalRef.PartnerPois = settings.getString("PartnerPois", "");

        globalRef.KoordinatenSystem = settings.getInt("KoordinatenSystem", 1);
        globalRef.GpsMaxUngenauigkeit = settings.getInt("GpsMaxUngenauigkeit", 100);
        globalRef.AktuellsterRelease = settings.getString("AktuellsterRelease", "?.??");
        globalRef.AufzeichnungAktiv =settings.getBoolean("AufzeichnungAktiv", false);

        globalRef.KachelCachingEinV2 =settings.getBoolean("KachelCachingEinV2", true);
        globalRef.KachelnAvailable = settings.getInt("KachelnAvailable", 200);
        globalRef.gANullFixDone = settings.getBoolean("gANullFixDone", false);
        globalRef.AnzahlDownloadVersuche = settings.getInt("AnzahlDownloadVersuche", 1);
        // The default is a run of "101@" entries, each terminated by "@"; any code that splits
        // this string expects that shape.
        globalRef.OverlayLastUpdate = settings.getString("OverlayLastUpdate", "101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@");
        globalRef.AgbTourenAkzeptiert = settings.getBoolean("AgbTourenAkzeptiert", false);

        //Openstreetmaps mit key
        globalRef.OpenstreetmapTileServer = settings.getString("OpenstreetmapTileServer","https://api.mapbox.com/v4/example-account.osm-map/");
        // Tile URLs are built by appending this key after the file name, so it must begin with the
        // "?" query separator as the default does.
        globalRef.OpenstreetmapTileKey = settings.getString("OpenstreetmapTileKey", "?access_token=MAPBOX_ACCESS_TOKEN_PLACEHOLDER");

        //Opentopomap
        globalRef.OpentopomapTileServer = settings.getString("OpentopomapTileServer", "https://api.mapbox.com/v4/example-account.topo-map/");
        globalRef.OpentopomapTileKey = settings.getString("OpentopomapTileKey", "?access_token=MAPBOX_ACCESS_TOKEN_PLACEHOLDER");

        globalRef.KartenAblaufDaten = settings.getString("KartenAblaufDaten", "");

        globalRef.SynchTourenIntervalH = settings.getInt("SynchTourenIntervalH",24); //24H
        globalRef.SynchTourenMode = settings.getInt("SynchTourenMode",1);
        // A default of 0 means that no sync has ever been recorded.
        globalRef.SynchTourenLastTime = settings.getLong("SynchTourenLastTime",0);

        //Standard Ordnername fuer Touren und Pois
        globalRef.LetzterTourenOrdner = settings.getString("LetzterTourenOrdner", "");
        globalRef.LetzteTourenKategorie = settings.getString("LetzteTourenKategorie", "");
        globalRef.LetzterPoiOrdner = settings.getString("LetzterPoiOrdner", "");
        globalRef.LetztePoiKategorie = settings.getInt("LetztePoiKategorie", 491);
        // The default folder name comes from a string resource through globalRef, so it follows
        // the device language.
        globalRef.EditorialToursOrdnername = settings.getString("EditorialToursOrdnername", globalRef.getString(R.string.sz_Redaktionelle_Touren));

        globalRef.DatenFelderAnzahl = settings.getInt("DatenFelderAnzahl", 4);
        globalRef.Datenfeld1 = settings.getInt("Datenfeld1", 0);
        globalRef.Datenfeld2 = settings.getInt("Datenfeld2", 2);
        globalRef.Datenfeld3 = settings.getInt("Datenfeld3", 16);
        globalRef.Datenfeld4 = settings.getInt("Datenfeld4", 8);

        globalRef.HikeAppCh = settings.getInt("HikeAppCh", 0);
        globalRef.VeloAppCh = settings.getInt("VeloAppCh", 0);
        globalRef.SteepCh = settings.getInt("SteepCh", 0);

        // Matches the exact strings "1" to "5" only, so values like "01" or " 1" do not set the
        // flag; it is never reset to false here.
        if(globalRef.KuId.equals("1") || globalRef.KuId.equals("2") || globalRef.KuId.equals("3") || globalRef.KuId.equals("4") || globalRef.KuId.equals("5") ) globalRef.isChrigel=true;
    }
}
