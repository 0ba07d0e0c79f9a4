/*
 * Runs a queue of download and upload jobs (tracks, private tracks, path networks, POIs,
 * thumbnails, photos, audio, map tiles and overlay tiles) on the thread's message loop. Jobs sit
 * in a TreeMap keyed "Id@Art". A Runnable reposted through mainThreadHandler starts the first job
 * that is neither in progress nor done and gives the loader downloadManagerHandler as its reply
 * target. The ProzessBusy flag keeps a second job from starting until that handler gets the job's
 * success or failure message. A finished track or network job with MitKarte set queues the map
 * tiles around its route through SaveMapsZuTour, so the queue can grow while it runs; when nothing
 * is left, or a stop is requested, the parent handler gets MESSAGE_DOWNLOAD_Beendet.
 */
package Helpers;

import Records.DownloadManagerDownloadObject;
import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;
import com.Brimebex.MapInfo;
import com.Brimebex.OverInfo;
import com.Brimebex.R;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * The BitteWartenAbbrechenInterface callback is bitteWartenVorgangAbbrechen, which only raises the
 * stop flag that the trigger checks.
 */
public class DownloadManager implements BitteWartenAbbrechenInterface {
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the manager must be built on a thread with a Looper; the polling Runnable runs there.
	 */
	Handler mainThreadHandler = new Handler();
	
	/**
	 * Once true, the trigger starts no more jobs, sends MESSAGE_DOWNLOAD_Beendet on its next run
	 * and no longer reposts itself. It is set by an empty or finished queue, by cancel and by
	 * wegenLoadFailerAllesAbbrechen.
	 */
	boolean stoppCallDownloadManagerTrigger = false;
	/**
	 * Null when startDownloadManager got neither a dialog nor a context; every use is guarded by a
	 * null check or sits behind a context check, and whether it exists also decides if a load
	 * failure stops the queue.
	 */
	BitteWarten bitteWarten = null;
	
	/**
	 * True while one job is in flight. The trigger sets it when it starts a job and the reply
	 * handler clears it on success, failure or retry, so asynchronous loads run one after another.
	 */
	boolean ProzessBusy = false;
	/**
	 * Keyed by Id+"@"+Art, so one id can be queued once per kind, and adding the same pair again
	 * replaces the entry; the TreeMap key order decides which pending job the trigger picks next.
	 */
	private TreeMap<String, DownloadManagerDownloadObject> downloadObjects = new TreeMap<String, DownloadManagerDownloadObject>();
	/**
	 * Counts finished jobs: a failed tile attempt that is retried adds nothing, only its last reply
	 * does.
	 */
	int erledigteObjects = 0;
	/**
	 * Maximum attempts for a tile or overlay tile: with 3, the first two failures requeue the tile
	 * and the third counts it as finished.
	 */
	int anzahlKartenDownloadVersuche = 1;
	
	/**
	 * Grows by one for each base or overlay tile that SaveMapsZuTour queues, and is shown as the
	 * denominator in the tile message.
	 */
	int anzahlKartenZumDownloadenTotal = 0;
    /**
     * Counts tile and overlay jobs whose final reply arrived, whether a success or a last failure.
     */
    int anzahlKartenErledigt = 0;
	
	DownloadManager self;
	Handler downloadManagerHandler;
	Handler parentMessageHandler;
	Context bitteWartenZeigenContext;
	/**
	 * Read during field initialisation, so the GPSTracks instance and its globalRef must exist
	 * before a manager is constructed.
	 */
	GlobalRef globalRef = GPSTracks.getInstance().globalRef;

	public DownloadManager() {
		// Read once, so a later change to the setting does not affect a manager that already
		// exists.
		anzahlKartenDownloadVersuche = globalRef.AnzahlDownloadVersuche;
	}


	/**
	 * downloadManagerHandler is created on the calling thread, so job replies are handled on that
	 * thread's Looper. Jobs queued before this call set the first progress size.
	 */
	public void startDownloadManager(Handler ParentMessageHandler, Context BitteWartenZeigenContext, BitteWarten bitteWartenDirekt) {
		self = this;
		// Both flags are reset so a manager whose earlier run stopped can be started again.
		ProzessBusy = false;
		stoppCallDownloadManagerTrigger = false;
		bitteWartenZeigenContext = BitteWartenZeigenContext;
		parentMessageHandler = ParentMessageHandler;
		
		// Built before any job starts, so every loader receives a live reply handler.
		establishMessageHandler();
		
		// A dialog passed in directly wins; one is created only when there is a context to build
		// it from.
		if (bitteWartenDirekt != null) {
			bitteWarten = bitteWartenDirekt;
		} else {
			if (bitteWartenZeigenContext != null) {
				bitteWarten = new BitteWarten(bitteWartenZeigenContext, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, -1);
				// Passes the current queue size; later additions refresh it through the same call.
				bitteWarten.zeigeManuellProgress(downloadObjects.size());
				bitteWarten.abbrechen(this);
			}
		}
		
		// Removing any pending trigger first keeps a repeated start from running two polling
		// chains at once.
		mainThreadHandler.removeCallbacks(DownloadManagerTrigger);
		mainThreadHandler.postDelayed(DownloadManagerTrigger, 500);

	}

