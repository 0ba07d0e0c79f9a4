/*
 * Shows an about screen built from a localized template: placeholders are filled with version,
 * release, device id, customer id, unlocked maps and memory info. A back button or the Back key
 * closes the screen with a slide animation. When the reset button is shown and confirmed, a yes/no
 * dialog reports back through a Handler. The Handler then clears the stored last server login,
 * forces a new server login and returns a result asking the caller to go to the map.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;

import Records.GlobalRef;
import Records.MapInfoSig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.MapInfo;
import com.Brimebex.R;

public class KonfigUber extends Activity 
{
	/**
	 * Shared application state taken from the GPSTracks singleton; every screen value and the
	 * reset target come from here.
	 */
	private GlobalRef globalRef;
  private Handler handler;
	private Context context;	
	
  Bundle intentGetParams;	
    
  @Override public void onCreate(Bundle savedInstanceState) 
  {
  	super.onCreate(savedInstanceState);
  	globalRef=GPSTracks.getInstance().globalRef;
  	context = this;
	
	  intentGetParams = getIntent().getExtras();
	
  	// ifThenSetLandscape reports whether it changed the orientation; when it did, layout setup is
  	// skipped for this instance.
  	boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);

	  // Without a customer id the screen closes at once and nothing is built.
	  if (globalRef.KuId!=null){
  		if (!orientationGeandert){
  			setContentView(R.layout.konfig_uber);		

  	  	customizeTableView();
		    
        establishMessageHandler();
  		}    	
  	}
  	else
  	  finish();		          	
  }  
    
	
	private void customizeTableView(){
		TextView infoUber = (TextView) findViewById(R.id.InfoUber);
		String InfoUber = globalRef.getString(R.string.sz_InfoUber);
		InfoUber = globalRef.getString(R.string.sz_InfoUberSwm);
		
		// Turns the semicolon list of unlocked map paths into one readable line per map, e.g.
		// "Maph/KA050/" becomes "Partner-Map KA050/" and then "Partner-Map 1:50'000"; slashes are
		// stripped last so the earlier patterns that contain "/" still match.
		String Karten = globalRef.FreigeschalteneKarten.replace(";","\n").replace("Maps/","Swiss Map ").replace("Maph/","Partner-Map ").replace("KA025/","1:25'000").replace("KA050/","1:50'000").replace("K0100/","1:100'000").replace("Mapd/K","BKG Topo Deutschland ").replace("/","");		
		MapInfo AktuelleKarte = new MapInfo();
		AktuelleKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp,globalRef.mapCanvas.mapView.KartenZoomLevel);
		// For the map currently shown, a path containing "Maps/" gets an extra line with the U, C
		// and D check results read from its signature file.
		if (AktuelleKarte.Path.contains("Maps/")){
			MapInfoSig mapInfoSig = new MapInfoSig();
			mapInfoSig.ReadSigFile(AktuelleKarte.Path);
			Karten = Karten + AktuelleKarte.Path + " U:" + mapInfoSig.ImeiKorrekt+" C:" + mapInfoSig.KuIdKorrekt+" D:" + mapInfoSig.AnzahlDirsKorrekt + "\n";		    		  
		}
		// Each placeholder token in the template is swapped for its live value; a token missing
		// from the template is simply left unchanged.
		InfoUber = InfoUber.replace("x.xx",globalRef.Version);
		InfoUber = InfoUber.replace("y.yy",globalRef.AktuellsterRelease);
		InfoUber = InfoUber.replace("rrrr",globalRef.Imei);					
		InfoUber = InfoUber.replace("iiii",globalRef.KuId).replace("zzzz",Karten);
    InfoUber = InfoUber.replace("mmmm",Constants.getMemoryInfo());	    
		
    infoUber.setText(InfoUber);
    
  	Button backButton = (Button) findViewById (R.id.TopBarBackButton);
  	backButton.setVisibility(View.VISIBLE);
  	// The caller must pass extras holding an int string resource id under BackButtonTitle.
  	backButton.setText(intentGetParams.getInt("BackButtonTitle"));
  	backButton.setOnClickListener ( new android.view.View.OnClickListener()
   	  {
  		  public void onClick(View v)
  	    {
  	    	endActivity();
  	    }         	     	  		  	  		
  	  });  	  
  	Button AllReset = (Button) findViewById (R.id.AllReset);
  	  // The reset button is made visible only when isChrigel is set; otherwise its visibility
  	  // stays as the layout defines it.
  	  if (globalRef.isChrigel)
    	  AllReset.setVisibility(View.VISIBLE);
  	AllReset.setOnClickListener ( new android.view.View.OnClickListener()
 	  {
  	  public void onClick(View v)
      {
  	  	allReset();
      }         	     	  		  	  		
  	  });  	  

	}
	
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
      // The search key is consumed and does nothing; Back closes with the same animation as the
      // back button.
      if (keyCode==KeyEvent.KEYCODE_SEARCH) {
      }		
      else if (keyCode==KeyEvent.KEYCODE_BACK) {
    	  endActivity();
      }
      else
      	result=super.onKeyDown(keyCode,event);
      return(result);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
    // A non-null result from a started activity is passed on unchanged to this screen's caller,
    // which then closes.
    if (data != null) {
      endActivity(data);
    }
  }
    
  private void endActivity(Bundle bundle) {
      Intent i = new Intent();
      i.putExtras(bundle);
      setResult(RESULT_OK, i);
      endActivity();
  }

  private void endActivity(Intent i) {
      setResult(RESULT_OK, i);
      endActivity();
  }

	private void endActivity() {
			finish();
			// Must follow finish() so the closing screen slides out to the right.
			overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
  private void establishMessageHandler() {
    handler = new Handler() {
      public void handleMessage(Message msg) {
        switch (msg.arg1) {
        case Constants.MESSAGE_ALERT_KEININTERNET:
          Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_geladen_werden_,context);
          break;
        case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
	    		endActivity();
        	break;
        case Constants.MESSAGE_IN_MESSAGE:
        	Alerts.Ok(R.string.sz_Karte_kann_nicht_bezogen_werden_,msg.arg2,context);
        	break;
        case Constants.MESSAGE_ACTION_GO:
        {
					// The reset runs only when the dialog reports arg2 equal to 1; the returned
					// bundle asks the caller to call gotoKarte.
					if (msg.arg2 == 1){
						allResetGo();
		      	Bundle bundle = new Bundle();				    	
		      	bundle.putString("CallFunction", "gotoKarte");
		      	endActivity(bundle);
					}
        }
        	break;
        default:
          break;
        }
      }
    };
  }
            
  private void allReset() {
  	String  frage = "Admin - " +  globalRef.getString(R.string.sz_Zuruecksetzen_der_Konfiguration_beim_);
	  // The handler is registered as the dialog callback with MESSAGE_ACTION_GO before the dialog
	  // is shown, so the answer reaches the MESSAGE_ACTION_GO case.
	  Alerts.callBackMessage(handler,Constants.MESSAGE_ACTION_GO);	  
    Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_,frage,R.string.sz_Ja_,R.string.sz_Nein_,context);
  }

  private void allResetGo() {
  	SharedPreferences sharedPreferences = getSharedPreferences("com.Brimebex.prefs", MODE_PRIVATE);
  	SharedPreferences.Editor appSettings = sharedPreferences.edit();
		// Overwrites the stored last login with a fixed value and commits synchronously before the
		// forced login.
		appSettings.putString("LastServerLogin","2001-04-15");
		appSettings.commit();				      	
		globalRef.mapCanvas.forceNewServerLogin();				      	
  }

}
