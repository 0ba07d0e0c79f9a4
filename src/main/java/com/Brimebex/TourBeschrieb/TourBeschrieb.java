/*
 * Shows the details of one tour and lets the user draw it on the map, keep it on the phone, or
 * open its text, photos, height profile, map preview and condition reports. onCreate reads the
 * tour id and options from the launching intent. It then takes the tour from the shared GlobalRef
 * cache or from the phone, or starts a DownloadManager request that reports back through the
 * Message handler. All screen building happens in that handler when a refresh message arrives, so
 * establishMessageHandler must run before any download starts or refreshView is called. When a
 * download finishes, the handler re-reads the cached tour and, unless tourAutomatischSpeichern is
 * set, removes its phone copy before refreshing.
 */
package com.Brimebex.TourBeschrieb;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.KonfigTouren.EigeneTourSpeichernHandy;
import com.Brimebex.R;

public class TourBeschrieb extends Activity {
	private GlobalRef globalRef;
	private Context  context;
    private Handler  handler;
    /**
     * Filled from the intent extras in customizeTableView and used as the key into
     * globalRef.TourenDetails and for every download request.
     */
    private String TrackId="";
    private String ArtNr="";
    Bundle          intentGetParams;
    private Boolean privateWwwTour = false;
    private TourDetailRecord2 Tour  = null;
    /**
     * Cleared once the user saves the tour on the phone, so the extra "download map again" button
     * is not offered in later refreshes of this screen.
     */
    private Boolean TourenKarteNochmalsDownloadenAnzeigen = true;
    /**
     * Decides whether a finished download keeps the tour on the phone: when false, the
     * download-finished message deletes the phone copy again.
     */
    private boolean tourAutomatischSpeichern = false;
	
  	@Override 
  	public void onCreate(Bundle savedInstanceState)
  	{
  		super.onCreate(savedInstanceState);
  		globalRef = GPSTracks.getInstance().globalRef;
  		context = this;
      	intentGetParams = getIntent().getExtras();
  		
  		// If this call reports that the orientation was changed, nothing is set up in this pass.
  		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
    	
    	// Without a KuId the screen is closed at once.
    	if (globalRef.KuId!=null)
    	{
    	  if (orientationGeandert==false) 
    	  {
			setContentView(R.layout.tour_beschrieb);
  	  		// The handler must exist before customizeTableView adds its listeners and before any
  	  		// download or refreshView uses it.
  	  		establishMessageHandler();	
  	  		customizeTableView();

  	  		// Runs after customizeTableView because TrackId is still empty until that method reads
  	  		// it from the intent.
  	  		Tour = globalRef.TourenDetails.get(TrackId);
  	  		// A tour kept on the phone is read from there: downloading it again would delete it at 49.
  	  		if (Tour==null && TourDetailRecord2.isTourOnHandy(TrackId)) { Tour = TourDetailRecord2.loadTourFromHandy(TrackId); globalRef.TourenDetails.put(TrackId, Tour); }
  	  		if (Tour==null)
  	  		{
  	  		  // A private web tour is downloaded with automatic saving on, so the
  	  		  // download-finished message keeps it on the phone.
  	  		  if (privateWwwTour==true)
  	  		  {
  	  			tourAutomatischSpeichern = true;
  	    		DownloadManager dm = new DownloadManager();
  	            dm.addDownloadObject(TrackId, "LoadPrivateTourFromServer", "", false, 0, 0, null);
  	  		    dm.startDownloadManager(handler, context, null);
  	  		  }
  	  		  else
  	  		  {
  	  		    // These two checks are independent: a short ArtNr and a TrackId containing
  	  		    // "NETZWERK:" start two separate downloads, and if neither holds, no download is
  	  		    // started here.
  	  		    if(ArtNr.length()<3)
  	  		    {
  	  		      tourAutomatischSpeichern = false;
  	    		  DownloadManager dm = new DownloadManager();
  	              dm.addDownloadObject(TrackId, "LoadTourFromServer", "", false, 0, 0, null);
  	  		      dm.startDownloadManager(handler, context, null);
  	  		    }
  	  		    if (TrackId.contains("NETZWERK:"))
  	  		    {
  	  			  tourAutomatischSpeichern = false;
  	    		  DownloadManager dm = new DownloadManager();
  	              dm.addDownloadObject(TrackId, "LoadNetzwerkFromServer", "", false, 0, 0, null);
  	  		      dm.startDownloadManager(handler, context, null);
  	  		    }
  	  		  } 
  	  		}
  	  		else
  	  		{
  	  		  // A tour that is already available skips the download and is drawn at once.
  	  		  refreshView();
  	  		}
    	  }
		} else finish();
  	}


