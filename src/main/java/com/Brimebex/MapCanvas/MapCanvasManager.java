/*
 * Runs the app's single map screen. The constructor finds the map, POI and touch views, builds the
 * toolbar, scale, data-field bar, message label and the Handler, then registers phone-state and
 * location listeners, restores a recording and a single track saved on the phone, and starts a
 * one-second Timer. Location callbacks feed gpsPositionGeander, which recentres the map, fills the
 * data fields, appends points to ActiveLog and adds up trip totals. mainThread runs on the Timer
 * thread and hands all view work to the Handler through arg1 codes. Recording state lives in
 * ActiveLogSegmente as "start-end;" index ranges into ActiveLog, which aufzeichnungStarten and
 * aufzeichnungStoppen extend and SaveActiveLog reads back.
 */
package com.Brimebex.MapCanvas;

import Helpers.AdSense;
import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DegreesMinutsSeconds;
import Helpers.TextViewWithBorder;
import Helpers.ViewFade;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.Ko2;
import com.Brimebex.MapCanvasActivity;
import com.Brimebex.R;
import com.Brimebex.TourBeschrieb.TourBeschriebFotos;
import com.Brimebex.TourBeschrieb.TourBeschriebTxt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * All map-screen state sits in instance fields; the constructor stores the instance in
 * globalRef.mapCanvas, and other code reaches it through that reference.
 */
public class MapCanvasManager {

	/**
	 * Shared application state, taken from the GPSTracks singleton in the constructor and used by
	 * nearly every method here.
	 */
	GlobalRef globalRef;
	public RelativeLayout mapCanvasViewGroup;
	public MapCanvasMapView mapView;
	public MapCanvasMassstabView mstView;
	public MapCanvasPoiView poiView;
	public MapCanvasTouchView touchView;
	public MapCanvasDatenfelder datenfelder;
	
	/**
	 * Map markers keyed by POI id. The constructor adds the own-position marker under
	 * "MyPosition", and gpsPositionGeander looks it up by that key. Markers created by
	 * startSingleTrack carry the track id, which is how stopSingleTrack finds them again.
	 */
	public TreeMap<String, Poi> Pois;
	
	/**
	 * Created in viewGroupEinrichten, so they are null until the constructor has called it.
	 */
	ImageView zoomOutButton, zoomInButton, lockButton, unlockButton, locateButton, zentrumView, menuButton;
	TextViewWithBorder messageLabel;
	private BitteWarten bitteWarten;
	Timer mainThreadTimer;
	Handler handler;
	/**
	 * All three hold epoch seconds. timerCount is the second from which mainThread does its next
	 * pass, timerStart is the first pass (used for the ten-second delay of the GPS-off alert), and
	 * NextCalcPhoneTourenAndPois is when the phone tours and POIs are read again.
	 */
	long timerCount = 0, NextCalcPhoneTourenAndPois=0, timerStart = 0;
	/**
	 * Eleven message levels (indices 0 to 10). displayMessage always shows the lowest index whose
	 * text is not empty, so a lower index outranks a higher one.
	 */
	String[] messageTexte = { "", "", "", "", "", "", "", "", "", "", "" };
	/**
	 * timerCount value after which mainThread clears message level 1; 0 means no expiry is
	 * pending.
	 */
	long timerDesableMessageCount = 0;
	boolean messageEin = false;
	/**
	 * Counts calls of messageKartenAbServerDeaktiviert; it is set to 99999 once the message has
	 * been retired.
	 */
	public long MeldungKachelnLadenAbServerDeaktiviertStatus = 0;
	String alertMessage = "";
	
	/**
	 * CanvasManuellSchieben true means the map no longer follows the GPS position. DisplayLocked
	 * true means the toolbar is faded out and touches on the data fields are ignored.
	 */
	public boolean CanvasManuellSchieben, DisplayLocked;
	TelephonyManager telephonyManager = null;
	PhoneStateListener phoneStateListener = null;
	/**
	 * Starts as DATA_CONNECTED and is overwritten by every data-connection callback. mainThread
	 * compares it against DATA_CONNECTED before reconnecting.
	 */
	int telephonyManagerPhoneState = TelephonyManager.DATA_CONNECTED;
	/**
	 * Set by the phone-state listener on disconnect or suspend, and cleared by mainThread once the
	 * connection is back.
	 */
	boolean internetConnectionBoxerAusfuhren = false;
	LocationManager locGpsManager = null;
	LocationListener locGpsListener = null;
	LocationManager locCellManager = null;
	LocationListener locCellListener = null;
	/**
	 * GpsAusMeldungZeigen requests the GPS-off alert; GpsAusMeldungGezeigt makes sure mainThread
	 * posts it only once per run.
	 */
	boolean GpsAusMeldungZeigen = false;
	boolean GpsAusMeldungGezeigt = false;

	/**
	 * -1 means no compass reading has arrived yet. gpsPositionGeander then always takes the GPS
	 * bearing.
	 */
	public float kompassAzimut = -1;
	float kompassAzimutAlt = -1;
	/**
	 * Mutated in place rather than replaced. A coordinate of exactly 0 is treated as "no position
	 * yet" by setCenterToLastGpsPosition and by the login check in mainThread.
	 */
	public Ko2 GpsLastValidPosition;
	/**
	 * Wall-clock milliseconds of the last accepted GPS fix; 0 until the first one arrives.
	 */
	long timeLastGpsSignalReceived = 0;
	/**
	 * Speed of the last accepted fix in km/h. It decides whether the compass or the GPS bearing
	 * gives the heading.
	 */
	double lastGpsSpeed = 0;
		
	/**
	 * Empty while no single track is drawn. startSingleTrack and stopSingleTrack test its length.
	 */
	public String SingleTrackId = "";
	public boolean isMultimediaTour = false;
	boolean AufzeihnungsPoisVorhanden = false;
	
	public boolean gotoEingeschaltet = false;
	public Poi gotoStartPoi = null, gotoEndPoi = null;
	
	public boolean ServerLoginErfolgt = false;
	public boolean bitteWartenGezeigt=false;
	boolean bitteWartenEin=false;
	long timerDesableBitteWarten=0;
	String bitteWartenDatum="";
	
	/**
	 * Every accepted fix is appended here, whether or not recording is on. The ranges in
	 * ActiveLogSegmente pick out the recorded parts.
	 */
	public ArrayList<Ko2> ActiveLog = new ArrayList<Ko2>();
	/**
	 * Each range starts inclusive and ends exclusive. The string ends in "-" while a range is open
	 * and in ";" when all ranges are closed.
	 */
	public String ActiveLogSegmente = ""; // z.B. "0-120;125-"
	public boolean AufzeichnungPoisVorhanden = false;
	public int AufzeichnungsStatus=0; // 0 = Stopp, 1 = Start
	public boolean AufzeichnungGespeichert=true;
	public String LetzterTourenName = "";
	/**
	 * timerCount value for the next periodic SaveActiveLog; 0 disables the periodic save.
	 */
	long nextActiveLogSaveTime=0;
	
	/**
	 * dataWegstrecke (km) adds up every stored point, while dataTripStrecke (km) only counts while
	 * recording is on. dataTripSekunden holds the seconds of closed recording spans. dataTripStart
	 * is the epoch second the open span began, or 0 when none is open.
	 */
	public float dataVMax=0;
	public double dataWegstrecke=0;
	public double dataTripStrecke=0;
	public float dataTripPace=0;
	public long dataTripSekunden=0;
	public double dataTripStart=0;
	public long dataTripAufstieg=0;
	public long dataTripAbstieg=0;
	/**
	 * Altitude in metres of the last height that was counted; 0 marks "not set yet".
	 */
	public int hoheAlt=0;
	public double dataGotoStreckeLastForecast=0;
	public long dataGotoStreckeZeitLastForecast=0;
	public double dataGotoMeterProSekunde=0;
	/**
	 * Heading at the last point appended to ActiveLog; the turn-angle test in gpsPositionGeander
	 * compares against it.
	 */
	double LetzterActiveLogWinkel = 0;
	
	
	/**
	 * Builds the whole screen in a fixed order: views and markers, then controls and the Handler,
	 * then listeners, then restored state, and the Timer last. Listener callbacks and Timer passes
	 * use datenfelder and handler, so both must exist before either starts.
	 */
	public MapCanvasManager() {

		// das ganze MapCanvas kommt nur einmal vor in der App, deshalb wird die
		// Referenz von überall gebraucht
		globalRef = GPSTracks.getInstance().globalRef;
		globalRef.mapCanvas = this;
		

		// MapCanvasLayout
		mapCanvasViewGroup = (RelativeLayout) globalRef.mapCanvasActivity.findViewById(R.id.MapViewGroup);
		
		// MapView
		mapView = (MapCanvasMapView) globalRef.mapCanvasActivity.findViewById(R.id.MapCanvas);

		// Pois
		Pois = new TreeMap<String, Poi>();
		// Map view and POI view keep references to each other, so both setters must run before any
		// marker is positioned.
		poiView = (MapCanvasPoiView) globalRef.mapCanvasActivity.findViewById(R.id.MapPoi);
		mapView.setPoiView(poiView);
		poiView.setMapView(mapView);
		Poi poi = new Poi(globalRef.mapCanvasActivity);
		// Own-position marker, drawn in the active-log track colour. Its key "MyPosition" is the
		// one gpsPositionGeander looks up.
		poi.create(poiView, 80, Constants.HUMAN_POI, globalRef.TrackColorActiveLog, "", "", "MyPosition", "MyPosition", false);
		// beim Start wird noch gleich die I-Position in die Karte eingemittet, das muss NACH mapView.setPoiView, poiView.setMapView und poiView.create stehen
		mapView.RequestNewMapCenter(globalRef.LastPosi.X,  globalRef.LastPosi.Y, 0, true, false);
		poi.newPosition(globalRef.LastPosi.X,  globalRef.LastPosi.Y);
		Pois.put("MyPosition", poi);
		
		
		// Creates the toolbar, the data fields and the Handler. The listener registration, the
		// restore step and the Timer below all depend on them.
		viewGroupEinrichten();

		// Touch
		touchView = (MapCanvasTouchView) globalRef.mapCanvasActivity.findViewById(R.id.MapTouch);		
		// The touch view gets the manager and both drawing views so gestures can act on the map
		// directly.
		touchView.setViewInfos(this, poiView, mapView);
		
		

		// MapView Data
		CanvasManuellSchieben = false;
		DisplayLocked = false;
		
    
    // Telefonie
    telephonyManager = (TelephonyManager) globalRef.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    initPhoneStateListener();
        
    // System Location Manager
    locGpsManager = (LocationManager) globalRef.appContext.getSystemService(Context.LOCATION_SERVICE);
    // Both fields refer to the same system location service; keeping two lets each listener be
    // registered and removed on its own.
    locCellManager = (LocationManager) globalRef.appContext.getSystemService(Context.LOCATION_SERVICE);
    // Startposition ist die zuletzt bekannte Position aus GlobalRef
    GpsLastValidPosition = new Ko2(globalRef.LastPosi.X, globalRef.LastPosi.Y);
    initLocationListener();
		mapView.massstabRefresh();

		
		
		// Aufräumen
			Date d = new Date();
			// Milliseconds now. Used for the photo cleanup and again for the age check of the
			// saved single track.
			long lJetzt = d.getTime();  // jetzt in millisekunden

			// gemerkte Fotos, welche älter sind als angegeben werden gelöscht
			File Dir = globalRef.appContext.getFilesDir();
			File[] fileList = Dir.listFiles();
			// Deletes cached tour photos older than the configured number of days, at 86,400,000
			// ms per day. Example: with TageTourenFotosCaching = 7, a "TourenFotos_" file last
			// modified more than 604,800,000 ms ago is removed.
			for (File f : fileList) {
				if ( f.getName().contains("TourenFotos_")
						&& lJetzt - f.lastModified() > 86400000L * globalRef.TageTourenFotosCaching )
					f.delete();
			}

    globalRef.adSense = new AdSense();
 
	globalRef.mapCanvasActivity.calculateServerLoginErfolgt();

	
	
    // A recording that was active when the app last ran is taken back up from the "ActiveLog" file
    // SaveActiveLog writes.
    if ( globalRef.AufzeichnungAktiv == true ) {    	
    	
    	// Rebuilds the segment string from the Z value stored on each point, with exclusive ends as
    	// aufzeichnungStoppen writes them. Example: points with Z = 0,0,0,1,1 give "0-" at the first
    	// point, "0-3;3-" when Z changes at index 3, and "0-3;3-5;" after the loop.
    	// aufzeichnungStarten below then appends "5-".
    	TourDetailRecord2 activeLogRec = TourDetailRecord2.loadTourFromHandy("ActiveLog");
    	// If nothing can be loaded, the list stays empty and recording is not restarted.
    	if ( activeLogRec != null ) {

    		int altesSegment = -1, counter=0;
    		//bestimme segment infos
        for (Ko2 einKo : activeLogRec.TourTrack) {
        	ActiveLog.add(einKo);
        	if ( altesSegment != einKo.Z ) {
        		if ( counter == 0 )
        			ActiveLogSegmente += String.valueOf(counter) + "-";
        		else
        			ActiveLogSegmente += String.valueOf(counter) + ";" + String.valueOf(counter) + "-";
        		altesSegment = einKo.Z;
        	}
        	counter++;
        }
        if ( counter > 0 ) {
			ActiveLogSegmente += String.valueOf(counter) + ";";
        }

        // Only private POIs of the saved recording are put back into PoisDetails. No map marker is
        // created for them here.
        for (PoiDetailRecord2 einPoi : activeLogRec.TourPois) {
        	if ( einPoi.privatePoi == true ) {
        		AufzeichnungPoisVorhanden = true;
        		globalRef.PoisDetails.put(einPoi.PoiId,einPoi);
        	}
        }
        // The rebuilt string ends in ";", so the status check sees no open range. The restart sets
        // dataTripStart to now and schedules the next save 300 s later. Trip seconds from before
        // the restart are not restored here, because dataTripSekunden starts at 0.
        aufzeichnungStarten();
    	}
    }

    isMultimediaTour = false;
    // A single track drawn earlier is kept in this file and redrawn on start.
    String szFile = globalRef.appContext.getFilesDir() + "/Track_SingleTrack";
    File file = new File(szFile);    
    if ( file.exists() == true ) {
    	TourDetailRecord2 trackBack = TourDetailRecord2.loadTourFromHandy("SingleTrack");
      	if ( trackBack != null ) {

      		// mehr als einen Tag alte SingleTracks nur nach Rückfrage einzeichnen
      		if ( lJetzt - file.lastModified() > 86400000L ) {
      			String frage = String.format(globalRef.getString(R.string.sz_Moechten_Sie_die_TourPwieder_in_die_Karte_einzeich),trackBack.Titel);
      			
      			Alerts.callBackMessage(handler, Constants.MESSAGE_SINGLETRACK_GO );
      			Alerts.JaNein(R.string.sz_Frage_, frage, R.string.sz_Ja_, R.string.sz_Nein_, mapView.getContext());      			
      		}
      		else {      		
      			// A recent track is registered in TourenDetails first, because startSingleTrack
      			// looks the tour up there by id.
      			globalRef.TourenDetails.put(trackBack.TrackId,trackBack);
      			startSingleTrack(trackBack.TrackId, false);
      		}
    	}                 		
    	
    }

		// Started last, so its first pass already sees the restored recording and track.
		startMainThread();
		
	}
	
