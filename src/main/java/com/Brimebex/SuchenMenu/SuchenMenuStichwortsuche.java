/*
 * Android activity for keyword searches. It checks the typed keywords and the four search-area
 * checkboxes, then builds a GetSuchenOrte query string. The query goes to a
 * DownloadInternetDataThread, and this activity takes the reply through internetFinish or
 * internetFail. internetFinish parses the reply into the shared globalRef.AlleStichworte list and
 * then opens the results activity, or posts a nothing-found message to the handler. The handler
 * turns message codes into alerts or closes the screen. A result coming back from the results
 * activity is handed on to this activity's caller.
 */
package com.Brimebex.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleStichworteRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.IOException;
import java.io.InputStream;

public class SuchenMenuStichwortsuche extends Activity implements DownloadInternetDataThreadInterface
{
	/**
	 * Progress dialog, created only in sucheStarten just before the download starts. Both
	 * callbacks stop it, so they depend on that call having happened first.
	 */
	private BitteWarten bitteWarten;
	private GlobalRef globalRef;
	Bundle intentGetParams;
	private Context context;
	/**
	 * Set only when the layout was built in onCreate, so messages can be posted only after that
	 * setup.
	 */
	private Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        globalRef = GPSTracks.getInstance().globalRef;
        context = this;
        intentGetParams = getIntent().getExtras();
        // The returned flag says whether the orientation was changed. When it was, the layout,
        // buttons and handler are not set up on this pass.
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        // Without a KuId the activity finishes at once and builds no view.
        if(globalRef.KuId!=null) 
        {
        	if(!orientationGeandert)
        	{
	            setContentView(R.layout.stichwortsuche);
	        	customizeTableView();
	        	establishMessageHandler();
        	}
        }
        else
        	finish();
    }
    
    
    
	///////////////////////////////////////////////////////////////////////////////////
	/// Customizable TableView
	///////////////////////////////////////////////////////////////////////////////////
    private void customizeTableView()
    {
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				endActivity();
			}
		});
		
		Button sucheStarten = (Button) findViewById(R.id.StichwortSucheStarten);
		sucheStarten.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				sucheStarten();
			}
		});
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;
		switch (keyCode)
		{
		// The search key is consumed and does nothing, since true is returned without calling the
		// superclass.
		case KeyEvent.KEYCODE_SEARCH:
			break;
		// Back goes through endActivity so the slide-out animation is used.
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}	 
    
    
    
	///////////////////////////////////////////////////////////////////////////////////
	/// Activity  starten
	///////////////////////////////////////////////////////////////////////////////////
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a non-null result intent is passed on. This screen then closes with RESULT_OK and
		// that data; otherwise it stays open.
		if(data!=null)	endActivity(data);
	}	
    
	private void endActivity(Intent data) 
	{
		setResult(Activity.RESULT_OK, data);
		endActivity();
	}

	private void endActivity()
	{
		finish();
		// Called right after finish so the slide animation replaces the default exit transition.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/// MessageHandler
	///////////////////////////////////////////////////////////////////////////////////
	
	@SuppressLint("HandlerLeak")
	private void establishMessageHandler()
	{
		handler= new Handler() 
		{
			public void handleMessage(Message msg)
			{
				// Messages are told apart by arg1, not by what, so every sender must set arg1.
				switch (msg.arg1) 
				{
				case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN:
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Aendern_Sie_die_Suchbegriffe_oder_Suchorte_, context);
					break;
				case Constants.MESSAGE_ALERT_KEININTERNET:
				    // Alerts is given the handler and the close-activity code before the
				    // no-connection alert is shown.
				    Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
    				Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
					endActivity();
					break;
				}
			};
		};
	}
	
	
   

    ///////////////////////////////////////////////////////////////////////////////////
	/// Daten vom Server laden
	///////////////////////////////////////////////////////////////////////////////////
    private void sucheStarten()
    {
		// Suchworte holen
		EditText edStichworte = (EditText) findViewById(R.id.Stichworte);
		String stichworte = edStichworte.getText().toString();
		// The length counts the whole input, spaces included, so "a b" passes but "ab" is
		// rejected.
		if(stichworte.length()<3)
		{
			Alerts.Ok(R.string.sz_Text_zu_kurz_, R.string.sz_Bitte_mindestens_ein_Wort_mit_drei_Zeichen_eingebe, this);
		}
		else
		{
			CheckBox cb_InTouren = (CheckBox) findViewById(R.id.cb_InTouren);
			CheckBox cb_InPois = (CheckBox) findViewById(R.id.cb_InPois);
			CheckBox cb_InBerge = (CheckBox) findViewById(R.id.cb_InBerge);
			CheckBox cb_InAdressen = (CheckBox) findViewById(R.id.cb_InAdressen);
			if(!cb_InTouren.isChecked() && !cb_InPois.isChecked() && !cb_InBerge.isChecked() && !cb_InAdressen.isChecked())
			{
				Alerts.Ok(R.string.sz_Kein_Suchort_definiert_, R.string.sz_Bitte_mindestens_ein_Suchort_anklicken_, this);
			}
			else
			{
				// Runs of two or three spaces shrink to one, and the separator-plus-space forms
				// are handled before the bare ones so each gives only one %20. For example "Berg,
				// Hütte" becomes "Berg%20Hütte", not two %20s.
				stichworte = stichworte.replace("   ", " ");
				stichworte = stichworte.replace("  ", " ");
				stichworte = stichworte.replace(", ", "%20");
				stichworte = stichworte.replace("; ", "%20");
				stichworte = stichworte.replace(". ", "%20");
				stichworte = stichworte.replace("& ", "%20");
				stichworte = stichworte.replace(",", "%20");
				stichworte = stichworte.replace(";", "%20");
				stichworte = stichworte.replace(".", "%20");
				stichworte = stichworte.replace("&", "%20");
				stichworte = stichworte.replace(" ", "%20");
				
				
				// aus dem Internet laden
				String szQuery = globalRef.Href2;
				
				// Internet verfügbar ?
				if(Constants.checkInternetConnection(globalRef.appContext))
				{
					// The dialog is shown before the thread starts, so it is already running when
					// a callback stops it.
					bitteWarten = new BitteWarten(this, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);
					// Parameters are added straight onto Href2 with no separator, starting with
					// cmd=.
					szQuery += "cmd=GetSuchenOrte";
					szQuery += "&LangDialog=" + globalRef.Sprache;
					szQuery += "&SearchTxt=" + Constants.stringEncodeUtf8(stichworte);
					// In welchen Bereichen suchen
					if(cb_InTouren.isChecked())
						szQuery += "&Touren=" + "1";
					else
						szQuery += "&Touren=" + "0";
					if(cb_InPois.isChecked())
						szQuery += "&Pois=" + "1";
					else
						szQuery += "&Pois=" + "0";
					if(cb_InBerge.isChecked())
						szQuery += "&Geo=" + "1";
					else
						szQuery += "&Geo=" + "0";
					if(cb_InAdressen.isChecked())
						szQuery += "&Adr=" + "1";
					else
						szQuery += "&Adr=" + "0";
					// Letzte Position
					szQuery += "&XKo=" + globalRef.LastPosi.X;
					szQuery += "&YKo=" + globalRef.LastPosi.Y;
					
					// Thread starten
					DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetSuchenOrte", szQuery);
					downloadInternetDataThread.start();					
				}
				else
				{
    			    // With no connection, no dialog is created. The no-internet case goes through
    			    // the handler 10 ms later, and that handler case also sets up closing the
    			    // activity.
    			    Message message = new Message();
    			    message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET;
    			    handler.sendMessageDelayed(message, 10);
				}
			}
		}
    }
    
    
    public void internetFinish(String key, InputStream returnStream) 
    {
    	// Any other key is ignored, and the dialog is left as it is.
    	if(key.equals("GetSuchenOrte"))
    	{
            String szRecords = "";
    		try
    		{
    			szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
    		}
    		catch (IOException e) 
    		{
    			// A broken read is reported like a failed connection.
    			internetFail(key);
    			return;
    		}

            // Records are split by char 11 and fields by tab; a reply lacking either is not parsed
            // and leaves the list empty.
            globalRef.AlleStichworte.clear();
            if(szRecords.contains((char)11 + "") && szRecords.contains("\t"))
            {
            	String alteStichwortArt = "";
    			String[] tmpAlleStichworte = TextUtils.split(szRecords, "" + (char)11);
    			for(int i=0; i<tmpAlleStichworte.length; i++)
    			{
    				// Pieces without a tab are skipped, such as an empty piece after a trailing
    				// char 11.
    				if(tmpAlleStichworte[i].contains("\t"))
    				{
    					// Each record is read at fields 0 through 5, so it is expected to hold at
    					// least six tab-separated fields.
    					String[] StichwortDetails = TextUtils.split(tmpAlleStichworte[i], "\t");
    					AlleStichworteRecord record = new AlleStichworteRecord();
    					// neuen Titel ?
    					if(!alteStichwortArt.equals(StichwortDetails[0]))
    					{
    						alteStichwortArt = StichwortDetails[0];
    						record.newTitel = true;
    					}
    					record.Art = StichwortDetails[0];
    					record.Sortierung = StichwortDetails[1];
    					// Upper-casing makes the length and slash checks below run on the
    					// normalised id.
    					record.IdOderKoordinate = StichwortDetails[2].toUpperCase();
    					record.Titel = StichwortDetails[3];
    					record.Zusatz = StichwortDetails[4];
    					// Thumbnail vorhanden?
    					if(StichwortDetails[5].equals("1"))
    						record.thumbVorhanden = true;
    					else
    						record.thumbGeladen = true;

    					// sechsstellige Id mit "00" auf acht Stellen auffüllen
    					if(record.IdOderKoordinate.length()==6)
    					{
    						// For example id 123456 becomes 00123456 and is passed with type 3,
    						// just like an eight-character id below.
    						String nr = "00"+record.IdOderKoordinate;
    						record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, nr, 3);
    					}
    					
    					// Thumbnail laden ?
    					if(record.IdOderKoordinate.length()==8)
    						record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, record.IdOderKoordinate, 3);

    					// Koordinaten ?
    					if(record.IdOderKoordinate.contains("/"))
    					{
    						if(record.Art.contains("Adres"))
    						{
    							Resources myResources = GPSTracks.getInstance().getResources();
        						record.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_hausnummer", "drawable", "com.Brimebex"));
    						}
    						else
    						{
    							// Takes the last eight characters as the number with type 1, so a
    							// coordinate id must be at least eight long.
    							String nr = record.IdOderKoordinate.substring(record.IdOderKoordinate.length()-8, record.IdOderKoordinate.length());
    							record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(record.thumbVorhanden, nr, 1);
    						}
    					}
						// zur Liste hinzufügen
						globalRef.AlleStichworte.add(record);
    				}
    			}
        	}

	    	// The dialog is stopped before either branch, so it closes whether or not results were
	    	// found.
	    	bitteWarten.stoppMeldung();
	    	if(globalRef.AlleStichworte.isEmpty())
	    	{
			    Message message = new Message();
			    message.arg1 = Constants.MESSAGE_ALERT_NICHTSGEFUNDEN;
			    handler.sendMessageDelayed(message, 10);
	    	}
	    	else
	    	{
				// The records stay in globalRef.AlleStichworte rather than the intent; only the
				// back-button title is passed.
				Intent intent = new Intent(context, SuchenMenuStichwortsucheResultate.class);
				Bundle intentParams = new Bundle();
				intentParams.putInt("BackButtonTitle", R.string.sz_Stichwortsuche_);
				intent.putExtras(intentParams);
				// The result comes back through onActivityResult, which forwards non-null data to
				// this activity's caller.
				startActivityForResult(intent, Constants.IntentSuchenStichwortsucheResultate);
	    	}
    	}
    }    
    	
    public void internetFail(String key) 
    {
    	if(key.equals("GetSuchenOrte"))
    	{
    	    // On failure the dialog closes, and the no-internet message then shows the connection
    	    // alert.
    	    bitteWarten.stoppMeldung();
		    Message message = new Message();
		    message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET;
		    handler.sendMessageDelayed(message, 10);
    	}
    }    


}