  	private void customizeTableView()
	{
        // Besides reading the intent, this method sets TrackId, ArtNr and privateWwwTour, which
        // onCreate relies on right after the call.
        TrackId = intentGetParams.getString("TrackId"  );
        ArtNr   = intentGetParams.getString("ArtNr"    );
        privateWwwTour = intentGetParams.getBoolean("privateWwwTour");
  	    Button backButton = (Button)findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        // BackButtonTitle is passed as a string resource id, unlike the child screens here, which
        // receive a plain string.
        backButton.setText(intentGetParams.getInt("BackButtonTitle"  ));
        backButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v){endActivity();}});
   
        TextView inKarteEinzeichnen = (TextView) findViewById(R.id.InKarteEinzeichnen);		  
	    // When the map already shows this tour as its single track, the checkbox starts checked
	    // and its label says so.
	    if (globalRef.mapCanvas.SingleTrackId.equals(TrackId))
	    {
	      CheckBox cb_InKarteEinzeichnen = (CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);		  
	      cb_InKarteEinzeichnen.setChecked(true);	
	      inKarteEinzeichnen.setText(R.string.sz_In_Karte_eingezeichnet_);
	    }
	    else
	    {
          inKarteEinzeichnen.setText(R.string.sz_Weg_in_Karte_zeichnen_Start_);
	    }
	    // For ArtNr "X02" the option to keep the tour on the phone is not offered at all.
	    if (ArtNr.equals("X02"))
	    {
		  RelativeLayout  layoutImHandyGespeichert = (RelativeLayout) findViewById(R.id.layoutImHandyGespeichert);
		  layoutImHandyGespeichert.setVisibility(View.GONE);
	    }
	}

	 @Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		 // Returning true tells the system the key was consumed; only other keys fall through to
		 // the default handling.
		 boolean flag = true;

		 	 if (keyCode==KeyEvent.KEYCODE_SEARCH) { /* search key is swallowed */ }
		 else if (keyCode==KeyEvent.KEYCODE_BACK)
		 {
			 // Back uses the same slide-out animation as the top bar's back button instead of the
			 // default finish.
			 endActivity();
		 }
		 else flag = super.onKeyDown(keyCode, event);
		 return flag;
	 }
	 
	 private void establishMessageHandler()
	 {
	    // Created on the thread that runs onCreate, so messages from DownloadManager and
	    // refreshView are handled there and can touch the views.
	    handler = new Handler()
	    {
		    @Override 
		    public void handleMessage(Message msg) 
		    {
		      // Messages are told apart by arg1, not by what, so senders must put the message code
		      // in arg1.
		      switch ( msg.arg1 )
		      {
		        case  Constants.MESSAGE_ALERT_KEININTERNET:
		          // Registers the close action first, so dismissing the following alert also
		          // closes the screen.
		          Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
		          Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, 
		        		    R.string.sz_Daten_koennen_nicht_geladen_werden_,
		        		    context);
		        break;
		        case  Constants.MESSAGE_ACTION_CLOSEACTIVITY:
		        {
		          endActivity();
		        }
		        break;
		        case  Constants.MESSAGE_ACTION_REFRESHVIEW:
		          // Without a tour (for example, before any download finished) the refresh does
		          // nothing.
		          if (Tour!=null)
		          {
		   		 	TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		   		 	topBarTitel.setText (Tour.Art);
		   		 	
		   		 	ImageView  imageView = (ImageView) findViewById(R.id.ImageView);
		   		 	imageView.setImageBitmap(Tour.thumbNail);
		     		final String[] fotos = TextUtils.split(Tour.fotoPfade, "@");
		     		if (fotos.length>0)
		              {
		     		    imageView.setOnClickListener(new View.OnClickListener() 
		     		    {
		     		        public void onClick(final View v) 
		     		        {
		        		     Intent intent = new Intent(context, TourBeschriebFotos.class);
		                     Bundle intentParams = new Bundle();
		                     intentParams.putString("fotoUrls",		Tour.fotoPfade);
		                     intentParams.putString("fotoLegenden",	Tour.fotoLegenden); 
		                     intentParams.putString("audioPfad"   ,	"");
		                     intentParams.putString("textToShow"   ,"");
		                     intentParams.putString("BackButtonTitle", Tour.Art);
		                     intentParams.putString("Id"			  , Tour.TrackId);
		                     intentParams.putString("LocalPfad"    , "TourenFotos_");
		                     intentParams.putString("Titel"        , Tour.Titel);
		                     intent.putExtras(intentParams);
		                     startActivityForResult(intent, Constants.IntentTourFotos);
		     		        }
		     		    });
		              }
		   		 	
		   		 	TextView titel = (TextView) findViewById(R.id.Titel);
		   		 	titel.setText (Tour.Titel);
		   		 	
		   		 	TextView detail = (TextView) findViewById(R.id.Text);
		   		 	detail.setText(AlleTourenRecord.GetTourText(Tour, Tour.PrLang, Tour.PrHoch, Tour.PrAbstieg, Tour.PrZeit, Tour.PrHoPu, globalRef.getString(R.string.sz_mum), Tour.privateTrack));
		   		 	
		   		 	RatingBar ratingPopularitat = (RatingBar) findViewById(R.id.RatingPopularitat);
		   		 	// Ratings appear only for public tours; the beauty rating is also hidden when
		   		 	// it is 0 or the tour's ArtNr is "6" or "8".
		   		 	if (Tour.privateTrack==false)
		   		 	{
		   		 	   ratingPopularitat.setRating   ((float) Tour.PrPopularitat);
		   		 	   ratingPopularitat.setVisibility(View.VISIBLE);
		   		 	   RatingBar ratingSchoen        = (RatingBar) findViewById(R.id.RatingSchoen);
		   		 	   if (Tour.PrSchoen>0 && !Tour.ArtNr.equals("6") 
		   		 			               && !Tour.ArtNr.equals("8"))
		   		 	   {
		   		 	     ratingSchoen.setRating   (Tour.PrSchoen);
                	     ratingSchoen.setVisibility(View.VISIBLE);
		   		 	   } 
		   		 	}

		   		 	final CheckBox cb_InKarteEinzeichnen  = (CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);		  
		   		    cb_InKarteEinzeichnen.setOnClickListener(new View.OnClickListener() 
		   		    {
		     		    public void onClick(final View v) 
		     		    {
		     		      CheckBox cb_InKarteEinzeichnen  = (CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);		  
		   		          // The checkbox is read after the click has toggled it, so checked means
		   		          // the user just asked to draw the tour.
		   		          if (cb_InKarteEinzeichnen.isChecked())
		   		          { 
		   		        	// Switches the map to the tour's start map first, using startMapMst as
		   		        	// the zoom level when one is given.
		   		        	if(Tour.startMap.length()  >0)
		   		        	{
		   		        	  if(Tour.startMapMst.length()>0)
		   		        	  {	   		        	      
		   		        	    globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, Constants.tryParseInt(Tour.startMapMst), true);     
		   		        	  }
		   		        	  else
		   		        	  {
		   		        	    globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
		   		        	  }
		   		        	}   		          
		   		            Bundle bundle = new Bundle();
		   		        	bundle.putString ("CallFunction",		"gotoKarteAndStartTrack");
		   		        	bundle.putString ("TrackId",			TrackId);
		   		        	bundle.putBoolean("multimediaMeldungZeigen",Tour.multimediaTour);
		   		        	// Only tours with an ArtNr shorter than three characters follow the
		   		        	// global TourenStartJump setting; all others never centre the map on
		   		        	// the start point.
		   		        	if(Tour.ArtNr.length()<3)
		   		        	{
		   		        	  bundle.putBoolean("startpunktAufKartenmittelpunkt", globalRef.TourenStartJump);
		   		        	}
		   		            else
		   		            {
		   		        	  bundle.putBoolean("startpunktAufKartenmittelpunkt", false);
		   		            }
		   		            // Finishes with RESULT_OK so the caller can act on CallFunction and
		   		            // draw the track.
		   		            endActivity(bundle);
		   		          }
		   		          else
		   		          {
		   		            // Unchecking removes the tour from the map but keeps this screen open.
		   		            globalRef.mapCanvas.stopSingleTrack();
		   		            TextView inKarteEinzeichnen = (TextView) findViewById(R.id.InKarteEinzeichnen);		  
		   		            inKarteEinzeichnen.setText(R.string.sz_Weg_in_Karte_zeichnen_Start_);
		   		          }
		     		    }
		   		    });		   		 	

		   		 	final CheckBox cb_ImHandyGespeichert  = (CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
		   		 	// The checked state mirrors the phone copy on every refresh, which later
		   		 	// decides whether the edit and map-download buttons appear.
		   		 	cb_ImHandyGespeichert.setChecked(Tour.isTourOnHandy());
		   		    cb_ImHandyGespeichert.setOnClickListener(new View.OnClickListener() 
		   		    {
		     		    public void onClick(final View v) 
		     		    {
		     		      // Reset first, so that unchecking leaves it false and a download that
		     		      // finishes later deletes the phone copy.
		     		      tourAutomatischSpeichern = false;
		   		          final CheckBox cb_ImHandyGespeichert  = (CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
		   		          if (cb_ImHandyGespeichert.isChecked())
		   		          { 
		   		        	// PrStatus is set to 1 before saving so the stored copy carries that
		   		        	// status.
		   		        	Tour.PrStatus = 1;
		   		        	if (Tour.saveTourOnHandy(true))
		   		        	{
		   		        	  tourAutomatischSpeichern = true;
		     		    	  // Zoom used for the map download; it stays 15 unless both startMap
		     		    	  // and startMapMst are set, for example, "13" gives 13.
		     		    	  int karteStartMst = 15;
		        			  if(Tour.startMap.length()  >0)
		       		          {
		        		        if(Tour.startMapMst.length()>0)
		        		        {
		     		          	  karteStartMst = Constants.tryParseInt(Tour.startMapMst);
		          		          globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, karteStartMst, true);     
		        		        }
		      		          	else
		  		          		{
		  		          	      globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
		  		          		}
		      		          }

		     		    	  DownloadManager dm = new DownloadManager();
		      	        	  // With the "DE" map type and an empty KuId, only the tour is
		      	        	  // fetched, without map tiles; otherwise tiles are requested from
		      	        	  // zoom karteStartMst down to 11.
		      	        	  if ("DE".equals(globalRef.mapCanvas.mapView.AktuelleKarte.MType) 
		        		         && globalRef.KuId.length()==0)
		        		      {
		     		    		dm.addDownloadObject(TrackId, "CalcTourAndMapFromServer", "", false, 0,  0, null);
		        		      }
		      	        	  else
		        		      {
		     		    		dm.addDownloadObject(TrackId, "CalcTourAndMapFromServer", "",  true, karteStartMst, 11, null);
		        		      } 
		      	        	  dm.startDownloadManager(handler, context, null);
		        	        
		     		    	  // The map is already being fetched, so the separate map-download
		     		    	  // button is not shown at the next refresh.
		     		    	  TourenKarteNochmalsDownloadenAnzeigen = false;
		   		        	}
		   		        	else Alerts.Ok(R.string.sz_Information_, "Problem beim Speichern der Tour", context);
		        		 
		   		          }
		        		  else 
		   		          { 
		   		        	// The saved-on-phone message and its string id are shown after the
		   		        	// phone copy is disabled.
		   		        	Tour.disableTourOnHandy();
		   		        	Alerts.Ok(R.string.sz_Information_, R.string.sz_Tour_im_iPhone_geloescht_, context);
		   		          } 
		     		    }
		   		    });
		   		    
		   		    RelativeLayout textButton = (RelativeLayout) findViewById(R.id.TourBeschriebText);
		   		    textButton.setOnClickListener(new View.OnClickListener() 
		   		    {
		     		    public void onClick(final View v) 
		     		    {
		  		          Intent intent = new Intent(context, TourBeschriebTxt.class);
		                  Bundle intentParams = new Bundle();
		                  String szBeschrieb = Tour.Beschrieb;
		     		      // Tours with ArtNr "6", "7" or "8" get a routing notice placed above
		     		      // their description.
		     		      if(Tour.ArtNr.equals("6") || Tour.ArtNr.equals("7") || Tour.ArtNr.equals("8")) 
		     		      {
		     		    	szBeschrieb = globalRef.getString(R.string.sz_Die_Routenfuehrung_dieser_Tour_liegt_oft_ausserhal) + "\n\n" + Tour.Beschrieb;
		     		      }
		     		    

		                  intentParams.putString("Beschrieb", 			  szBeschrieb);
		                  intentParams.putString("Titel", 				Tour.Titel);
		                  intentParams.putString("BackButtonTitle", 	Tour.Art);
		                  intent.putExtras(intentParams);
		                  // Request codes 3 and 4 are plain numbers here, while other screens use
		                  // Constants values.
		                  startActivityForResult(intent, 3);
		     		    }
		   		    });
		   		    
		   		    // The map preview is offered only for public tours that are not network tours.
		   		    if (Tour.privateTrack==false && TrackId.contains("NETZWERK:")==false)
		   		    {
		   		      RelativeLayout kartenvorschauButton = (RelativeLayout) findViewById(R.id.TourKartenvorschau);
		   		      kartenvorschauButton.setVisibility(View.VISIBLE);
		   		      kartenvorschauButton.setOnClickListener(new View.OnClickListener() 
		   		      {
		     		    public void onClick(final View v) 
		     		    {
	     		          Intent intent = new Intent(context, ViewForUrlImage.class);
		                  Bundle intentParams = new Bundle();
			              // Example: with TrackId "123" the URL ends in
			              // "cmd=GetTourVorschaukarte&LangDialog=" plus the language, then
			              // "&TrackId=123"; Href2 must already end where a parameter can follow.
			              String szQuery = globalRef.Href2;
			              szQuery += "cmd=GetTourVorschaukarte";
						  szQuery += "&LangDialog="       + globalRef.Sprache;
                          szQuery += "&TrackId="          + Tour.TrackId;
		                  intentParams.putString("BackButtonTitle",   Tour.Art);
		                  intentParams.putString("Titel",             Tour.Titel);
		                  intentParams.putString("Url", szQuery);
		                  intent.putExtras(intentParams);
		                  startActivityForResult(intent, 4);		     		    	
		     		    }
		   		      });  
		   		    }
		   		    
		   		    if(fotos.length>0)
		   		    {
		     		  RelativeLayout fotosButton = (RelativeLayout) findViewById(R.id.TourBeschriebFotos);
	   		    	  // With two or more photos the button label shows the count through the
	   		    	  // sz_Fotos_Pd_ format; a single photo keeps the layout's own label.
	   		    	  if (fotos.length>1)
	   		    	  {
	   		            TextView titelTxt = (TextView) findViewById(R.id.TourBeschriebFotosTxt);
     		            titelTxt.setText(String.format(globalRef.getString(R.string.sz_Fotos_Pd_), fotos.length));
	     		      }
	     		      fotosButton.setVisibility(View.VISIBLE);
	     		      fotosButton.setOnClickListener(new View.OnClickListener() 
	     		      {
	     		        public void onClick(final View v)
	     		        {
	 		              Intent intent = new Intent(context, TourBeschriebFotos.class);
	 	                  Bundle intentParams = new Bundle();
	 	                  intentParams.putString("fotoUrls",		Tour.fotoPfade);
 	                      intentParams.putString("fotoLegenden",	Tour.fotoLegenden); 
	 	                  intentParams.putString("audioPfad"   ,	"");
	 	                  intentParams.putString("textToShow"   ,"");
	 	                  intentParams.putString("BackButtonTitle", Tour.Art);
	 	                  intentParams.putString("Id"			  , Tour.TrackId);
	 	                  intentParams.putString("LocalPfad"    , "TourenFotos_");
	 	                  intentParams.putString("Titel"        , Tour.Titel);
	 	                  intent.putExtras(intentParams);
	 	                  startActivityForResult(intent, Constants.IntentTourFotos);
	     		        }
	     		      });  
		   		    } 

		   		    if (Tour.profilVorhanden==true)
		   		    {
		   		      RelativeLayout profilButton = (RelativeLayout) findViewById(R.id.TourBeschriebProfil);
		   		      profilButton.setVisibility(View.VISIBLE);
		   		      profilButton.setOnClickListener(new View.OnClickListener() 
		   		      {
		     		    public void onClick(final View v) 
		     		    {
	     		          Intent intent = new Intent(context, ViewForUrlImage.class);
		                  Bundle intentParams = new Bundle();
                          // Example: TrackId "123" gives Server + "Profile/123Profile.png", so
                          // Server must end with a path separator.
                          String szQuery = globalRef.Server + "Profile/" + Tour.TrackId + "Profile.png";
			              
		                  intentParams.putString("BackButtonTitle",   Tour.Art);
		                  intentParams.putString("Titel",             Tour.Titel);
		                  intentParams.putString("Url", szQuery);
		                  intent.putExtras(intentParams);
		                  startActivityForResult(intent, 4);		     		    	
		     		    }
		   		      });  
		   		    }
		   		    
		   		    // Condition reports reuse the text screen, with the reports passed in place of
		   		    // the description.
		   		    if (Tour.Zustandsberichte.length()>0)
		   		    {
		   		      RelativeLayout zustandsberichteButton = (RelativeLayout) findViewById(R.id.TourBeschriebZustandsberichte);
		   		      zustandsberichteButton.setVisibility(View.VISIBLE);
		   		      zustandsberichteButton.setOnClickListener(new View.OnClickListener() 
		   		      {
		     		    public void onClick(final View v) 
		     		    {
		  		          Intent intent = new Intent(context, TourBeschriebTxt.class);
		                  Bundle intentParams = new Bundle();
                          intentParams.putString("Beschrieb",         Tour.Zustandsberichte);
 		                  intentParams.putString("Titel",             Tour.Titel);
 		                  intentParams.putString("BackButtonTitle",   Tour.Art);
		                  intent.putExtras(intentParams);
		                  startActivityForResult(intent, 3);
		     		    }
		   		      });  
		   		    }

		   		    // Editing is offered only for private tours with a track id that are currently
		   		    // stored on the phone.
		   		    if (cb_ImHandyGespeichert.isChecked() && Tour.TrackId.length()>0 && Tour.privateTrack==true)
		   		    {
		   		      RelativeLayout tourBeschriebAendernButton = (RelativeLayout) findViewById(R.id.TourBeschriebAendern);
		   		      tourBeschriebAendernButton.setVisibility(View.VISIBLE);
		   		      tourBeschriebAendernButton.setOnClickListener(new View.OnClickListener() 
		   		      {
		     		    public void onClick(final View v) 
		     		    {
		  		          Intent intent = new Intent(context, EigeneTourSpeichernHandy.class);
		                  Bundle intentParams = new Bundle();
		     		      intentParams.putInt   ("BackButtonTitle",   R.string.sz_zurueck); 
		     		      intentParams.putString("TrackId",           Tour.TrackId);
		                  intent.putExtras(intentParams);
		                  startActivityForResult(intent, Constants.IntentEigeneTourSpeichernHandy);
		     		    }
		   		      });  
		   		    }

		   		    
		   		    if (cb_ImHandyGespeichert.isChecked() && TourenKarteNochmalsDownloadenAnzeigen==true)
		   		    {
		   		      RelativeLayout tourDownloadKarteButton = (RelativeLayout) findViewById(R.id.TourDownloadKarte);
		   		      tourDownloadKarteButton.setVisibility(View.VISIBLE);
		   		      tourDownloadKarteButton.setOnClickListener(new View.OnClickListener() 
		   		      {
		     		    public void onClick(final View v) 
		     		    {
		     		      // Set before the download starts so that its completion keeps the phone
		     		      // copy; the map choice and download mirror the save checkbox.
		     		      tourAutomatischSpeichern = true;
		     		      int karteStartMst = 15;
	          		      if(Tour.startMap.length()  >0)
	     		          {
	          		        if(Tour.startMapMst.length()>0)
	          		        {
	     		              karteStartMst = Constants.tryParseInt(Tour.startMapMst);
	     		              globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, karteStartMst, true);     
	          		        }
	     		            else
	    		          	{
	    		          	  globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
	    		          	}
	     		          }

		     		      DownloadManager dm = new DownloadManager();
		     		      if ("DE".equals(globalRef.mapCanvas.mapView.AktuelleKarte.MType) && globalRef.KuId.length()==0)
		     		      {
	     		    	    dm.addDownloadObject(TrackId, "CalcTourAndMapFromServer", "", false, 0,  0, null);
		     		      }
	      	        	  else
		        		  {
	     		    		dm.addDownloadObject(TrackId, "CalcTourAndMapFromServer", "",  true, karteStartMst, 11, null);
		            	  } 
	      	        	  dm.startDownloadManager(handler, context, null);
		     		    }
		   		      });  
		   		    }
		          }
		        break;
		        case Constants.MESSAGE_DOWNLOAD_Beendet:
		          // Re-read from the cache because the download stores its result there, not in
		          // this field; after a failed download this can be null.
		          Tour = globalRef.TourenDetails.get(TrackId);
		          if (tourAutomatischSpeichern==false && Tour!=null) // after a failed download there is no tour
		          {
    	        	// Removes the phone copy that a plain download leaves behind, unless the user
    	        	// chose to keep the tour.
    	        	Tour.deleteTourOnHandy();
		          }
		          // Refreshes even when Tour is null, in which case the refresh leaves the screen
		          // unchanged.
		          refreshView();
    	        break;
		      }
		    }
	    };
	 }
	 
	 private void endActivity()
	 {
 	   finish ();
       // Called right after finish so the closing uses the slide animation instead of the default
       // transition.
       overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	 }

	 private void endActivity(Bundle bundle)
	 {
		 Intent result = new Intent();
		 result.putExtras(bundle);
		 // The result must be set before finish, or the caller would not receive the bundle.
		 setResult(Activity.RESULT_OK, result);
		 endActivity();
	 }

  	private void refreshView()
	{
  	  Message message = new Message();
  	  message.arg1 = Constants.MESSAGE_ACTION_REFRESHVIEW;
  	  // Posting through the handler, even after only 10 ms, means the screen is built in the
  	  // handler's message loop and not inside the calling method; the handler must already exist.
  	  handler.sendMessageDelayed(message, 10);
	}
}