	/************************************************************************************************
	 * Trigger wenn Download braucht
	 ***********************************************************************************************/
	private Runnable DownloadManagerTrigger =new Runnable() { public void run() {
		// While a job is in flight or after a stop the scan is skipped, but the stop handling at
		// the end still runs.
		if (!ProzessBusy && !stoppCallDownloadManagerTrigger) {
			ProzessBusy = true;
			// Stays false only when every entry is Erledigt, which includes an empty queue; that
			// ends the polling.
			boolean etwasNichtErledigt = false;

			for ( Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet()) {
				
				if (! entry.getValue().Erledigt) {
					etwasNichtErledigt = true;
				}
				
				// At most one pending entry, the first in key order, is started per run; the break
				// below ends the scan.
				if (! entry.getValue().InArbeit && ! entry.getValue().Erledigt) {
					// Starts true, so an Art that matches no branch, or a tile entry without its
					// record, is marked done at once, because no loader was called for it.
					boolean erledigt = true;
					String id = entry.getValue().Id;
					String art = entry.getValue().Art;
					String downloadUrl = entry.getValue().DownloadUrl;

					// Downloads nothing itself. It turns a tour id into a real job, or queues the
					// tour's tiles directly when the tour is already in memory, and is marked done
					// in the same run. An id holding both "-" and "NETZWERK:" ends as
					// LoadNetzwerkFromServer because that check comes last.
					if (art.equals("CalcTourAndMapFromServer")) {
						if (bitteWartenZeigenContext != null) {
							String berechneMeldung = bitteWartenZeigenContext.getResources().getString(R.string.sz_Berechne_Anzahl_Karten);
							zeigeMeldung(berechneMeldung+" "+id);
						}
						String id_art = "LoadTourFromServer";
						if (id.contains("-")) {
							id_art = "LoadPrivateTourFromServer";
						}
						if (id.contains("NETZWERK:")) {
							id_art = "LoadNetzwerkFromServer"; 
						}
						// Forced mode (true) skips the on-disc check. Adding entries changes the
						// map being iterated; the break after this entry keeps the iterator from
						// calling next(), which would throw ConcurrentModificationException.
						addDownloadTourMitKarte(id, id_art, entry.getValue().MitKarte, entry.getValue().KarteStartMst, entry.getValue().KarteEndMst, true); 
						erledigt = true;
						if (bitteWartenZeigenContext != null) {
							// Tiles or a tour job may have just been added, so the progress size
							// is refreshed.
							bitteWarten.zeigeManuellProgress(downloadObjects.size());
						}
						Constants.AppendLog("CalcTourAndMapFromServer", id);
						
					}
					if (art.equals("LoadTourFromServer")) {
						TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
						tourDetailRecord2.LoadTourFromServer(downloadManagerHandler, id);
						zeigeMeldung("Track "+id);
						// false leaves the entry open until the loader's reply reaches
						// downloadManagerHandler; the same pattern holds for every asynchronous
						// kind below.
						erledigt = false;
						Constants.AppendLog("LoadTourFromServer", id);
					}
					if (art.equals("LoadPrivateTourFromServer")) {
						TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
						tourDetailRecord2.LoadPrivateTourFromServer(downloadManagerHandler, id);
						zeigeMeldung("MyTrack "+id+" laden von Cloud");
						erledigt = false;
						Constants.AppendLog("LoadPrivateTourFromServer", id);
					}
					if (art.equals("SendPrivateTourToServer")) {
						TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
						tourDetailRecord2.SendPrivateTourToServer(downloadManagerHandler, id);
						zeigeMeldung("MyTrack "+id+" senden zur Cloud");
						erledigt = false;
						Constants.AppendLog("SendPrivateTourToServer", id);
					}
					
					if (art.equals("LoadNetzwerkFromServer")) {
						TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
						tourDetailRecord2.LoadNetzwerkFromServer(downloadManagerHandler, id);
						if (bitteWartenZeigenContext != null) {
							zeigeMeldung(bitteWartenZeigenContext.getResources().getString(R.string.sz_Wegnetz));
						} else {
							zeigeMeldung("Network");
						}
						erledigt = false;
						Constants.AppendLog("LoadNetzwerkFromServer", id);
					}					
					
					if (art.equals("LoadTourenThumb")) {
						TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
						tourDetailRecord2.LoadTourenThumb(downloadManagerHandler, id);
						zeigeMeldung("Track Thumb "+id);
						erledigt = false;
						Constants.AppendLog("LoadTourenThumb", id);
					}
					if (art.equals("LoadPoiFromServer")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						poiDetailRecord2.LoadPoiFromServer(downloadManagerHandler, id);
						zeigeMeldung("POI "+id);
						erledigt = false;
						Constants.AppendLog("LoadPoiFromServer", id);
					}
					if (art.equals("LoadPoiThumb")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						poiDetailRecord2.LoadPoiThumb(downloadManagerHandler, id);
						zeigeMeldung("POI Thumb "+id);
						erledigt = false;
						Constants.AppendLog("LoadPoiThumb", id);
					}
					if (art.equals("LoadPoiFoto")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						// The loader gets the full key id+"@LoadPoiFoto", the same Id@Art form
						// that addDownloadObject builds. The reply handler therefore looks up
						// msgVal1 as a whole key for photos and audio, while other kinds append
						// the suffix.
						poiDetailRecord2.LoadPoiFoto(downloadManagerHandler, id+"@LoadPoiFoto", downloadUrl);
						zeigeMeldung("Photo "+id);
						erledigt = false;
						Constants.AppendLog("LoadPoiFoto", id);
					}
					if (art.equals("LoadPoiTon")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						poiDetailRecord2.LoadPoiTon(downloadManagerHandler, id+"@LoadPoiTon", downloadUrl);
						zeigeMeldung("Audio "+id);
						erledigt = false;
						Constants.AppendLog("LoadPoiTon", id);
					}
					if (art.equals("LoadPrivatePoiFromServer")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						poiDetailRecord2.LoadPrivatePoiFromServer(downloadManagerHandler, id);
						zeigeMeldung("MyPoi "+id+" laden von Cloud");
						erledigt = false;
						Constants.AppendLog("LoadPrivatePoiFromServer", id);
					}
					if (art.equals("SendPrivatePoiToServer")) {
						PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
						poiDetailRecord2.SendPrivatePoiToServer(downloadManagerHandler, id);
						zeigeMeldung("MyPoi "+id+" senden zur Cloud");
						erledigt = false;
						Constants.AppendLog("SendPrivatePoiToServer", id);
					}
					
					if (art.equals("KachelDownload")) {
						// Needs the KachelZumDownloadenRecord that SaveMapsZuTour attached;
						// without it the entry keeps erledigt true and is closed as done.
						if (entry.getValue().kachelZumDownloadenRecord != null) {
							KachelZumDownloadenRecord kachelZumDownloadenRecord = new KachelZumDownloadenRecord();
							kachelZumDownloadenRecord.KachelDownload(downloadManagerHandler, entry.getValue().kachelZumDownloadenRecord);
							if (bitteWartenZeigenContext != null) {
								String karte = entry.getValue().kachelZumDownloadenRecord.MapShortInfo;
								// Shows the map name with tiles done over tiles queued, for
								// example "name 12 / 40".
								zeigeMeldung(karte+" "+String.valueOf(anzahlKartenErledigt)+" / "+String.valueOf(anzahlKartenZumDownloadenTotal));
							}
							erledigt = false;
						}
						Constants.AppendLog("KachelDownload", id);
					}
					if (art.equals("OverlayDownload")) {
						if (entry.getValue().kachelZumDownloadenRecord != null) {
							KachelZumDownloadenRecord kachelZumDownloadenRecord = new KachelZumDownloadenRecord();
							kachelZumDownloadenRecord.KachelDownload(downloadManagerHandler, entry.getValue().kachelZumDownloadenRecord);
							if (bitteWartenZeigenContext != null) {
								String karte = entry.getValue().kachelZumDownloadenRecord.MapShortInfo;
								zeigeMeldung(karte+": "+String.valueOf(anzahlKartenErledigt)+" / "+String.valueOf(anzahlKartenZumDownloadenTotal));
							}
							erledigt = false;
						}
						Constants.AppendLog("OverlayDownload", id);
					}
					
					// InArbeit keeps the entry from being picked again; Erledigt is true here only
					// for jobs that completed within this run.
					entry.getValue().InArbeit = true;
					entry.getValue().Erledigt = erledigt;
					
					// A job that completed in this run leaves nothing in flight, so the busy flag
					// is released for the next poll.
					if (erledigt) {
						ProzessBusy = false;
					}
					break;  
					
			    }
				
			}

			// Evaluated after the scan: with no undone entry left, the queue is finished.
			if (! etwasNichtErledigt) {
				stoppCallDownloadManagerTrigger = true;
				ProzessBusy = false;
			}
			
		}

		// Wenn nichts mehr zu tun, dann einschreiten
		if (stoppCallDownloadManagerTrigger) {
			if (bitteWarten != null) {
				bitteWarten.stoppMeldung();
			}
			
			Constants.sendMessage(parentMessageHandler, Constants.MESSAGE_DOWNLOAD_Beendet, 10);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					mainThreadHandler.removeCallbacks(this);
				}
			}, 200);

		} else {
			// Polls every 300 ms until stopped, including while a job is in flight, so a reply can
			// clear ProzessBusy in between.
			mainThreadHandler.postDelayed(this, 300);
		}
	}
	};
	
	/**
	 * All loaders and MESSAGE_AddToDownloadQueue senders report here. Each reply updates its queue
	 * entry, the counters and ProzessBusy, which lets the next poll start the following job.
	 */
	private void establishMessageHandler() {
		downloadManagerHandler = new Handler(){
        	@Override public void handleMessage(Message msg){
        		// Set only by the track and network failure cases, so their fall-through into the
        		// success case skips queueing map tiles.
        		boolean fehler = false;
        		Bundle b = msg.getData();
        		 // Each message carries MsgKey and up to three strings. For job replies MsgVal1 is
        		 // the job id, and most cases append "@"+Art to it to form the map key.
        		 int msgKey = b.getInt("MsgKey");
        		 String msgVal1 = b.getString("MsgVal1");
        		 String msgVal2 = b.getString("MsgVal2");
        		 String msgVal3 = b.getString("MsgVal3");
	        	 
        		 switch (msgKey) {
        		 	// Each _Fail case falls through into its _Geladen case, so a failure still
        		 	// marks the job done and counted. The failure branches only raise the error
        		 	// count and, for some kinds, stop the queue.
        		 	case Constants.MESSAGE_LoadTourFromServer_Fail : 
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadTourFromServer")) {
        		 			downloadObjects.get(msgVal1+"@LoadTourFromServer").AnzahlFehler++;
        		 		}
	        			// Sends the no-internet alert and stops the queue, but only when a dialog
	        			// exists.
	        			wegenLoadFailerAllesAbbrechen();
	        			fehler = true;
        		 	case Constants.MESSAGE_LoadTourFromServer_Geladen : // Track Download Erfolg, Maps Speichern wenn noetig
        		 		
        		 		erledigteObjects++;
        		 		// Assumes the entry exists; only the failure branch checks containsKey
        		 		// first.
        		 		downloadObjects.get(msgVal1+"@LoadTourFromServer").Erledigt = true;
        		 		// SaveMapsZuTour reads the tour from globalRef.TourenDetails and uses the
        		 		// level range stored when the job was queued.
        		 		if (! fehler && downloadObjects.get(msgVal1+"@LoadTourFromServer").MitKarte) {
        		 			SaveMapsZuTour(msgVal1, downloadObjects.get(msgVal1+"@LoadTourFromServer").KarteStartMst, downloadObjects.get(msgVal1+"@LoadTourFromServer").KarteEndMst);
        		 			if (bitteWartenZeigenContext != null) {
        		 				// Refreshes the progress with the queue size, which now includes
        		 				// the tiles just added.
        		 				bitteWarten.zeigeManuellProgress(downloadObjects.size());
        		 			}
        		 		} 
        		 		ProzessBusy = false;
        		 		break;
        		 	// Lets other code queue a job by message, with MsgVal1 as id, MsgVal2 as kind
        		 	// and MsgVal3 as download URL; no tiles are requested for such a job.
        		 	case Constants.MESSAGE_AddToDownloadQueue : // Neuen Job eintragen 
        		 		addDownloadObject(msgVal1, msgVal2, msgVal3, false, 0, 0,  null);
        		 		if (bitteWartenZeigenContext != null) {
        		 			bitteWarten.zeigeManuellProgress(downloadObjects.size());
        		 		}
        		 		break;
        		 	// Photo failures neither stop the queue nor retry; the job is counted done and
        		 	// the queue goes on.
        		 	case Constants.MESSAGE_LoadPoiFoto_Fail :
        		 		if (downloadObjects.containsKey(msgVal1)) {
        		 			downloadObjects.get(msgVal1).AnzahlFehler++;
        		 		}
        		 	case Constants.MESSAGE_LoadPoiFoto_Geladen :
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1).Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 	case Constants.MESSAGE_LoadPoiTon_Fail : // Audio Photo Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1)) {
        		 			downloadObjects.get(msgVal1).AnzahlFehler++;
        		 		}
        		 	case Constants.MESSAGE_LoadPoiTon_Geladen : // Audio Photo Download Erfolg
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1).Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 	// Stops the queue like a track failure but leaves fehler unset; this case
        		 	// queues no tiles, so the flag would change nothing.
        		 	case Constants.MESSAGE_LoadPrivateTourFromServer_Fail : // Private Tour Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadPrivateTourFromServer")) {
        		 			downloadObjects.get(msgVal1+"@LoadPrivateTourFromServer").AnzahlFehler++;
        		 		}
        		 		wegenLoadFailerAllesAbbrechen();
        		 	case Constants.MESSAGE_LoadPrivateTourFromServer_Geladen : 
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@LoadPrivateTourFromServer").Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 		
        		 	
        		 	// Handled like a track failure: the queue stops if a dialog exists, and fehler
        		 	// keeps the network's tiles from being queued.
        		 	case Constants.MESSAGE_LoadNetzwerkFromServer_Fail : // Netzwerk Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadNetzwerkFromServer")) {
        		 			downloadObjects.get(msgVal1+"@LoadNetzwerkFromServer").AnzahlFehler++;
        		 		}
	        			wegenLoadFailerAllesAbbrechen();
	        			fehler = true; 
        		 	case Constants.MESSAGE_LoadNetzwerkFromServer_Geladen : // Netzwerk  Download Erfolg, Maps Speichern wenn noetig 
        		 		
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@LoadNetzwerkFromServer").Erledigt = true;
        		 		ProzessBusy = false;
        		 		if (! fehler && downloadObjects.get(msgVal1+"@LoadNetzwerkFromServer").MitKarte) {
        		 			SaveMapsZuTour(msgVal1, downloadObjects.get(msgVal1+"@LoadNetzwerkFromServer").KarteStartMst, downloadObjects.get(msgVal1+"@LoadNetzwerkFromServer").KarteEndMst);
        		 			if (bitteWartenZeigenContext != null) { 
        		 				bitteWarten.zeigeManuellProgress(downloadObjects.size());
        		 			}
        		 		}
        		 		ProzessBusy = false;
        		 		break;
        		 	// POI failures neither stop the queue nor retry.
        		 	case Constants.MESSAGE_LoadPoiFromServer_Fail : // Poi Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadPoiFromServer")) {
        		 			downloadObjects.get(msgVal1+"@LoadPoiFromServer").AnzahlFehler++;
        		 		}
        		 	case Constants.MESSAGE_LoadPoiFromServer_Geladen : // Poi Download Erfolg
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@LoadPoiFromServer").Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 	// A thumbnail failure stops the queue when a dialog exists, and is then
        		 	// counted like a success.
        		 	case Constants.MESSAGE_LoadTourenThumb_Fail : // Track Thumbnail Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadTourenThumb")) {
        		 			downloadObjects.get(msgVal1+"@LoadTourenThumb").AnzahlFehler++;
        		 		}
        		 		wegenLoadFailerAllesAbbrechen();
        		 	case Constants.MESSAGE_LoadTourenThumb_Geladen : // Track Thumbnail Download Erfolg
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@LoadTourenThumb").Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 	case Constants.MESSAGE_LoadPoiThumb_Fail : // POI Thumbnail Download Fehler
        		 		if (downloadObjects.containsKey(msgVal1+"@LoadPoiThumb")) {
        		 			downloadObjects.get(msgVal1+"@LoadPoiThumb").AnzahlFehler++;
        		 		}
        		 	case Constants.MESSAGE_LoadPoiThumb_Geladen : // POI Thumbnail Download Erfolg
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@LoadPoiThumb").Erledigt = true;
        		 		ProzessBusy = false;
        		 		break;
        		 	// Tile failures are retried instead of stopping the queue. With
        		 	// anzahlKartenDownloadVersuche 3, failures 1 and 2 requeue the tile and
        		 	// failure 3 falls through and counts it finished; with 1, the first failure is
        		 	// final.
        		 	case Constants.MESSAGE_LoadKachel_Fail : // KachelDownload Download Fehler
        		 		// No containsKey guard here, so the reply must name a queued tile.
        		 		DownloadManagerDownloadObject dmObject = downloadObjects.get(msgVal1+"@KachelDownload");
        		 		dmObject.AnzahlFehler++;
        		 		if (dmObject.AnzahlFehler < anzahlKartenDownloadVersuche) {
        		 			// neuer Versuch ersetzt den Eintrag und darf nicht als erledigt markiert werden
        		 			addDownloadObject(dmObject.Id, dmObject.Art, "", false, 0, 0,  dmObject.kachelZumDownloadenRecord);
        		 			// addDownloadObject builds a fresh object, so the error count is
        		 			// carried over by hand; otherwise the replacement would not continue
        		 			// counting toward the limit.
        		 			downloadObjects.get(dmObject.Id+"@"+dmObject.Art).AnzahlFehler = dmObject.AnzahlFehler; 
        		 			// The break skips the success case, so erledigteObjects and
        		 			// anzahlKartenErledigt do not grow for a retried attempt.
        		 			ProzessBusy = false;
        		 			break;
        		 		}
        		 	case Constants.MESSAGE_LoadKachel_Geladen : // KachelDownload Download Erfolg
        		 		erledigteObjects++;
        		 		downloadObjects.get(msgVal1+"@KachelDownload").Erledigt = true;
        		 		ProzessBusy = false;
        		 		// Counts the tile for the "done / total" text that the trigger shows while
        		 		// tiles load.
        		 		anzahlKartenErledigt++;
        		 		break;
                    // Upload failures stop the queue when a dialog exists, and are then counted
                    // like a success.
                    case Constants.MESSAGE_SendPrivateTourToServer_Fail : // SendPrivateTour
                        if (downloadObjects.containsKey(msgVal1+"@SendPrivateTourToServer")) {
                            downloadObjects.get(msgVal1+"@SendPrivateTourToServer").AnzahlFehler++;
                        }
                        wegenLoadFailerAllesAbbrechen();
                    case Constants.MESSAGE_SendPrivateTourToServer_Geladen :
                        erledigteObjects++;
                        downloadObjects.get(msgVal1+"@SendPrivateTourToServer").Erledigt = true;
                        ProzessBusy = false;
                        break;
                    case Constants.MESSAGE_SendPrivatePoiToServer_Fail : // SendPrivatePoi
                        if (downloadObjects.containsKey(msgVal1+"@SendPrivatePoiToServer")) {
                            downloadObjects.get(msgVal1+"@SendPrivatePoiToServer").AnzahlFehler++;
                        }
                        wegenLoadFailerAllesAbbrechen();
                    case Constants.MESSAGE_SendPrivatePoiToServer_Geladen :
                        erledigteObjects++;
                        downloadObjects.get(msgVal1+"@SendPrivatePoiToServer").Erledigt = true;
                        ProzessBusy = false;
                        break;
                    case Constants.MESSAGE_LoadPrivatePoiFromServer_Fail : // LoadPrivatePoi
                        if (downloadObjects.containsKey(msgVal1+"@LoadPrivatePoiFromServer")) {
                            downloadObjects.get(msgVal1+"@LoadPrivatePoiFromServer").AnzahlFehler++;
                        }
                        wegenLoadFailerAllesAbbrechen();
                    case Constants.MESSAGE_LoadPrivatePoiFromServer_Geladen :
                        erledigteObjects++;
                        downloadObjects.get(msgVal1+"@LoadPrivatePoiFromServer").Erledigt = true;
                        ProzessBusy = false;
                        break;
                    // Same retry rule as base tiles, using the OverlayDownload key.
                    case Constants.MESSAGE_LoadOverlay_Fail : // OverlayDownload Download Fehler
                        DownloadManagerDownloadObject dmObjectOverlay = downloadObjects.get(msgVal1+"@OverlayDownload");
                        dmObjectOverlay.AnzahlFehler++;
                        if (dmObjectOverlay.AnzahlFehler < anzahlKartenDownloadVersuche) {
                            // neuer Versuch ersetzt den Eintrag und darf nicht als erledigt markiert werden
                            addDownloadObject(dmObjectOverlay.Id, dmObjectOverlay.Art, "", false, 0, 0,  dmObjectOverlay.kachelZumDownloadenRecord);
                            downloadObjects.get(dmObjectOverlay.Id+"@"+dmObjectOverlay.Art).AnzahlFehler = dmObjectOverlay.AnzahlFehler;
                            ProzessBusy = false;
                            break;
                        }
                    case Constants.MESSAGE_LoadOverlay_Geladen : // OverlayDownload Download Erfolg
                        erledigteObjects++;
                        downloadObjects.get(msgVal1+"@OverlayDownload").Erledigt = true;
                        ProzessBusy = false;
                        anzahlKartenErledigt++;
                        break;
        		 	default : 
        		 		break;
        		 }
       		 // Runs after every message, including MESSAGE_AddToDownloadQueue and unknown keys,
       		 // and reports how many jobs have had their final reply.
       		 if (bitteWarten != null) { 
       			 bitteWarten.zeigeProgress(erledigteObjects);  	
        		}
         } };		
	}
	
	
    /************************************************************************************************
     * Tour zum Laden eintragen, ist die Tour schon geladen, werden nur die Karten eingetragen
     *  TrackId				- id Name der Tour
     * 	KarteStartMst		- hoechste Aufloesungstufe
     * 	KarteEndMst			- tiefste Aufloesungstufe
     * 	auchDownloadenWennAufDisc	- true, wenn auch Tracks, die schon auf Disc sind, geladen werden
     *	-> gefundene Anzahl Kacheln, -1 wenn keine Kacheln berechnet
		 ***********************************************************************************************/
		public int addDownloadTourMitKarte (String TrackId, String Art, boolean MitKarte, int KarteStartMst, int KarteEndMst, boolean auchDownloadenWennAufDisc) {
			// Stays -1 when no tiles were computed: the tour is already on the device and not
			// forced, it was queued for download so its tiles come with its reply, or MitKarte is
			// false.
			int anzahlKacheln = -1;
			boolean isTourOnHandy = false;
			// isTourOnHandy is consulted only when a copy already on disc should be skipped.
			if (! auchDownloadenWennAufDisc) {
				isTourOnHandy = TourDetailRecord2.isTourOnHandy(TrackId);
			}
			if (! isTourOnHandy || auchDownloadenWennAufDisc) {
			
				// A tour already in globalRef.TourenDetails is not downloaded again; only its
				// tiles are queued, straight away.
				TourDetailRecord2 tour = globalRef.TourenDetails.get(TrackId);  
				if (tour == null) {
					// The reply handler queues this tour's tiles after it arrives, using the
					// MitKarte flag and level range stored here.
					addDownloadObject(TrackId, Art, "", MitKarte, KarteStartMst, KarteEndMst, null);
				} else {
					if (MitKarte) {
						anzahlKacheln = SaveMapsZuTour(TrackId, KarteStartMst, KarteEndMst);
					} 
				}
			}
			return anzahlKacheln;
		}
	
		/**
		 * Builds a new object on each call; an entry that already has the same Id and Art is
		 * replaced and its state is not carried over, which is why the tile retry copies
		 * AnzahlFehler afterwards.
		 */
		public void addDownloadObject(String Id, String Art, String DownloadUrl, boolean MitKarte, int KarteStartMst, int KarteEndMst, KachelZumDownloadenRecord kachelZumDownloadenRecord) {
			DownloadManagerDownloadObject dmObject = new DownloadManagerDownloadObject();
			 dmObject.Id = Id;
			 dmObject.Art = Art;
			 dmObject.DownloadUrl = DownloadUrl;
			 dmObject.MitKarte = MitKarte;
			 dmObject.KarteStartMst = KarteStartMst;
			 dmObject.KarteEndMst = KarteEndMst;
			 dmObject.kachelZumDownloadenRecord = kachelZumDownloadenRecord;
			 
			 downloadObjects.put(Id+"@"+Art, dmObject);
		}

	/**
	 * Without a dialog a failure is only counted and the queue keeps running.
	 */
	public void wegenLoadFailerAllesAbbrechen() {
		if (bitteWarten != null) { 
			Constants.sendMessage(parentMessageHandler, Constants.MESSAGE_ALERT_KEININTERNET, 1);
			stoppCallDownloadManagerTrigger = true;
		}
	}

	/**
	 * Only raises the flag. A job already in flight still reports to downloadManagerHandler, and
	 * the next trigger run sends MESSAGE_DOWNLOAD_Beendet.
	 */
	public void bitteWartenVorgangAbbrechen() {
		stoppCallDownloadManagerTrigger = true;
	}
	
	/**
	 * Puts the localized sz_Lade text before the title when a context exists; without a dialog
	 * nothing is shown.
	 */
	private void zeigeMeldung(String Titel) {
		String Meldung = "";
		if (bitteWartenZeigenContext != null) {
			Meldung = bitteWartenZeigenContext.getResources().getString(R.string.sz_Lade)+" ";
		} 
		if (bitteWarten != null) { 
			Meldung = Meldung+Titel;
			bitteWarten.zeigeMeldungMitAlpha1(Meldung, "");
		}
	}

    /************************************************************************************************
     * Karten zur Tour zum Laden eintragen
     *  TrackId			        - id Name der Tour
     *  iMstStart               - hoechste Aufloesungstufe
     *  iMstEnde                - tiefste Aufloesungstufe
     *  -> gefundene Anzahl Kacheln
     ***********************************************************************************************/
    int SaveMapsZuTour(String TrackId, int iMstStart, int iMstEnde) {
        Ko punkt = new Ko();
        int iMstZahler;
        MapInfo importKarte = new MapInfo();
        // Assumes the tour is present, since its ArtNr and TourTrack are read without a null
        // check. The callers reach here after finding it in TourenDetails or after its download
        // reply.
        TourDetailRecord2 tour = globalRef.TourenDetails.get(TrackId);
        Ko ko = new Ko();


        // Sampling every second point, or every fifth for network ids, means fewer tile checks;
        // 1000 points give 500 or 200 samples.
        int TrackPointStep = 2; // nur jeden 2. Tourpunkt betrachten
        int iUmkreisAnzahlNeueKacheln = 0;

        //Overlay
        boolean hikeApp_ch_download = false;
        // At most one of the three flags is set, because the ArtNr lists below do not overlap and
        // all of them require map type "ST".
        boolean veloApp_ch_download = false;
        boolean steep_ch_download = false;
        // overInfo and kachelDb stay null unless an overlay applies, and they are used only inside
        // blocks guarded by that overlay's flag.
        OverInfo overInfo = null;
        KachelDb kachelDb = null;

        // Hike
        if ((globalRef.mapCanvas.mapView.KartenTyp.equals("ST")) && (tour.ArtNr.equals("2") || tour.ArtNr.equals("3") || tour.ArtNr.equals("8") || tour.ArtNr.equals("9") || tour.ArtNr.equals("11") || tour.ArtNr.equals("12") || tour.ArtNr.equals("13") || tour.ArtNr.equals("19") || tour.ArtNr.equals("26") || tour.ArtNr.equals("28"))) {
            hikeApp_ch_download = true;
            overInfo = new OverInfo("HikeApp_CH");
            // The overlay tile store under SdMapsDir is used below to skip overlay tiles that are
            // already saved.
            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }
        // Velo Touren
        if ((globalRef.mapCanvas.mapView.KartenTyp.equals("ST")) && (tour.ArtNr.equals("1") || tour.ArtNr.equals("31"))) {
            veloApp_ch_download = true;
            overInfo = new OverInfo("VeloApp_CH");
            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }
        // Steep
        if ((globalRef.mapCanvas.mapView.KartenTyp.equals("ST")) && (tour.ArtNr.equals("6") || tour.ArtNr.equals("7"))) {
            steep_ch_download = true;
            overInfo = new OverInfo("Steep_CH");
            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }

        if (TrackId.contains("NETZWERK")) {
            // Network ids use a wider step, so fewer points are examined on long networks.
            TrackPointStep = 5;
        }

		    // alle Level von hoechster bis tiefster Aufloesung durchgehen
			for (iMstZahler = iMstStart ; iMstZahler >= iMstEnde; iMstZahler-- ) {
				// MapInfo in das richtige Raster bringen
				importKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);
				// GetMapInfo may settle on another layer than the one asked for; only exact
				// matches with unscaled tiles are scanned.
				if (iMstZahler == importKarte.Layer) {
                    // nur Kacheln ohne Skalierung
                    if (importKarte.KachelSkalierung == 1) {
                        // keine Leserechte fuer die Karte
                        if (!importKarte.KachelnAbDiscLaden) {
                            Constants.AppendLog("Karte zum laden Leserechte nicht da", globalRef.mapCanvas.mapView.KartenTyp + " " + String.valueOf(iMstZahler));
                            // Returning here also skips every lower level, so the count covers
                            // only levels already scanned.
                            return iUmkreisAnzahlNeueKacheln;
                        }
                        // Laden vom Server ausgeschaltet
                        if (!globalRef.KartenVomServerLaden) {
                            // Also ends the whole scan, not just this level.
                            return iUmkreisAnzahlNeueKacheln;
                        }
                        // A tour with no points queues nothing on this level.
                        for (int TrackPoint = 0; TrackPoint < tour.TourTrack.size(); TrackPoint = TrackPoint + TrackPointStep) {
                            ko = tour.TourTrack.get(TrackPoint);
                            // punkt receives the point's pixel position on this level's tile grid.
                            punkt.CalcLlToPix(ko.X, ko.Y, importKarte);
                            // Kacheln in der Nachbarschaft des Tourpunkts werden zum Downloaden eingetragen
                            for (int X = (int) punkt.X - importKarte.KachelBreite; X <= (int) punkt.X + importKarte.KachelBreite; X = X + importKarte.KachelBreite) {
                                // The X and Y loops each take three steps of one tile width and so
                                // cover the 3x3 tiles around the point. With KachelBreite 256 and
                                // punkt.X 600, X is 344, 600 and 856, giving KachelX 1, 2 and 3;
                                // the int division already truncates, so Math.floor adds nothing.
                                int KachelX = (int) Math.floor(X / importKarte.KachelBreite);
                                for (int Y = (int) punkt.Y - importKarte.KachelBreite; Y <= (int) punkt.Y + importKarte.KachelBreite; Y = Y + importKarte.KachelBreite) {
                                    // Candidates with a negative pixel coordinate are skipped.
                                    if (X >= 0 && Y >= 0) {
                                        boolean kachelGefunden = false;
                                        int KachelY = (int) Math.floor(Y / importKarte.KachelBreite);

                                        //Kacheln suchen ob schon eingetragen
                                        for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet()) {
                                            // Walks the whole queue for every candidate; any
                                            // KachelDownload entry whose record has the same X and
                                            // Y counts as already queued.
                                            if (entry.getValue().Art.equals("KachelDownload")) {
                                                KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                                if ((vergleichsKachel.X == KachelX) && (vergleichsKachel.Y == KachelY)) {
                                                    kachelGefunden = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!kachelGefunden) {
                                            KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                            // HandyKachelName serves both as the on-device file
                                            // path and as the job Id.
                                            KachelNr.CalcKachelNamen(X, Y, importKarte, 99999);
                                            // Kachel nicht auf Disc vorhanden
                                            if (!new File(KachelNr.HandyKachelName).exists()) {
                                                iUmkreisAnzahlNeueKacheln++;
                                                anzahlKartenZumDownloadenTotal++;
                                                addDownloadObject(KachelNr.HandyKachelName, "KachelDownload", "", false, 0, 0, KachelNr);
                                            }
                                        }
                                        //HikeApp-CH
                                        if (hikeApp_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom) {
                                                // Overlay tiles use the same grid position, but only
                                                // inside the overlay's MinZoom to MaxZoom range, and
                                                // they are checked against kachelDb instead of the
                                                // file system.
                                                kachelGefunden = false;
                                                //Kacheln suchen ob schon eingetragen
                                                for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet()) {
                                                    if (entry.getValue().Art.equals("OverlayDownload")) {
                                                        KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                                        if ((vergleichsKachel.X == KachelX) && (vergleichsKachel.Y == KachelY)) {
                                                            kachelGefunden = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!kachelGefunden) {
                                                    KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                                    KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);
                                                    // Kachel nicht in der KachelDb vorhanden
                                                    if (!kachelDb.ExistKey(KachelNr.KachelName)) {
                                                        // Overlay tiles add to the displayed total but not
                                                        // to the returned count, which covers base tiles
                                                        // only.
                                                        anzahlKartenZumDownloadenTotal++;
                                                        addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                                    }
                                                }
                                            }
                                        //VeloApp-CH
                                        if (veloApp_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom) {
                                                // Same steps as the block above, for the overlay
                                                // chosen for ArtNr 1 and 31.
                                                kachelGefunden = false;
                                                //Kacheln suchen ob schon eingetragen
                                                for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet()) {
                                                    if (entry.getValue().Art.equals("OverlayDownload")) {
                                                        KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                                        if ((vergleichsKachel.X == KachelX) && (vergleichsKachel.Y == KachelY)) {
                                                            kachelGefunden = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!kachelGefunden) {
                                                    KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                                    KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);
                                                    // Kachel nicht in der KachelDb vorhanden
                                                    if (!kachelDb.ExistKey(KachelNr.KachelName)) {
                                                        anzahlKartenZumDownloadenTotal++;
                                                        addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                                    }
                                                }
                                            }
                                        //Relief SteepCH
                                        if (steep_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom) {
                                            // Same steps again, for the overlay chosen for ArtNr 6
                                            // and 7.
                                            kachelGefunden = false;
                                            //Kacheln suchen ob schon eingetragen
                                            for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet()) {
                                                if (entry.getValue().Art.equals("OverlayDownload")) {
                                                    KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                                    if ((vergleichsKachel.X == KachelX) && (vergleichsKachel.Y == KachelY)) {
                                                        kachelGefunden = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!kachelGefunden) {
                                                KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                                KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);
                                                // Kachel nicht in der KachelDb vorhanden
                                                if (!kachelDb.ExistKey(KachelNr.KachelName)) {
                                                    anzahlKartenZumDownloadenTotal++;
                                                    addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
		// Number of new base tiles queued over all scanned levels; 0 when iMstStart is below
		// iMstEnde, because the level loop does not run.
		return iUmkreisAnzahlNeueKacheln;
	}	
	
}