  /**
   * Watches the data connection. A drop or suspension sets internetConnectionBoxerAusfuhren, and
   * mainThread acts on it once the state is DATA_CONNECTED again.
   */
  public void initPhoneStateListener() {
  	
    try {
      phoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state) 
          {

          // Every state is stored, including the reconnect, which the switch below does not
          // handle.
          telephonyManagerPhoneState = state;

         switch (state) 
            {
            case TelephonyManager.DATA_DISCONNECTED:
            	internetConnectionBoxerAusfuhren = true;
              
              break;
            case TelephonyManager.DATA_SUSPENDED:
              internetConnectionBoxerAusfuhren = true;
              
              break;
            default:
              break;
            }
          }
      };
    
    } catch(Exception Ex) {
    	
    }
    
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
  }

  
  /**
   * Checks whether the GPS provider is enabled and requests the GPS-off alert if not, or if the
   * check throws. It then creates one listener per provider and starts updates. The boolean passed
   * to gpsPositionGeander tells isBetterLocation whether a fix came from GPS (true) or from the
   * network (false).
   */
  private void initLocationListener() {		
    
		// Defaults to true, so only a successful "disabled" answer or an exception leads to the
		// alert.
		boolean gpsEingeschaltet=true;
		try {			
			 gpsEingeschaltet = locGpsManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}
		catch (IllegalArgumentException ex) {
			GpsAusMeldungZeigen = true;
		} 
		catch (Exception Ex) {
			GpsAusMeldungZeigen = true;
		}
		if ( gpsEingeschaltet == false )
			GpsAusMeldungZeigen = true;
	
  	
    // Define a listener that responds to location updates
    locGpsListener = new LocationListener() 
      {
      public void onLocationChanged(Location location) 
        {
        gpsPositionGeander(location, true);		        	
        }
    
      // Status and provider changes are ignored. The GPS-off state is only judged once, at start
      // and in startGps.
      public void onStatusChanged(String provider, int status, Bundle extras) 
        {        
        }
    
      public void onProviderEnabled(String provider) 
        {
        }
    
      public void onProviderDisabled(String provider) 
        {
        }
      };
    
    locCellListener = new LocationListener() 
      {
      public void onLocationChanged(Location location) 
        {                  
        // Called when a new location is found by the network location provider.
        gpsPositionGeander(location, false);        
        }
    
      public void onStatusChanged(String provider, int status, Bundle extras) 
        {        
        }
    
      public void onProviderEnabled(String provider) 
        {
        }
    
      public void onProviderDisabled(String provider) 
        {
        }
      };

      // Starting here means both listeners must be assigned before startGps registers them.
      startGps();
		
  }

  
  /**
   * Picks the best enabled provider for high-accuracy fixes with altitude, bearing and speed.
   * Updates come at most every 1000 ms or 5 m; network updates come every 5000 ms or 50 m. If no
   * provider qualifies, getBestProvider returns null, requestLocationUpdates throws
   * IllegalArgumentException, and the GPS-off alert is requested.
   */
  public void startGps() {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setAltitudeRequired(true);
      criteria.setBearingRequired(true);
      criteria.setCostAllowed(true);
      criteria.setPowerRequirement(Criteria.POWER_HIGH);
      criteria.setSpeedRequired(true);
      String gpsProvider = locGpsManager.getBestProvider(criteria, true);
      try {
  		locGpsManager.requestLocationUpdates(gpsProvider, 1000, 5, locGpsListener);
  	} catch (IllegalArgumentException ex) {
  		GpsAusMeldungZeigen = true;
  	} catch (Exception Ex) {
  		GpsAusMeldungZeigen = true;
  	}
      
      
  	// Network updates are a fallback, so a failure here shows no message.
  	try {
  		locCellManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 50, locCellListener);
  	} catch (IllegalArgumentException ex) {
  	} catch (Exception Ex) {
  	}
  	
  }

  /**
   * Removes both listeners. The listener objects stay assigned, so startGps can register them
   * again later.
   */
  public void stoppGps() {
      try {
  		locGpsManager.removeUpdates(locGpsListener);
  	} catch (IllegalArgumentException ex) {
  	} catch (Exception Ex) {
  	}
  	  	
      try {
  		locCellManager.removeUpdates(locCellListener);
  	} catch (IllegalArgumentException ex) {
  	} catch (Exception Ex) {
  	}
  	
      
  }


  
  /**
   * Stores every compass reading, but moves the map only while the app is active and slower than
   * SchwellwertMagnetischerKompass; at higher speed gpsPositionGeander uses the GPS bearing. A
   * reading must also differ by more than 5 degrees from the last applied one. Example: after 100,
   * a reading of 104 is ignored and 106 is applied. Because kompassAzimutAlt starts at -1, a first
   * reading of 3 (difference 4) is ignored too.
   */
  public void kompassWinkelGeandert(float Winkel) {
	kompassAzimut = Winkel;

	if ( globalRef.applicationIsActive == true ) {
		
		if ( lastGpsSpeed < globalRef.SchwellwertMagnetischerKompass ) {
			
			if ( Math.abs(kompassAzimut - kompassAzimutAlt) > 5 ) {
				kompassAzimutAlt = kompassAzimut;
				
				if ( kompassAzimut != -1) {
					mapView.GpsPositionBearing = kompassAzimut;
				}
				// Following mode recentres and rotates on the GPS position. In manual mode this
				// only happens while goto is on, so the goto line stays aligned.
				if ( CanvasManuellSchieben ==  false ) {
					mapView.RequestNewMapCenter(GpsLastValidPosition.X, GpsLastValidPosition.Y, Winkel, false, false); 
					// der mapefresh ist nötig um den track zu updaten
					mapView.mapRefreshMitTrackZeichnen(true);
				}
				else {
					if ( gotoEingeschaltet == true ) {
						mapView.RequestNewMapCenter(GpsLastValidPosition.X, GpsLastValidPosition.Y, Winkel, false, false);
						// der mapefresh ist nötig um den track zu updaten
						mapView.mapRefreshMitTrackZeichnen(true);
					}
				}
			}
		}
	}
}


	/**
	 * Handles every accepted fix: position and speed, data fields, heading choice, recentring, the
	 * weak-signal message, ActiveLog and trip totals, and the own-position marker, in that order.
	 * It is synchronized because both listeners call it.
	 */
	private synchronized void gpsPositionGeander(Location location, boolean gpsWert) {
    if ( isBetterLocation(location, gpsWert) == true ) {
    
		double GpsX = location.getLongitude();
		double GpsY = location.getLatitude();
		int GpsHoehe = (int) location.getAltitude(); 
	  
		// Example: 2.5 m/s becomes 9.0 km/h and is shown as "9.0"; 12 m/s becomes 43.2 km/h and is
		// shown as "43".
		lastGpsSpeed = location.getSpeed() * 3.6; // m/s in km/h
    
		GpsLastValidPosition.X = GpsX;
		GpsLastValidPosition.Y = GpsY;
  	  
		mapView.GpsPositionAccuracy = location.getAccuracy();

		if (lastGpsSpeed >= 0 ) {
			if ( lastGpsSpeed < 10 )
				datenfelder.preSetValue(Constants.GPS_GESCHWINDIGKEIT, String.format("%.1f", lastGpsSpeed));
			else
				datenfelder.preSetValue(Constants.GPS_GESCHWINDIGKEIT, String.format("%.0f", lastGpsSpeed));
		}

		  
		
		// Vmax ist immer gps speed
		if (lastGpsSpeed > dataVMax) {
			// Data field 1 uses the same rule as the speed: one decimal below 10, none above.
			dataVMax = (float) lastGpsSpeed;

			if ( dataVMax < 10 )
				datenfelder.preSetValue(1, String.format("%.1f", dataVMax));
			else
				datenfelder.preSetValue(1, String.format("%.0f", dataVMax));
		}

		if (location.getAccuracy() >= 0) {
			datenfelder.preSetValue(Constants.GPS_GENAUIGKEIT, String.format("%.0f", location.getAccuracy()));			
		}

				  	  
		// With a compass reading and speed below SchwellwertMagnetischerKompass the compass gives
		// the heading; otherwise the GPS bearing does. The same value rotates the map and feeds
		// the turn test for ActiveLog below.
		double Winkel = 0;	         	      		     
    if (kompassAzimut != -1) {
      if ((lastGpsSpeed >= globalRef.SchwellwertMagnetischerKompass)) { // ab dieser Geschwindigkeit gilt die GPS-Richtung
  		Winkel = location.getBearing();
  		mapView.GpsPositionBearing = location.getBearing();
      } else {
  		Winkel = kompassAzimut;
  		mapView.GpsPositionBearing = kompassAzimut;
      }
    } else {// kein Kompass vorhanden
    	Winkel = location.getBearing();
    	mapView.GpsPositionBearing = location.getBearing();
    }
    
    if ( globalRef.applicationIsActive == true ) {
    	if ( CanvasManuellSchieben == false ) {
    		mapView.RequestNewMapCenter(GpsLastValidPosition.X, GpsLastValidPosition.Y, Winkel, false, false); 
    				// der mapefresh ist nötig um den track zu updaten
    				mapView.mapRefreshMitTrackZeichnen(true);
    	}
    	else {
    		// In manual mode with goto on, the map is redrawn without recentring, so the goto line
    		// follows the moving position.
    		if ( gotoEingeschaltet == true ) {
    			// der mapefresh ist nötig um den track zu updaten
    			mapView.mapRefreshMitTrackZeichnen(true);
    		}
    	}      	
    }
    
    
    if (Winkel >= 0 ) { 
  		datenfelder.preSetValue(Constants.GPS_GRAD, String.format("%.0f", Winkel));
  		datenfelder.preSetValue(Constants.GPS_RICHTUNG, Constants.RichtungZuWinkel((int)Winkel)  );
    }
    // The height field is only written when the raw altitude differs from globalRef.Geoid.
    if ( GpsHoehe != globalRef.Geoid )
  		datenfelder.preSetValue(Constants.GPS_HOHE, String.format("%d", GpsHoehe) );
    datenfelder.preSetValue(Constants.GPS_HOHE_GENAUIGKEIT, "?");
    
    
    // Uses message level 5 with no timeout. Accuracy worse than 50 m while a recording range is
    // open shows the weak-signal text; every other fix clears level 5.
    if ( globalRef.applicationIsActive == true ) {
	    if ( mapView.GpsPositionAccuracy > 50 ) {
	    	if ( bestimmeActiveLogAufzeichnungsStatus() == 1) {
	    		displayMessage(globalRef.getString(R.string.sz_GPS_Empfang_schwach_), 5, 0);
	    	}
	    	else {
	    		displayMessage("", 5, 0);
	    	}
	    }
	    else {
	    	displayMessage("", 5, 0);
	    }
    }
    
    // in die liste activelog eintragen, wenn die GPS-Genauigkeit reicht
    if ( mapView.GpsPositionAccuracy <= globalRef.GpsMaxUngenauigkeit) {
    
      boolean punktImActiveLogSpeichern = false;
      Date d = new Date();
      Ko2 PunktKo = new Ko2(GpsX, GpsY, (int)d.getTime()); 
            
      
      PunktKo.Zeit = Constants.secSeit1970();
      
      // The stored height is the raw altitude plus globalRef.Geoid.
      PunktKo.Hohe = globalRef.Geoid + GpsHoehe;
      
      // 99999 stands for "no previous point". The first fix therefore passes the distance test,
      // and the check further down keeps it out of the totals.
      double distance=99999;
      if ( ActiveLog.size() > 0 ) {
    	// letzte Position im activelog, hat den Index ActiveLog.size - 1, weil index beginnt bei null
        Ko2 LetzterPunktKo = ActiveLog.get(ActiveLog.size() - 1);
    
        distance = PunktKo.DistanceTo(LetzterPunktKo);
      }
      
      
      // A heading of exactly 0 uses distance alone. Otherwise a point is stored after 10 ×
      // SchwellwertAbstand of straight travel, or once the sideways offset tan(turn) × distance
      // reaches SchwellwertAbstand. Example with a threshold of 10 m: a 30° turn over 20 m gives
      // 11 m, so the point is stored; a 2° turn over 20 m gives 0, so it waits until 100 m have
      // been covered.
      if (Winkel == 0) {
        if ( distance >= globalRef.SchwellwertAbstand) {
          punktImActiveLogSpeichern = true;
        }
      } else {
        // Anzahl Meter die erlaubt sind: WinkelAbstand
        // anzahl grad, welche er gedreht hat, seit dem letzten Punkt: dWinkelDifferenz
        double dWinkelDifferenz;
        dWinkelDifferenz = Math.abs(LetzterActiveLogWinkel - Winkel);
        int WinkelAbstand;
        WinkelAbstand = (int) Math.abs(Math.tan(Math.PI / 180 * dWinkelDifferenz) * distance);
    
        if ( (distance >= globalRef.SchwellwertAbstand * 10) || ( WinkelAbstand >= globalRef.SchwellwertAbstand)) {
          punktImActiveLogSpeichern = true;
        }
      }
    
    
      if ( punktImActiveLogSpeichern == true ) {
        
    	ActiveLog.add(PunktKo);
    	
    	LetzterActiveLogWinkel = Winkel;
    
        // Strecke totalisieren und strecke zur tour
        if ( distance < 99999) {
          dataWegstrecke += distance / 1000;
          datenfelder.preSetValue(Constants.TAG_WEGSTRECKE, datenfelder.getKmDoubleValue(dataWegstrecke));
          
          if (AufzeichnungsStatus == Constants.AufzeichnungsStatus_Ein) {
            dataTripStrecke += distance / 1000;
          }

          // The trip field is refreshed even while not recording, which just shows the unchanged
          // total.
          datenfelder.preSetValue(Constants.TRIP_WEGSTRECKE, datenfelder.getKmDoubleValue(dataTripStrecke));
          
          // Hoehendifferenzen
          if (hoheAlt != 0) {// wenn die Differenz zum zuletzt gespeicherten Punkt
            // mindestens SchwellwertHohe ist, dann wird sie berücksichtigt
            if (AufzeichnungsStatus == Constants.AufzeichnungsStatus_Ein) {
              int HoheDiff;
              HoheDiff = GpsHoehe - hoheAlt;
              if (Math.abs(HoheDiff) >= globalRef.SchwellwertHohe) {
                if (HoheDiff > 0) {
                  dataTripAufstieg += HoheDiff;
                  datenfelder.preSetValue(Constants.TRIP_AUFSTIEG_M, String.format("%d", dataTripAufstieg));
                } else {
                  dataTripAbstieg += HoheDiff * -1;
                  datenfelder.preSetValue(Constants.TRIP_ABSTIEG_M, String.format("%d", dataTripAbstieg));
                }
                hoheAlt = GpsHoehe;
              }
            }
          } else {// erster Punkt
            hoheAlt = GpsHoehe;
          }
    
        }
      }
    
    }
    
    // The marker also moves in the background while a multimedia tour is drawn.
    if ( (globalRef.applicationIsActive == true) || (isMultimediaTour == true) ) {
    	Poi poi = Pois.get("MyPosition");
    	
        poi.newPosition(GpsX,GpsY);
    }
    
    }
	}


	/**
	 * GPS fixes are always accepted and stamp timeLastGpsSignalReceived. Network fixes are
	 * accepted only before the first GPS fix or more than 120 s after the last one. Example: with
	 * a GPS fix at 1,000,000 ms, a network fix at 1,100,000 ms is rejected (980,000 ≤ 1,000,000),
	 * while one at 1,130,000 ms is accepted.
	 */
	protected boolean isBetterLocation(Location location, boolean gpsWert) {
  	Date d = new Date();

  	boolean brc = true;
  	
  	if ( gpsWert == true )  {
  		timeLastGpsSignalReceived = d.getTime(); // ms
  	}
  	else {
  		// Netzwerkpositionen nur verwenden, wenn seit 2 Minuten kein GPS-Signal kam
  		if ( timeLastGpsSignalReceived != 0 ) {
  			if ( d.getTime() - 120 * 1000 <= timeLastGpsSignalReceived )
  				brc = false;   			
  		}
  	}
    
		return brc;
 
  	}
 
  
  
  /**
   * Returns true and switches back to following mode when a fix is known. If either coordinate is
   * 0 it shows an alert and leaves the mode unchanged. The toolbar and crosshair are refreshed in
   * both cases.
   */
  public boolean setCenterToLastGpsPosition() {
  	boolean brc = false;

  	if ( ( GpsLastValidPosition.X != 0) && ( GpsLastValidPosition.Y != 0) ) {
  		brc = true;
  		CanvasManuellSchieben = false;
  		mapView.RequestNewMapCenter(GpsLastValidPosition.X, GpsLastValidPosition.Y, 0, true, true );  		
  	}
  	else {
      Alerts.Ok(R.string.sz_Letzte_GPS_Position_nicht_gefunden_, R.string.sz_Seit_dem_letzten_Mal_starten_von_GPS_Tracks_hatte_,mapView.getContext());
  	}

  	refreshToolbarItems();
  	zentrumRefresh();
  	
  	return brc;
  }
  
  // ************** ********************************************************************************
  
  
  public void startMainThread() {
    // A cancelled java.util.Timer cannot be rescheduled, so each start creates a new one after
    // cancelling the old. The task runs on the Timer's own thread once per second after a
    // one-second delay, which is why mainThread posts all view work to the Handler.
    if ( mainThreadTimer != null ) mainThreadTimer.cancel();
    mainThreadTimer = new Timer("mapUpdate");
    mainThreadTimer.scheduleAtFixedRate(new TimerTask() { public void run() { mainThread(); } }, 1000, 1000);
  }
  public void stoppMainThread() {
    mainThreadTimer.cancel();
  }
  /**
   * The lJetzt >= timerCount gate runs the body at most once per wall-clock second. Example: a
   * pass at second 1000 sets timerCount to 1001, so a fixed-rate catch-up run still inside second
   * 1000 does nothing.
   */
  private void mainThread() {
        
  	Date d = new Date();
  	long lJetzt = d.getTime() / 1000;  // jetzt in sekunden
  	
  	// On the first pass both values are set to now, so the body runs at once and timerStart marks
  	// the start.
  	if ( timerCount == 0 ) 
  		timerStart = timerCount = lJetzt;
  	        
	if (lJetzt >= timerCount ) {
				
      	timerCount = lJetzt + 1;
      	
      	// NextCalcPhoneTourenAndPois starts at 0, so the first pass reads the phone tours and
      	// POIs, and the next read comes 86,400 s later.
      	if ( NextCalcPhoneTourenAndPois < lJetzt ) {
      		
      		NextCalcPhoneTourenAndPois = lJetzt + 24 * 3600;
      		GlobalRef.ReadAllePhoneTourenAndAllePhonePoisAsThread();      		
      	}
      	
      				
		// Applying the requested map centre touches views, so it is posted to the Handler instead
		// of being done on the Timer thread.
		if ( mapView.NewMapCenterRequested == true ) {
			Message msg = new Message();
			msg.arg1 = Constants.MESSAGE_SET_NEW_MAP_CENTER;  // neues Kartenzentrum setzen
			handler.sendMessageDelayed(msg, 1);
		}
		
		
		// Only level 1 has a timeout. Example: displayMessage(..., 1, 15) at timerCount 2000 sets
		// 2015, and the first pass with timerCount above 2015 clears the text, letting a
		// lower-priority level show again.
		if ( timerDesableMessageCount != 0) {
			if (timerCount > timerDesableMessageCount) {
				timerDesableMessageCount = 0;

				// nur die Meldung der Stufe 1 wird weggenommen
				displayMessage("",1,0);
				
			}
		}
		
	

				
		// diese message muss derart verspatet werden, weil der bitte warten-dialog aus dem main view-bildschirm
		// heraus keinen bezug hat
		if ( (bitteWartenEin == true) && (timerCount > timerDesableBitteWarten) ) {
			// Cleared before posting, so the stop message is sent once, 5 s after the start set
			// timerDesableBitteWarten.
			bitteWartenEin = false;
			Message msg = new Message();
			msg.arg1 = Constants.MESSAGE_BITTEWARTEN_STOP;
			handler.sendMessageDelayed(msg, 1);
		}
	    
		
		if ( (GpsAusMeldungZeigen == true) && (GpsAusMeldungGezeigt == false) ) {
			// The GPS-off alert waits until more than 10 s after the first pass.
			if ( timerCount > timerStart + 10 ) {
				GpsAusMeldungGezeigt = true;
				Message msg = new Message();
				msg.arg1 = Constants.MESSAGE_KEIN_GPS;
				handler.sendMessageDelayed(msg, 1);

			}
		}			
		
		
	// While recording, the log is saved every 300 s on a new thread so the Timer is not blocked.
	// When there is nothing to save, the next save time still moves forward.
	if (( nextActiveLogSaveTime != 0 ) && (timerCount > nextActiveLogSaveTime )) {  
		nextActiveLogSaveTime = timerCount + 300;
		
		if ((ActiveLog.size() > 0) || (AufzeichnungPoisVorhanden == true)) {
			new Thread(new Runnable() {
	            public void run() {
	                SaveActiveLog();
	            }
	        }).start();
		}
	}  
		
		
		
		// nach einem Verbindungsunterbruch den ConnectionBoxer starten, sobald wieder verbunden

		if ( ( internetConnectionBoxerAusfuhren == true ) && (telephonyManagerPhoneState == TelephonyManager.DATA_CONNECTED  ) && ( globalRef.applicationIsActive == true ) ) {
			// Cleared first, so the connection step runs once per drop. It only runs when maps are
			// loaded from the server.
			internetConnectionBoxerAusfuhren = false;
			
			if (globalRef.KartenVomServerLaden == true) {
				Constants.internetConnectionBoxingGo( globalRef.KartenVomServerLaden, globalRef.Href2, 5);
			}
		}

  		
		// wenn noch nicht eingeloggt, dann bitte warten meldung (einmal pro Tag)
  	    if ( (timerCount > 3) && (ServerLoginErfolgt == false) ) {
  	      // Neither bitteWartenGezeigt nor bitteWartenDatum is reset in this class, so the welcome
  	      // dialog appears at most once per run and at most once per calendar day.
  	      if ( (bitteWartenGezeigt == false) && (bitteWartenEin==false)  ) {

  	    	  String bwJetzt = Constants.zeitJetzt("yyyy-MM-dd");
  	    	  if ( bwJetzt.equals(bitteWartenDatum) == false ) {

  	    		  bitteWartenDatum = bwJetzt;
  	    		bitteWartenEin = true;
  	    		bitteWartenGezeigt = true;
              	timerDesableBitteWarten = timerCount + 5;
              	Message msg = new Message();        	
              	msg.arg1 = Constants.MESSAGE_BITTEWARTEN_START;
              	handler.sendMessageDelayed(msg, 1);
              }
  	    		
  			}
  	      
  	      // login und general infos
  	      if ( ( (ServerLoginErfolgt == false) &&
  	   	       (GpsLastValidPosition.X != 0) && (GpsLastValidPosition.Y != 0) ) || globalRef.isEmulator ) {

  	    	if (globalRef.isEmulator)	{
    	    		GpsLastValidPosition.X = 9.285389;
    	    		GpsLastValidPosition.Y = 47.0936566;
	  	    }
  	    	  
				// Set before startGetGeneralInfos so the next pass does not start a second login.
				ServerLoginErfolgt = true;
			
				globalRef.LastServerLogin = Constants.zeitJetzt("yyyy-MM-dd");
				
				globalRef.mapCanvasActivity.startGetGeneralInfos();
				
  	      }
  	    }

  	    // The data fields are only filled while the screen is active and at least one field is
  	    // configured.
  	    if (  (globalRef.applicationIsActive == true) && ( globalRef.DatenFelderAnzahl > 0 ) ) {
    		datenfelder.preSetValue(Constants.ACTIV_LOGPOINTS, String.format("%d", ActiveLog.size()) );
        

    		Ko2 KoPosi;    
    		DegreesMinutsSeconds KoX = new DegreesMinutsSeconds();
    	  DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();
            
    	  KoPosi = new Ko2 ();
    	  KoPosi.CopyFrom(globalRef.LastPosi);    	  
    	  KoX.kalkuliereVonDezimalgrad(KoPosi.X);
    	  KoY.kalkuliereVonDezimalgrad(KoPosi.Y);
    	  
    	  Ko swiss = new Ko();
          swiss.CalcLlToSwiss(KoPosi.X, KoPosi.Y);
        
          // Center-Koordinaten anzeigen
          switch ( globalRef.KoordinatenSystem ) {
          	case 0: // dezimal
          		datenfelder.preSetValue(Constants.KARTE_KOX, String.format("%s°",KoX.DezimalGrad_TextFeld) );
          		datenfelder.preSetValue(Constants.KARTE_KOY, String.format("%s°",KoY.DezimalGrad_TextFeld) );
          		break;
          	case 1: // dezimalminuten
          		datenfelder.preSetValue(Constants.KARTE_KOX, String.format("%s° %s'",KoX.GradDezimalMinuten_Grad_TextFeld, KoX.GradDezimalMinuten_Dezimalminuten_TextFeld) );
          		datenfelder.preSetValue(Constants.KARTE_KOY, String.format("%s° %s'",KoY.GradDezimalMinuten_Grad_TextFeld, KoY.GradDezimalMinuten_Dezimalminuten_TextFeld) );
          		break;
          	case 2: // sexagesimal
          		datenfelder.preSetValue(Constants.KARTE_KOX, String.format("%s° %s' %s\"",KoX.GradMinutenDezimalsekunden_Grad_TextFeld, KoX.GradMinutenDezimalsekunden_Minuten_TextFeld, KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld) );
          		datenfelder.preSetValue(Constants.KARTE_KOY, String.format("%s° %s' %s\"",KoY.GradMinutenDezimalsekunden_Grad_TextFeld, KoY.GradMinutenDezimalsekunden_Minuten_TextFeld, KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld) );
          		break;
          	case 3: // schweiz
          		// The grid values are cast to int, dropping any fraction, and padded to six
          		// characters.
          		datenfelder.preSetValue(Constants.KARTE_KOX, String.format( "%6d", (int)swiss.X) );
              datenfelder.preSetValue(Constants.KARTE_KOY, String.format( "%6d", (int)swiss.Y) );
          		break;
        	}  
        
        
          // GPS-Koordinaten anzeigen
    	  KoPosi.CopyFrom(GpsLastValidPosition);
    
            KoX.kalkuliereVonDezimalgrad(KoPosi.X);
    	  KoY.kalkuliereVonDezimalgrad(KoPosi.Y);
    	  
    	  	swiss.CalcLlToSwiss(KoPosi.X, KoPosi.Y);    	  
            
            switch ( globalRef.KoordinatenSystem ) {
              	case 0: // dezimal
              		datenfelder.preSetValue(Constants.GPS_KOX, String.format("%s°",KoX.DezimalGrad_TextFeld) );
              		datenfelder.preSetValue(Constants.GPS_KOY, String.format("%s°",KoY.DezimalGrad_TextFeld) );
              		break;
              	case 1: // dezimalminuten
              		datenfelder.preSetValue(Constants.GPS_KOX, String.format("%s° %s'",KoX.GradDezimalMinuten_Grad_TextFeld, KoX.GradDezimalMinuten_Dezimalminuten_TextFeld) );
              		datenfelder.preSetValue(Constants.GPS_KOY, String.format("%s° %s'",KoY.GradDezimalMinuten_Grad_TextFeld, KoY.GradDezimalMinuten_Dezimalminuten_TextFeld) );
              		break;
              	case 2: // sexagesimal
              		datenfelder.preSetValue(Constants.GPS_KOX, String.format("%s° %s' %s\"",KoX.GradMinutenDezimalsekunden_Grad_TextFeld, KoX.GradMinutenDezimalsekunden_Minuten_TextFeld, KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld) );
              		datenfelder.preSetValue(Constants.GPS_KOY, String.format("%s° %s' %s\"",KoY.GradMinutenDezimalsekunden_Grad_TextFeld, KoY.GradMinutenDezimalsekunden_Minuten_TextFeld, KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld) );
              		break;
              	case 3: // schweiz
              		datenfelder.preSetValue(Constants.GPS_KOX, String.format("%6d", (int)swiss.X) );
              		datenfelder.preSetValue(Constants.GPS_KOY, String.format("%6d", (int)swiss.Y) );
              		break;
            }                     
                 


            SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
			datenfelder.preSetValue(Constants.UHRZEIT, formater.format(new Date()));
			
			
          // Reisezeit = bisherige Tripsekunden + laufende Aufzeichnung
          double tempSek = 0;
          if ( dataTripSekunden + dataTripStart != 0 ) {
          	// nun die aufzeichnung
          	if ( dataTripStart != 0 )
          		tempSek = (long) (dataTripSekunden + (Constants.secSeit1970() - dataTripStart));                
            // nun die pause
            else
            tempSek = dataTripSekunden;
          }
          
          datenfelder.preSetValue(Constants.TRIP_STOPPUHR_SEC, datenfelder.getZeitValue(tempSek));
          
          // Pace in minutes per km. It keeps its last value while the trip distance is 0.
          if (dataTripStrecke != 0) {
          	dataTripPace = (float) ((tempSek / 60) / dataTripStrecke);                      
          }
          
          // pace in minuten pro kilometer
            
          int intMin = (int)Math.floor(dataTripPace);
          // Splits the pace into whole minutes and seconds. Example: 1650 s over 5 km is 27.5 min
          // / 5 = 5.5, giving intMin 5, intSek 30, shown as "5:30".
          int intSek = (int)Math.floor((float)60 * (dataTripPace - (float)intMin));
          
          // A pace above 99 minutes per km is not written.
          if ( intMin <= 99 )
          	datenfelder.preSetValue(Constants.TRIP_PACE, String.format("%d:%02d", intMin, intSek));

        datenfelder.repaintAll(false);
        }

                            
                    
  	}
    
  }


  /**
   * Shared by the locate button. In manual mode it recentres on the GPS position; in following
   * mode, when no background mode is needed, it asks whether to quit, and a yes arrives as
   * MESSAGE_APP_BEENDEN with arg2 = 1.
   */
  public void goToLastGpsPosition() {
  	if ( CanvasManuellSchieben == true ) {
  		setCenterToLastGpsPosition();
  	}
  	else if ( globalRef.mapCanvasActivity.isBackgroundModeNotwendig() == false ) {
  		globalRef.getString(R.string.sz_Mochten_Sie_GPS_Tracks_beenden_);
  		String frage = globalRef.getString(R.string.sz_Mochten_Sie_Brimebex_beenden_);
  		Alerts.callBackMessage(handler, Constants.MESSAGE_APP_BEENDEN);
  		Alerts.JaNein(R.string.sz_Frage_, frage, R.string.sz_Ja_, R.string.sz_Nein_, mapView.getContext());
  	}
  }


  /**
   * Stops the map following the GPS position and updates the toolbar and crosshair to match.
   */
  public void switchToManuellSchieben() {
  	CanvasManuellSchieben = true;
  	refreshToolbarItems();
  	zentrumRefresh();
  }


  /**
   * While locked, it hides the scale and shows the unlock button. After 2 s the Handler's case 0
   * fades the button (if still locked) and posts the scale back 2 s later, so the scale returns
   * about 4 s after the request.
   */
  public void askUnlockingDisplay() {
  	if ( DisplayLocked == true ) {
  		mstView.setVisibility(View.INVISIBLE);
  		unlockButton.setVisibility(View.VISIBLE);
  		Message msg = new Message();
  		msg.arg1 = 0;  // unlock-Button nach 2 sec ausblenden
  		handler.sendMessageDelayed(msg, 2000);
  	}
  }


  private void unlockFadeOut() {
  	Message msg = new Message();
  	msg.arg1 = Constants.MESSAGE_MSTVIEW_VISIBLE;  // Massstab wieder einblenden
  	handler.sendMessageDelayed(msg, 2000);
  	if ( DisplayLocked == true ) {
  		ViewFade vf = new ViewFade(unlockButton, 500);
  		vf.FadeOut();
  	}
  }


  /**
   * The centre crosshair is visible only when MapZentrumAnzeigen is on and the map is in manual
   * mode; any other combination hides it.
   */
  public void zentrumRefresh() {
  	if ( ( (CanvasManuellSchieben == false) && (zentrumView.getVisibility() == View.VISIBLE) )
  			|| ( (globalRef.MapZentrumAnzeigen == false) && (zentrumView.getVisibility() == View.VISIBLE) ) ) {
  		zentrumView.setVisibility(View.INVISIBLE);
  	}
  	if ( (globalRef.MapZentrumAnzeigen == true) && (CanvasManuellSchieben == true) && (zentrumView.getVisibility() != View.VISIBLE) ) {
  		zentrumView.setVisibility(View.VISIBLE);
  	}
  }

	
	/**
	 * Shows or hides the data-field bar and moves the message label below it. The offset is 48 ×
	 * KartenScale pixels, e.g. 96 px at a scale of 2.0, or 0 when no fields are configured.
	 */
	public void datenfelderRepaint() {

		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) messageLabel.getLayoutParams();

		if ( globalRef.DatenFelderAnzahl > 0 ) {			
			datenfelder.setVisibility(View.VISIBLE);
			
			datenfelder.repaintAll(true);
			
			rParams.topMargin = (int) (48.0f * globalRef.KartenScale);			
		}
		else {
			datenfelder.setVisibility(View.INVISIBLE);
			
			rParams.topMargin = 0;
		}					
	}
	
	
	
	/**
	 * Does nothing when already locked. The lock button is only visible in following mode, where
	 * the locate button is already hidden, so fading these four leaves only the map. The idle
	 * timer is disabled so the screen stays on.
	 */
	public void lockDisplayPressed() {
		
	if ( DisplayLocked == false ) {
		DisplayLocked = true;

		ViewFade menuFade = new ViewFade(menuButton, 500);
  	menuFade.FadeOut();
  	
		ViewFade zoomInFade = new ViewFade(zoomInButton, 500);
  	zoomInFade.FadeOut();
  	
		ViewFade zoomOutFade = new ViewFade(zoomOutButton, 500);
  	zoomOutFade.FadeOut();
  	
		ViewFade lockFade = new ViewFade(lockButton, 500);
  	lockFade.FadeOut();
  	  		
		globalRef.mapCanvasActivity.setIdleTimerDisabled();
		mapView.massstabRefresh();
	}
	}

	
	/**
	 * refreshToolbarItems, called after DisplayLocked is cleared, brings the faded buttons back
	 * for the current mode.
	 */
	public void unlockDisplayPressed() {
		DisplayLocked = false;
    unlockButton.setVisibility(View.INVISIBLE);
		globalRef.mapCanvasActivity.tryStopIdleTime();
		refreshToolbarItems();
		
		mapView.massstabRefresh();
	}
	
	
	
	/**
	 * Maps the touch x to a 1-based field number over equal-width fields. Example: an 800 px bar
	 * with 4 fields gives 200 px each, so x = 450 gives 2, then 3. The editor is opened for a
	 * result under IntentDatenfeldEdit; touches are ignored while the display is locked.
	 */
	public void datenfelderPressed(float PosX, float PosY) {
		if ( DisplayLocked == false ) {

			if ( globalRef.DatenFelderAnzahl > 0 ) {

			int i = (int) (PosX / (datenfelder.getWidth() / globalRef.DatenFelderAnzahl));			
			i++;
			
			//================================================================================
      Bundle b = new Bundle();
			Intent intent = new Intent(globalRef.mapCanvasActivity , DatenfeldEdit.class);
			// int ID hat den BACKBUTTON TEXT
			b.putInt("BackButtonTitle", R.string.sz_Karte_);      			
      b.putInt("feldNummer", i);			
      intent.putExtras(b);
      globalRef.mapCanvasActivity.startActivityForResult(intent, Constants.IntentDatenfeldEdit);
			//================================================================================
			}
		}
	}
	
	
	
	
	/**
	 * pStufe must be 0 to 10. Storing "" clears that level. The Handler reads messageTexte at
	 * delivery time, so the label shows whatever that level holds then. Example: with level 5's
	 * weak-signal text showing, displayMessage(text, 1, 15) shows level 1 for about 15 s, after
	 * which mainThread clears it and level 5 shows again.
	 */
	public void displayMessage(String pText, int pStufe, int pDauerSekunden) {

  	
	boolean timerSetzen = false;
	
	// Meldung in die Stufe reinspeichern
	messageTexte[pStufe] = pText;
	int i;
	
	
	// die erste nicht leere Stufe wird angezeigt
	for ( i=0; i< messageTexte.length; i++ ) {
		if ( messageTexte[i].length() > 0 ) {
		 	Message messageText = new Message();
		 	messageText.arg1 = 2;
		 	messageText.arg2 = i; 					
		 	handler.sendMessageDelayed(messageText, 1);
		 	messageEin = true;
			// A timeout is set only when the level just written is the one now shown, so a
			// lower-priority timed message gets no expiry.
			if ( (pDauerSekunden != 0) && (pStufe == i) )
				timerSetzen = true;
			// Leaves the loop as if by break; the loop increment then makes i 1000, which the
			// check below reads as "a text was found".
			i=999;
		}
	}
	
	
	// erst wenn alle Texte leer sind, wird aufgeräumt
	if ( (i < 999) && (messageEin == true) ) {
		messageEin = false;

		Message msg = new Message();
		msg.arg1 = 1;  // meldung ausblenden			
		handler.sendMessageDelayed(msg, 10);			
		
	}		
	

  	if ( (pDauerSekunden != 0) && (timerSetzen == true) ) {
  		timerDesableMessageCount = timerCount + pDauerSekunden;
  	}
	
	}
	private void messageLabelFadeOut() {
  	ViewFade vf = new ViewFade(messageLabel, 1000);
  	vf.FadeOut();
	}

	
	
	/**
	 * Manual mode shows menu, zoom and locate and hides lock. Following mode shows menu, zoom and
	 * lock and hides locate. Lock and locate share one spot on screen. Nothing changes while
	 * locked.
	 */
	public void refreshToolbarItems() {
		if ( DisplayLocked == false ) {
			if ( CanvasManuellSchieben == true ) {

				menuButton.setVisibility(View.VISIBLE);
				zoomInButton.setVisibility(View.VISIBLE);
    		zoomOutButton.setVisibility(View.VISIBLE);
    		locateButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.INVISIBLE);
			}
			else {
				
				if ( DisplayLocked == true ) {
					menuButton.setVisibility(View.INVISIBLE);
					zoomInButton.setVisibility(View.INVISIBLE);
        	zoomOutButton.setVisibility(View.INVISIBLE);
 				}
				else {
					menuButton.setVisibility(View.VISIBLE);
					zoomInButton.setVisibility(View.VISIBLE);
        	zoomOutButton.setVisibility(View.VISIBLE);
				}

				
        locateButton.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.VISIBLE);
			}
		}
	}
	

  
	/**
	 * Builds every overlay control in code. The bottom buttons are chained with LEFT_OF from the
	 * right edge: menu, zoom-out, zoom-in, then lock and locate in the same slot. The fixed ids
	 * matter because the LEFT_OF rules refer to them. The Handler is created at the end, on the
	 * constructor's thread.
	 */
	private void viewGroupEinrichten() {
		
		if ( Constants.isSdkAb3() == true ) {
			globalRef.mapCanvasActivity.actionBarHide();
		}
		
    menuButton = new ImageView(globalRef.mapCanvasActivity);
    menuButton.setId(7021);
    menuButton.setImageResource(R.drawable.menu_overflow);
    menuButton.setClickable(true);
    menuButton.setHapticFeedbackEnabled(true);
		
    RelativeLayout.LayoutParams lpMenu = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lpMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    mapCanvasViewGroup.addView(menuButton,lpMenu);
    
    menuButton.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    		globalRef.mapCanvasActivity.showMainMenu();
      }
    });    

		
		zoomOutButton = new ImageView(globalRef.mapCanvasActivity);
		zoomOutButton.setId(7000);
		zoomOutButton.setImageResource(R.drawable.lupe_minus);
		zoomOutButton.setClickable(true);
		zoomOutButton.setHapticFeedbackEnabled(true);
    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.LEFT_OF, menuButton.getId());
    mapCanvasViewGroup.addView(zoomOutButton,lp);    
    
    zoomOutButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mapView.zoomOutPressed();
      }
    });


		zoomInButton = new ImageView(globalRef.mapCanvasActivity);
    zoomInButton.setId(7001);
    zoomInButton.setImageResource(R.drawable.lupe_plus);
    zoomInButton.setClickable(true);
    zoomInButton.setHapticFeedbackEnabled(true);    

    RelativeLayout.LayoutParams lpIn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpIn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lpIn.addRule(RelativeLayout.LEFT_OF, zoomOutButton.getId());
    mapCanvasViewGroup.addView(zoomInButton,lpIn);
    
    zoomInButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mapView.zoomInPressed();
      }
    });


    lockButton = new ImageView(globalRef.mapCanvasActivity);
    lockButton.setId(7003);
    lockButton.setImageResource(R.drawable.lock);
    lockButton.setClickable(true);
    lockButton.setVisibility(View.VISIBLE);
    lockButton.setHapticFeedbackEnabled(true);

    RelativeLayout.LayoutParams lpLock = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpLock.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lpLock.addRule(RelativeLayout.LEFT_OF, zoomInButton.getId());
    mapCanvasViewGroup.addView(lockButton,lpLock);
    
    lockButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	lockDisplayPressed();
      }
    });



    locateButton = new ImageView(globalRef.mapCanvasActivity);
    locateButton.setId(7004);
    locateButton.setImageResource(R.drawable.locate);
    locateButton.setClickable(true);
    locateButton.setVisibility(View.INVISIBLE);
    locateButton.setHapticFeedbackEnabled(true);

    RelativeLayout.LayoutParams lpLocate = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // Same anchor as the lock button; refreshToolbarItems shows exactly one of the two.
    lpLocate.addRule(RelativeLayout.LEFT_OF, zoomInButton.getId());
    mapCanvasViewGroup.addView(locateButton,lpLocate);
    
    locateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	goToLastGpsPosition();
      }
    });  

        
    unlockButton = new ImageView(globalRef.mapCanvasActivity);
    unlockButton.setId(7005);
    unlockButton.setImageResource(R.drawable.unlock);
    unlockButton.setClickable(true);
    unlockButton.setVisibility(View.INVISIBLE);
    unlockButton.setHapticFeedbackEnabled(true);

    RelativeLayout.LayoutParams lpUnlock = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpUnlock.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lpUnlock.addRule(RelativeLayout.ALIGN_RIGHT);
    mapCanvasViewGroup.addView(unlockButton,lpUnlock);
    
    unlockButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	unlockDisplayPressed();
      }
    });

    // Zentrum
    
    zentrumView = new ImageView(globalRef.mapCanvasActivity);
    zentrumView.setId(7006);
    zentrumView.setImageResource(R.drawable.zentrum);
    zentrumView.setClickable(false);
    zentrumView.setVisibility(View.INVISIBLE);
    zentrumView.setHapticFeedbackEnabled(false);
    
    RelativeLayout.LayoutParams lpZentrum = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpZentrum.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lpZentrum.addRule(RelativeLayout.CENTER_VERTICAL);
    mapCanvasViewGroup.addView(zentrumView,lpZentrum);	
    
    refreshToolbarItems();
    
    // MASSSTAB
		int mstMargin = (int) (3.0f * globalRef.KartenScale + 0.5f); 
		mstView = new MapCanvasMassstabView(globalRef.mapCanvasActivity, mstMargin);
		mstView.setId(7007);
		mstView.setClickable(false);
		mstView.setVisibility(View.VISIBLE);
		mstView.setHapticFeedbackEnabled(false);
		RelativeLayout.LayoutParams lpMst = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpMst.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpMst.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapCanvasViewGroup.addView(mstView,lpMst);
		
		
    // DATENFELDER
    datenfelder = new MapCanvasDatenfelder(globalRef.mapCanvasActivity);
    datenfelder.setId(7008);
    datenfelder.setClickable(false);
    datenfelder.setVisibility(View.VISIBLE);
    datenfelder.setHapticFeedbackEnabled(false);
    
    RelativeLayout.LayoutParams lpDatenfelder = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpDatenfelder.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lpDatenfelder.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    mapCanvasViewGroup.addView(datenfelder,lpDatenfelder);	

    // Only ACTION_DOWN opens the field editor. Returning false leaves the event unconsumed.
    datenfelder.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
      	switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	        	datenfelderPressed(event.getX(), event.getY());
	        	break;
	        }
        }
      	return false;
      }
  });    
    
    
    
    
    // MESSAGE
    messageLabel = new TextViewWithBorder(globalRef.mapCanvasActivity);        
    messageLabel.setId(7011);
    messageLabel.setBorder(2, Color.DKGRAY );
    messageLabel.setBackgroundColor( Color.argb(255, 250, 128, 114) );
    messageLabel.setTextColor(Color.BLACK);
    messageLabel.setTextSize(14);
    messageLabel.setSingleLine(true);
    messageLabel.setGravity(Gravity.RIGHT);
    int pad = (int) (3.0f * globalRef.KartenScale + 0.5f); 
    messageLabel.setPadding(pad, pad, pad, pad); 
  	messageLabel.setClickable(false);
  	messageLabel.setVisibility(View.INVISIBLE);
  	messageLabel.setHapticFeedbackEnabled(false); 
    
    RelativeLayout.LayoutParams lpMessageLabel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpMessageLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lpMessageLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mapCanvasViewGroup.addView(messageLabel,lpMessageLabel);
		
    // The same 48 × KartenScale offset datenfelderRepaint applies, so the label starts below the
    // field bar.
    if ( globalRef.DatenFelderAnzahl > 0 ) {
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) messageLabel.getLayoutParams();
			rParams.topMargin = (int) (48.0f * globalRef.KartenScale);						
		}

    
    
		// Receives the UI work posted from the Timer thread, the listeners and the Alerts
		// callbacks, and dispatches on arg1. Codes 0, 1 and 2 are plain numbers; the rest come
		// from Constants. For question callbacks, arg2 = 1 means yes.
		handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.arg1) {
	        	case 0: // unlock Fadeout
	        		unlockFadeOut();
	        		break;
	        		
	        	case 1: // MessagelabelFadeout		            
	        		messageLabelFadeOut();
	        		break;
	        		
	        	case 2: // Message anzeigen 
	        		// arg2 is the message level. If that level was cleared before delivery, the
	        		// label is left as it is.
	        		String s = messageTexte[msg.arg2];
	        		if ( s.length() > 0 ) {
	        			messageLabel.setText(s);
	        			
	        			if ( messageLabel.getVisibility() != View.VISIBLE ) {
				        	ViewFade vf = new ViewFade(messageLabel, 200);
				        	vf.FadeIn();
	        			}
	        		}
	        		break;
	        		
	        	case Constants.MESSAGE_BITTEWARTEN_START: { // bitteWartenEin
		        	// Shows a five-second progress dialog; mainThread posts the stop message 5 s
		        	// later.
		        	bitteWarten = new BitteWarten(globalRef.mapCanvasActivity, R.string.sz_Herzlich_willkommen_, R.string.sz_Brimebex_fuers_iPhone_wird_konfiguriert_, -1);
		        	bitteWarten.zeigeSekundenProgress(5);
	        		break;	        	
	        		}
		        	
	        	case Constants.MESSAGE_BITTEWARTEN_STOP: { // bitteWartenAus
		        	bitteWarten.stoppMeldung();
	        		break;
	        		} 	  	      		
    			
	        	case Constants.MESSAGE_MSTVIEW_VISIBLE: { // Massstab wieder einblenden
	        		mstView.setVisibility(View.VISIBLE);  	             	  		
        		
	        		break;
	             	}  	
	             	
	        	// Yes reloads the file and draws the track. Any other answer deletes the saved
	        	// track so the question does not come back.
	        	case Constants.MESSAGE_SINGLETRACK_GO: { // frage, ob singleTrack nochmals eingezeichnet werden soll
		          	//Ja?
		          	if ( msg.arg2 == 1 ) {
		                TourDetailRecord2 trackBack = TourDetailRecord2.loadTourFromHandy("SingleTrack");
		              	if ( trackBack != null ) {
		              		globalRef.TourenDetails.put(trackBack.TrackId,trackBack);
		              		startSingleTrack(trackBack.TrackId, false);
		              		globalRef.mapCanvas.mapView.mapRefreshBrutForce();
		              	}                 		
		          	}
		          	else {
		          		TourDetailRecord2.deleteTourOnHandy("SingleTrack");
		          	}
		          	break;
	        		} 		             	
	          
	        		
	        	case Constants.MESSAGE_SET_NEW_MAP_CENTER: { // neues Kartenzentrum setzen
	        		mapView.setNewMapCenter();
		        	
	        		break;
	             	}               		        			        			        			        				
	        	        		
	        	case Constants.MESSAGE_KEIN_GPS: { // Meldung: GPS-Empfänger ausgeschaltet
	        		Alerts.Ok(R.string.sz_Information_,R.string.sz_GPS_Empfaenger_ausgeschaltet_,mapView.getContext());
	        		break;
	             	}
		        	
	        		
	        	case Constants.MESSAGE_MIT_ARG2: { // nur einfache Meldung mit arg2 als Nachrichttexte
	        		Alerts.Ok(R.string.sz_Information_,msg.arg2,mapView.getContext());
	        		break;
	        		}
	          
	        		
	        	case Constants.MESSAGE_APP_BEENDEN: // Frage: App beenden?
      		
		          	//Ja?
		          	if ( msg.arg2 == 1 ) {
		          		globalRef.mapCanvasActivity.endActivity();
		          	}
		          	break;
	                
		        // Yes stores the acceptance in the preferences so the question is not asked again;
		        // no removes the track that triggered it.
		        case Constants.MESSAGE_AGB_TOUREN_AKZEPTIEREN: { // Frage: wegen TourenAGB und Routenführung
		          	//Ja?
		          	if ( msg.arg2 == 1 ) {
		                  
								SharedPreferences appPrefs = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
								SharedPreferences.Editor appSettings = appPrefs.edit();
								
								globalRef.AgbTourenAkzeptiert = true;
								appSettings.putBoolean("AgbTourenAkzeptiert", globalRef.AgbTourenAkzeptiert);
								appSettings.commit();
		          	}
		          	else {
		          		stopSingleTrack();
		          	}
		          	break;
	        		}  		          
	          
		        // alertMessage is one shared field, so a later call made before delivery replaces
		        // the text shown here.
		        case Constants.MESSAGE_MIT_ARG2_TXT: { // nur einfache Meldung mit string als Nachrichttexte
		        		Alerts.Ok(R.string.sz_Information_,alertMessage,mapView.getContext());
		        		break;
	        		}  	        		
		          
	        	case Constants.MESSAGE_MAP_AND_MASSSTAB_REFRESH: { // map refresh und massstab refresh
	        		globalRef.mapCanvas.mapView.mapRefreshBrutForce();
		        	globalRef.mapCanvas.mapView.massstabRefresh();
		        	break;
	             	}        		
	             	
	        	// alertMessage carries the POI id here. The phone vibrates once, then the photo
	        	// screen opens if the POI has photos, otherwise the text screen.
	        	case Constants.MESSAGE_ACTION_PLAY_MMPOI: {// vibrate und anzeigen
	                globalRef.MultiMediaAktiv = true;
	                
	                String poiId = alertMessage;
	                Vibrator mVibrator;
	                mVibrator = (Vibrator) globalRef.appContext.getSystemService(Context.VIBRATOR_SERVICE);
	                // Pause, vibrieren, Pause, vibrieren (ms)
	                long[] pattern = { 1500, 500, 200, 500, 0 };
	                // -1: das Muster wird nur einmal abgespielt
	                mVibrator.vibrate(pattern, -1);
	                
	                
	          
	                PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(poiId);
	                if ( poiDetail.fotosVorhanden == true ) {
	
	                	 	Intent intent = new Intent(globalRef.mapCanvasActivity , TourBeschriebFotos.class );

	                  	//================================================================================
	                  Bundle b = new Bundle();
	                  b.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_) );  
	                  b.putString("LocalPfad", "Multimedia_");
	                  b.putString("fotoUrls", poiDetail.fotoPfade);    
	                  b.putString("fotoLegenden", poiDetail.fotoLegenden);    
	                  b.putString("audioPfad", poiDetail.audioPfad);
	                  b.putString("textToShow", poiDetail.Beschrieb);    
	                  b.putString("Id", poiId);   
	                  b.putString("Titel", poiDetail.Titel);
	      
	                  intent.putExtras(b);
	                  
	                	globalRef.mapCanvasActivity.startActivityForResult(intent,Constants.IntentTourFotos);	                 
	                  //================================================================================            
	                }
	                else {                  
	                  Intent intent = new Intent( mapView.getContext() , TourBeschriebTxt.class );
	                  //================================================================================
	                  Bundle b = new Bundle();
	                  
	                  b.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
	                  b.putString("Beschrieb", poiDetail.Beschrieb);
	                  b.putString("Titel", poiDetail.Titel);
	      
	                  intent.putExtras(b);
	                  globalRef.mapCanvasActivity.startActivityForResult(intent,3);
	                  //================================================================================
	                }
	                break;
	            }  	        		
	
	        	default:
	        		break;
	        }
	        
	    }
	};    
    
  	
	}

	
	
	// für GetGeneralInfos
  public synchronized void zeigeAlertMitArg2(int pArg2) {
    Message msg = new Message();
    msg.arg1 = Constants.MESSAGE_MIT_ARG2;  // Meldung mit Text-Resource aus arg2
    msg.arg2 = pArg2;
    handler.sendMessageDelayed(msg, 1);    	
  }
	
	
	/**
	 * The text travels through alertMessage, which must be set before the message is posted.
	 */
	public synchronized void zeigeAlertMitArg2(String pMessage) {
      Message msg = new Message();
      msg.arg1 = Constants.MESSAGE_MIT_ARG2_TXT;  // Meldung mit Text aus alertMessage
      alertMessage = pMessage;
      handler.sendMessageDelayed(msg, 1);    	
	}
	
	
	/**
	 * Posts any Handler case from any thread, with pMessage stored in alertMessage. Example:
	 * MESSAGE_ACTION_PLAY_MMPOI with a POI id as pMessage.
	 */
	public synchronized void callFunction(int pFunction, int pArg2, String pMessage) {
  	Message message = new Message();
  	message.arg1 = pFunction;
  	message.arg2 = pArg2;
      alertMessage = pMessage;
  	handler.sendMessageDelayed(message, 1);
	}
  
	/**
	 * Removes the markers and POI details of the current single track, deletes its saved file and
	 * redraws. When SingleTrackId is empty, no marker is removed.
	 */
	public void stopSingleTrack() {
  	
  	if ( isMultimediaTour == true )
  		cancelNotification(Constants.NOTI_Multimedia);

  	// Ids are collected first because releasePoi removes entries from Pois, which must not change
  	// while its key set is being iterated.
  	ArrayList<String> loeschPoisIds; loeschPoisIds = new ArrayList<String>();
  	for (String key : globalRef.mapCanvas.Pois.keySet()) {
  		Poi poi = globalRef.mapCanvas.Pois.get(key);
  	    
  	    if ( (SingleTrackId.length() > 0) && (poi.trackId.equals(SingleTrackId) == true) )
  	    	loeschPoisIds.add(poi.poiId);  	
  	}

	for (int i = 0; i < loeschPoisIds.size(); i++) { 	    	    	
	    String poiId = loeschPoisIds.get(i);
    	releasePoi(poiId);
    	globalRef.PoisDetails.remove(poiId);
	}
  	  	
  	
  	isMultimediaTour = false;
  	TourDetailRecord2.deleteTourOnHandy("SingleTrack");
  	
  	SingleTrackId = ""; 
  	globalRef.mapCanvas.mapView.mapRefreshBrutForce();      	
  }

	
	/**
	 * Expects TourenDetails to hold TrackId. Any track already drawn is removed first, since only
	 * one single track is shown at a time. Each tour POI gets a copied detail record marked as
	 * drawn and a marker tagged with TrackId. The track is then saved in the background, the
	 * route-guidance disclaimer may be asked, and multimedia tours get a notification.
	 */
	public void startSingleTrack(String TrackId, boolean startpunktSetzen) {
  	
  	if ( SingleTrackId.length() > 0 )
  		stopSingleTrack(); 
  	
  	SingleTrackId = TrackId;

  	if ( startpunktSetzen == true )
  		gotoSingleTrackStartpunkt();
  	
  	TourDetailRecord2 tour = globalRef.TourenDetails.get(SingleTrackId);
  	
  	isMultimediaTour = tour.multimediaTour;
  		
    for (PoiDetailRecord2 einPoi : tour.TourPois) {
    	
    	// The drawn flag and thumbnails are set on this copy, and the copy is what PoisDetails
    	// stores.
    	PoiDetailRecord2 poiDetail = einPoi.initWithContentOf();
    	
    	poiDetail.inKarteEingezeichnet = true;
    	
    	int poiTyp = Constants.NADEL_POI;
				String iconName;
				Resources myResources = GPSTracks.getInstance().getResources();
    	
    	// The category number and autoplay flag choose the pin icon and thumbnail. Anything not
    	// matched falls through to "nadel09" with the default thumbnail for its main category.
    	if ( (einPoi.KatNr == 460) || (einPoi.KatNr == 492) ) {
    		poiTyp=Constants.NADEL_POI;
        iconName = "nadel_play";
        
        einPoi.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_marienkaefer", "drawable", "com.Brimebex")) );
        poiDetail.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_marienkaefer", "drawable", "com.Brimebex")) );
    		
    	}
    	else {    

				if ( einPoi.KatNr == 455 ) {
	    		poiTyp=Constants.NADEL_POI;
	    		iconName = "nadel_pause";
	    		
	        einPoi.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pause", "drawable", "com.Brimebex")) );
	        poiDetail.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pause", "drawable", "com.Brimebex")) );
	                       
				}
				else {
	    		if ( einPoi.autoplayPoi == true ) {
	    			poiTyp=Poi.AUTOPLAY_POI;
	    			iconName = "autoplay_poi";
	    			
	        einPoi.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.Brimebex")) );
	        poiDetail.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.Brimebex")) );
	        
	    		}
	    		else {
	    			if ( einPoi.KatNr == 109 ) {
			    		poiTyp=Constants.NADEL_POI;
			    		iconName = "nadel_stern";

			        einPoi.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.Brimebex")) );
			        poiDetail.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.Brimebex")) );
			        
	    			}
	    			else {
	    				if ( einPoi.KatNr == 410 ) {
				    		poiTyp=Constants.NADEL_POI;
				    		iconName = "nadel_verzweigung";

				        einPoi.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pass", "drawable", "com.Brimebex")) );
				        poiDetail.thumbNail = (BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pass", "drawable", "com.Brimebex")) );
				        
		    			}
		    			else {
			    		poiTyp=Constants.NADEL_POI;
			    		iconName = "nadel09";
	
			        einPoi.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, einPoi.PoiId, einPoi.OberkatNr);
			        poiDetail.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, einPoi.PoiId, einPoi.OberkatNr);
			        
		    			}
		    			
	    			}
	    			
	    		}
	    		
				}

    	}
      	
      globalRef.PoisDetails.put(poiDetail.PoiId,poiDetail);

      Poi poi = new Poi(globalRef.mapCanvasActivity);
      // Passing TrackId tags the marker so stopSingleTrack removes it with the track.
      poi.create(poiView, 0, poiTyp, einPoi.OberkatNr, iconName, TrackId, einPoi.PoiId, einPoi.Titel, true);      
      poi.newPosition(einPoi.PosiX, einPoi.PosiY);
      
  		// Autoplay POIs use their own range when positive, otherwise
  		// globalRef.AutoplayStandardRange.
  		if ( einPoi.autoplayPoi == true ) {
  			if ( einPoi.autoplayRange > 0 )
  				poi.makeAutoplay(einPoi.autoplayRange);
  			else
  				poi.makeAutoplay(globalRef.AutoplayStandardRange);
  		}
  			
      Pois.put(einPoi.PoiId,poi);
    }
    mapView.mapRefreshBrutForce();

    // Skipped only when called with an empty id. Saving on another thread keeps file writing out
    // of the caller's thread.
    if ( SingleTrackId.length() > 0 ) {
    	new Thread(new Runnable() {
            public void run() {
            	SaveSingleTrack();
            }
        }).start();
    }
    
  	  	
		// For these tour types the disclaimer is asked until accepted; a no in the Handler removes
		// the track again.
		if ( (tour.ArtNr.equals("6") == true) || (tour.ArtNr.equals("7") == true) || (tour.ArtNr.equals("8") == true) ) {
			if ( globalRef.AgbTourenAkzeptiert == false ) {
				Alerts.callBackMessage(handler, Constants.MESSAGE_AGB_TOUREN_AKZEPTIEREN);
	      Alerts.JaNein(R.string.sz_Gefahrenhinweis_Haftungsausschluss_, globalRef.getString(R.string.sz_Die_Routenfuhrung_von_Ski_Schneeschuh_und_Alpintouren_liegt_),R.string.sz_Ja_, R.string.sz_Nein_,mapView.getContext());
			}  		
		}
  	
    if ( isMultimediaTour == true )
      addNotification(globalRef.getString(R.string.sz_Multimedia_Tour_aktiv), Constants.NOTI_Multimedia);
  	
	}

	

	/**
	 * Writes the current single track as "SingleTrack", the name the constructor and the Handler
	 * load.
	 */
	void SaveSingleTrack() {
    if ( SingleTrackId.length() > 0 ) {      	
      globalRef.TourenDetails.get(SingleTrackId).saveTourOnHandy("SingleTrack", false);
    }
	}



	/**
	 * Builds a record from only the recorded ranges of ActiveLog. Ranges are numbered 0, 1, … in
	 * order, and that number is written to each copied point's Z. Example: "0-3;5-" with 8 points
	 * copies indices 0–2 as segment 0 and 5–7 as segment 1, leaving out 3 and 4. The distance is
	 * summed within a segment only, and jumps of 5000 m or more are not counted.
	 */
	public void SaveActiveLog() {
    int KoCounter=0, PoiCounter=0;
    
    TourDetailRecord2 activeLogRecord = new TourDetailRecord2();
    Ko2 trackPoint;
    activeLogRecord.TrackId = "ActiveLog";
    activeLogRecord.Titel = globalRef.getString(R.string.sz_Letzte_Aufzeichnung_) + " " + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");   
    activeLogRecord.Text = Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
    activeLogRecord.Art = globalRef.getString(R.string.sz_Wanderungen_);
    activeLogRecord.ArtNr = "2";
    activeLogRecord.privateTrack = true;
    
    
    // speichern
    String Segmente[]  = TextUtils.split(globalRef.mapCanvas.ActiveLogSegmente, ";");
    Ko2 letzterTrackPoint;
  	letzterTrackPoint = new Ko2();
    float wegStrecke = 0;
    
    int segmentCounter = -1;
    for(String Segment : Segmente) {
  		// A closed string such as "0-3;" splits into a trailing empty part, which is skipped here.
  		if ( Segment.length() > 0 ) {
      	String SegmentStartEnde[]  = TextUtils.split(Segment, "-");
        
      	int StartPointer = Constants.tryParseInt(SegmentStartEnde[0]);        
      	
        int EndPointer;
        // An open range such as "5-" leaves an empty end part, and the current list size becomes
        // its end.
        if ( SegmentStartEnde.length > 0) {
          if (SegmentStartEnde[1].length() > 0)
          	EndPointer = Constants.tryParseInt(SegmentStartEnde[1]);
          else
          	EndPointer = globalRef.mapCanvas.ActiveLog.size();
        }
        else {
          EndPointer = globalRef.mapCanvas.ActiveLog.size();
        }
        
        if (EndPointer == 0 ) {
          EndPointer = globalRef.mapCanvas.ActiveLog.size();
        }
        
        // Ranges reaching past the current list, or with an end not above the start, are left out.
        if ( (StartPointer < globalRef.mapCanvas.ActiveLog.size()) && (EndPointer <= globalRef.mapCanvas.ActiveLog.size()) ) {
          if (StartPointer < EndPointer) {

            segmentCounter++;
            for ( int i = StartPointer; i < EndPointer; i++) {
              KoCounter++;
              
            	trackPoint = new Ko2();
              trackPoint.CopyFrom(globalRef.mapCanvas.ActiveLog.get(i));
              trackPoint.Z = segmentCounter;
              activeLogRecord.TourTrack.add(trackPoint);
              
              // Strecke ermitteln
              
              if ((KoCounter > 1) && ( letzterTrackPoint.Z == trackPoint.Z )) {
              	int strecke = trackPoint.DistanceTo(letzterTrackPoint);
              	if ( strecke < 5000 ) { // Sprünge ab 5 km werden nicht mitgezählt
              		wegStrecke += strecke;
              	}
              }              
              
              letzterTrackPoint.CopyFrom(trackPoint);
            }
          }
        }
      }
    }
    
    // Private POIs currently drawn on the map are saved with the recording, so waypoints removed
    // with releasePoi are left out.
    for(String PoiId : globalRef.PoisDetails.keySet()) {
      PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(PoiId);
      if ( (poiDetail.privatePoi == true) && ( poiDetail.inKarteEingezeichnet == true ) ) {
        PoiCounter++;
        activeLogRecord.TourPois.add(poiDetail);              
      }
    }

    String beschrieb;    
    beschrieb = globalRef.getString(R.string.sz_Letzte_Aufzeichnung_) + "\n";
    beschrieb += "Time: "+ Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss")  + "\n";
    beschrieb += "TrackPoints: "+ KoCounter  + "\n";           
    beschrieb += "WayPoints: "+ PoiCounter  + "\n";

    wegStrecke = wegStrecke / 1000; // in km
      	
    beschrieb += "Distance: "+ String.format("%.3f", wegStrecke) + " km\n";           
    beschrieb += "\n";
    beschrieb += "Track-Segments: " + globalRef.mapCanvas.ActiveLogSegmente + "\n";        
    beschrieb += "\n";
    activeLogRecord.Beschrieb = beschrieb;

    // Saved under "ActiveLog", the name the constructor loads when recording was active.
    activeLogRecord.saveTourOnHandy("ActiveLog", false);
	}
	
	
	
	/**
	 * Moves the map to the first track point of the current single track. Nothing happens when
	 * there is no track or it has no points.
	 */
	public void gotoSingleTrackStartpunkt() {
	if ( SingleTrackId.length() > 0) {
		
		TourDetailRecord2 tour = globalRef.TourenDetails.get(SingleTrackId);
		if ( tour != null ) {
    		if ( tour.TourTrack.isEmpty() == false ) {
    			Ko2 ko = tour.TourTrack.get(0); 
	    		gotoLatLongPoint(ko.X, ko.Y);
    		}
    	}
	}
	}

	
	
	/**
	 * Switches to manual mode first so the next fix does not pull the map back to the GPS
	 * position.
	 */
	public void gotoLatLongPoint(double X, double Y) {
		switchToManuellSchieben();
		
		mapView.RequestNewMapCenter(X, Y, 0, true, true );
	}
	
	
	
	/**
	 * Draws a POI from PoisDetails, or from the phone when it is not loaded yet. An existing
	 * marker for the id is reused rather than added twice. The pin name is "nadel0" plus
	 * OberkatNr, capped at 9: 3 gives "nadel03", 12 gives "nadel09". A POI found nowhere is only
	 * logged.
	 */
	public void addPoiOnMap(String PoiId, boolean startpunktSetzen) {

		PoiDetailRecord2 poiDaten = globalRef.PoisDetails.get(PoiId);
		// a POI kept on the phone (QR code "priolocal") is read from there, as a tour is
		if ( poiDaten == null && (poiDaten = PoiDetailRecord2.loadPoiFromHandy(PoiId)) != null ) globalRef.PoisDetails.put(PoiId, poiDaten);
		if ( poiDaten != null ) {
			
			poiDaten.inKarteEingezeichnet = true;
			
			// Marks that the recording has waypoints, which keeps the periodic save running even
			// when ActiveLog is empty.
			if (poiDaten.privatePoi == true )
				AufzeichnungPoisVorhanden = true;
			
			String iconName = "nadel0";
			
			if (poiDaten.OberkatNr <= 9 )
				iconName += poiDaten.OberkatNr;
			else
				iconName += "9";
			
			
			Poi poi = isPoiIdinPoisArray(PoiId);	
	  	
			if ( poi == null ) {
		  	
			  poi = new Poi(globalRef.mapCanvasActivity);
			  poi.create(poiView, 0, Constants.NADEL_POI, poiDaten.OberkatNr, iconName, "", PoiId, poiDaten.Titel, true);
			  poi.newPosition(poiDaten.PosiX, poiDaten.PosiY);
			  Pois.put(PoiId,poi);
	  	}
		  
		  if ( startpunktSetzen == true ) {
		    switchToManuellSchieben();
		    mapView.RequestNewMapCenter(poiDaten.PosiX, poiDaten.PosiY, 0, true, false );
		  }
		}
		else {
		  Constants.AppendLog("Poi nicht gefunden bei MapCanvasManager.addPoiOnMap", PoiId);
		}
	}
  
  
  private Poi isPoiIdinPoisArray(String PoiId) {
  	return Pois.get(PoiId);
  }
  
  
  /**
   * Either part may be missing. The detail record is marked as not drawn, so SaveActiveLog no
   * longer includes it, and the marker is stopped before it leaves Pois.
   */
  public void releasePoi(String PoiId) {
    
  	PoiDetailRecord2 poiDaten = globalRef.PoisDetails.get(PoiId);
  	
  	if ( poiDaten != null ) {
  		poiDaten.inKarteEingezeichnet = false;
  	}
    
		Poi einzelPoi;
    
    einzelPoi = Pois.get(PoiId);

		if ( einzelPoi != null ) {
			einzelPoi.poiStop();
			Pois.remove(PoiId);
		}    
  }
  
  
	/**
	 * Ids without a marker are ignored.
	 */
	public void updatePoiIdKoordinate(String PoiId, double X, double Y ) {
		Poi poi = isPoiIdinPoisArray(PoiId);
		if ( poi != null ) {

	    poi.newPosition(X, Y);
		}
		
	}

	
	
	/**
	 * Both ends are looked up among the drawn markers, so a POI not on the map leaves that end
	 * null.
	 */
	public void startGoto(String startPoiId, String endPoiId) {
  	gotoEingeschaltet = true;    
		gotoStartPoi = globalRef.mapCanvas.Pois.get(startPoiId);
		gotoEndPoi = globalRef.mapCanvas.Pois.get(endPoiId);

		mapView.mapRefreshBrutForce();
	}

	
	/**
	 * Resets the forecast values and blanks every goto data field; the redraw is optional so
	 * callers can batch it.
	 */
	public void stopGoto(boolean mapRefresh) {

		gotoEingeschaltet = false;
		dataGotoMeterProSekunde = 0;
  	
		dataGotoStreckeZeitLastForecast=0;
		dataGotoStreckeLastForecast=0;
		datenfelder.preSetValue(Constants.GOTO_DISTANZ, "0.00");
		datenfelder.preSetValue(Constants.GOTO_GRAD, "");
		datenfelder.preSetValue(Constants.GOTO_RICHTUNG, "");
		datenfelder.preSetValue(Constants.GOTO_ZIEL_SEKUNDEN, "0:00");
		datenfelder.preSetValue(Constants.GOTO_ZIEL_UHRZEIT, "00:00");
		
		gotoStartPoi = null;
		gotoEndPoi = null;
  	
		if ( mapRefresh == true )
	  		mapView.mapRefreshBrutForce();
	}  
	

	
	/**
	 * Clears the login flag, so mainThread logs in again on its next pass once a position is
	 * known.
	 */
	public void forceNewServerLogin() {
    globalRef.LastServerLogin = "";
    ServerLoginErfolgt=false;    
	}

	
	
  // 1 = Aufzeichnung läuft (letztes Segment offen), sonst 0
  public int bestimmeActiveLogAufzeichnungsStatus() {
  	// Examples: "" and "0-3;" give 0, "0-3;5-" gives 1.
  	if ( ActiveLogSegmente.length() == 0 )
  		return 0;
  	
  	String letztesZeichen = ActiveLogSegmente.substring(ActiveLogSegmente.length()-1);
  	
  	if (letztesZeichen.equals(";") )
  		return 0;
  	else if (letztesZeichen.equals("-"))
  		return 1;
  	
  	return 0;
  }

  
  
  /**
   * Does nothing while a range is open. Otherwise it opens a range at the current ActiveLog size,
   * so only later points are recorded. It stores the active flag in the preferences so the
   * constructor resumes after a restart, schedules the first periodic save 300 s later, shows the
   * notification and starts trip timing.
   */
  public void aufzeichnungStarten() {

  	  int status = bestimmeActiveLogAufzeichnungsStatus();
  	 	  
  	  if ( status != 1 ) {

        ActiveLogSegmente += String.valueOf(ActiveLog.size()) + "-";
        AufzeichnungsStatus = Constants.AufzeichnungsStatus_Ein;
        AufzeichnungGespeichert=false;        
  		  globalRef.mapCanvasActivity.setIdleTimerDisabled();
  		  
    		SharedPreferences appPrefs = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor appSettings = appPrefs.edit();
    		
    		globalRef.AufzeichnungAktiv = true;
    		appSettings.putBoolean("AufzeichnungAktiv", globalRef.AufzeichnungAktiv);
    		appSettings.commit();  		  

    		nextActiveLogSaveTime = timerCount + 300;
    		
        addNotification(globalRef.getString(R.string.sz_Aufzeichnung_aktiv), Constants.NOTI_Aufzeichnung);
        
        // Trip Start Zeit wird gesetzt
        dataTripStart = Constants.secSeit1970();
      
      }
  }

  
  /**
   * Closes the open range at the current size and adds the open span to the trip seconds; for
   * example, a start at 10,000 s and a stop at 10,900 s add 900. The preference, the periodic save
   * and the notification are switched off even when no range was open.
   */
  public void aufzeichnungStoppen() {
  	  
	  int status = bestimmeActiveLogAufzeichnungsStatus();
	 	  
	  if ( status == 1 ) {
	    
	    // Segment-Pointer ergaenzen
	    ActiveLogSegmente += String.valueOf(ActiveLog.size()) + ";";
	      
	    if ( dataTripStart != 0 ) {
				// zeit summieren
	    	dataTripSekunden += Constants.secSeit1970() - dataTripStart;
	      
	    	// zeitpunkt loeschen
	    	dataTripStart = 0;
			}	    
	  }     
	    
	  
	  AufzeichnungsStatus = Constants.AufzeichnungsStatus_Aus;
	         
	   
	  globalRef.mapCanvasActivity.tryStopIdleTime();
	           
    SharedPreferences appPrefs = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = appPrefs.edit();
    		
		globalRef.AufzeichnungAktiv = false;
		appSettings.putBoolean("AufzeichnungAktiv", globalRef.AufzeichnungAktiv);
		appSettings.commit();  		  
		
		nextActiveLogSaveTime = 0;
	    
    cancelNotification(Constants.NOTI_Aufzeichnung);
	         
	}
  
  
  /**
   * Clears all ranges and private waypoints and resets the trip totals, but keeps the ActiveLog
   * points and dataWegstrecke. If recording was on, a new range opens at the current size: with
   * 120 points, "0-" becomes "" and then "120-".
   */
  public void aufzeichnungLoeschen() {
  	  
  	  int AlterStatus;
  	  
  	  AlterStatus = bestimmeActiveLogAufzeichnungsStatus();
  	     
  	  AufzeichnungGespeichert=true;
  	  AufzeichnungsStatus = Constants.AufzeichnungsStatus_Aus;
  	    

    // Segmente
  	ActiveLogSegmente = "";
  	  
    // WayPoints Private rauslöschen
    AufzeichnungPoisVorhanden=false;

    // Ids are collected first because PoisDetails entries are removed below, which must not happen
    // while its key set is iterated.
    ArrayList<String> loeschPoisIds; loeschPoisIds = new ArrayList<String>();
  	for(String PoiId : globalRef.PoisDetails.keySet()) {
  		PoiDetailRecord2 poi = globalRef.PoisDetails.get(PoiId);
  		
  		if ( poi.privatePoi == true ) {
  			loeschPoisIds.add(PoiId);
  		}
  	  	
  	}
  	    
  	for (int i = 0; i < loeschPoisIds.size(); i++) { 	    	    	
  		String poiId = loeschPoisIds.get(i);
  		
  		// mit releasePoi wird auch gleich wieder als inKarteEingezeichnet = false gesetzt
  		releasePoi(poiId);
  		globalRef.PoisDetails.remove(poiId);
  		
  	}
  	      
     
    LetzterTourenName = "";
    
    if ( AlterStatus == 1) {
    	aufzeichnungStarten();
    }     
  	    
    mapView.mapRefreshBrutForce();
    
    dataTripStrecke=0;
    dataTripSekunden=0;
    if ( AlterStatus != 1 ) dataTripStart=0; // a restarted recording keeps its new start
    dataTripAufstieg=0;
    dataTripAbstieg=0;
    dataTripPace=0;
    
    datenfelder.preSetValue(Constants.TRIP_WEGSTRECKE, datenfelder.getKmDoubleValue(dataTripStrecke));
    datenfelder.preSetValue(Constants.TRIP_AUFSTIEG_M, String.format("%d", dataTripAufstieg ));
    datenfelder.preSetValue(Constants.TRIP_ABSTIEG_M, String.format("%d", dataTripAbstieg ));
    datenfelder.preSetValue(Constants.TRIP_PACE, String.format("%d:%02d", 0, 0 ));              
            	  
	}
  
	
	
	/**
	 * Only when background mode is needed, level 1 shows a 15-second battery warning. The text is
	 * chosen in this order: recording first, then multimedia tour, then the general text.
	 */
	public void stromfresserMeldung() {
			
			if ( globalRef.mapCanvasActivity.isBackgroundModeNotwendig() ) {
		    if ( AufzeichnungsStatus == Constants.AufzeichnungsStatus_Ein ) {
		        displayMessage(globalRef.getString(R.string.sz_Aufzeichnung___STROM_), 1, 15);
		      }
			    else if ( isMultimediaTour == true ) {
		        displayMessage(globalRef.getString(R.string.sz_Multimedia___STROM_), 1, 15);
			    }
		      	else {
			          displayMessage(globalRef.getString(R.string.sz_STROM_), 1, 15);		        		
			    }	
				  }  
	  	}



	/**
	 * The first 49 calls show the text on level 3. The 50th clears it and sets the counter to
	 * 99999, so later calls do nothing.
	 */
	public void messageKartenAbServerDeaktiviert() {

		MeldungKachelnLadenAbServerDeaktiviertStatus++;
		
		if ( MeldungKachelnLadenAbServerDeaktiviertStatus < 50 ) {
			displayMessage(globalRef.getString(R.string.sz_Kartenladen_deaktiviert_), 3, 0);	
		}
		else if ( MeldungKachelnLadenAbServerDeaktiviertStatus < 99 ) {
			MeldungKachelnLadenAbServerDeaktiviertStatus = 99999;
			displayMessage("", 3, 0);	
		}
		
	}



	/**
	 * Zooms without redrawing and posts the map and scale refresh, so the redraw runs on the
	 * Handler's thread.
	 */
	public void setZoomInPressed() {
		mapView.zoomInPressedOhneRefresh();
		
		Message msg = new Message();
		msg.arg1 = Constants.MESSAGE_MAP_AND_MASSSTAB_REFRESH;  			
		handler.sendMessageDelayed(msg, 1);
	}

	
	
	// **********************************************************************************
	// Notifications aka Mitteilungszentrum
	// **********************************************************************************

	private void addNotification(String notify_message, int notify_nr) {
    // Every notification from this class uses the background battery text as its body.
    addNotification(notify_message, globalRef.getString(R.string.sz_Im_Hintergrund_aktiv_Erhohter_Stromverbrauch), notify_nr);
  }
  
  /**
   * The Notification constructor and setLatestEventInfo are deprecated platform calls, hence the
   * suppression.
   */
  @SuppressWarnings("deprecation")
  private void addNotification(String notify_title, String notify_content, int notify_nr) {
    int logo = R.drawable.logo_wms_24;
  	NotificationManager notifyMgr;
  	notifyMgr = (NotificationManager) globalRef.mapCanvasActivity.getSystemService(Context.NOTIFICATION_SERVICE);
  		
    Notification notify = new Notification(logo,
            notify_title,
            System.currentTimeMillis());
    
    Intent intent = new Intent(globalRef.mapCanvasActivity,MapCanvasActivity.class);
    intent.putExtra("notificationNr", notify_nr);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // notify_nr serves as both request code and notification id, so recording and multimedia each
    // keep their own PendingIntent. FLAG_ACTIVITY_SINGLE_TOP lets the map activity on top receive
    // the intent with its "notificationNr" extra.
    PendingIntent startIntent = PendingIntent.getActivity(globalRef.mapCanvasActivity, notify_nr, intent, 0);
    notify.setLatestEventInfo(globalRef.mapCanvasActivity, "GPS-Tracks " + notify_title, notify_content,startIntent);
    notifyMgr.notify(notify_nr,notify);
  }
  
  
  /**
   * Removes the notification posted under that id; cancelling one that is not showing has no
   * effect.
   */
  private void cancelNotification(int notify_nr) {
  	NotificationManager notifyMgr;
		notifyMgr = (NotificationManager) globalRef.mapCanvasActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(notify_nr);
  }
  
  
}
