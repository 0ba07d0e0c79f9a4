/*
 * Lets the user enter a user name and password and checks them against the server. It stores the
 * resulting KuId, name and encoded password both in the shared GlobalRef and in the app
 * preferences. onCreate builds the screen and the Handler only when a KuId exists and the
 * orientation did not just change. The save button runs BenutzernameSpeichern, which either clears
 * the login or starts a CheckUser download whose answer arrives in internetFinish or internetFail.
 * Those callbacks never show dialogs or close the screen themselves; they post a message whose
 * arg1 tells handleMessage which alert to show or whether to finish with a result.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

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
import com.Brimebex.R;

import java.io.IOException;
import java.io.InputStream;

public class KonfigLoginGpsTracks extends Activity implements DownloadInternetDataThreadInterface {
	Bundle intentGetParams;
	private Context context;
	private Handler handler;
	private BitteWarten bitteWarten;
	private GlobalRef globalRef;
	/**
	 * Server text longer than ten characters is parked here by internetFinish and read back by the
	 * MESSAGE_IN_MESSAGE branch of the handler, so it must be set before that message is sent.
	 */
	public String szMessage = "";
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalRef = GPSTracks.getInstance().globalRef;
		context = this;
        
        //Übernimm die Variabeln von der Starter-Activity
		intentGetParams = getIntent().getExtras();
        
        //Wenn vom vorhergehenden Fenster aus die Orientierung gewechselt wurde, darf nicht weitergemacht werden
        boolean OrientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        
        // A null KuId means the start screen has not run yet, so the activity closes itself at
        // once; the empty string written on logout still counts as present.
        if (globalRef.KuId != null) {
        	if (!OrientationGeandert) {
		        setContentView(R.layout.konfig_login_gpstracks);
				// The handler is created only in this branch, so BenutzernameSpeichern and the
				// download callbacks need this path to have run before they post messages.
				this.customizeTableView();
				this.establishMessageHandler();
			} else {
				//Nichts, da entweder screen-orientation-Wechsel abgeschlossen wird oder fuer diesen Screen nichts gemacht wird
			}
        } else {
        	//StartIntent muss zuerst ausgefuehrt werden
        	this.finish();
        }
    }

    
    
	private void customizeTableView() {
		//Nun noch den BackButton sichtbar machen; doch mit welchem Text ==> kommt von der callenden Activity mit
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The label is a string resource id passed by the caller as BackButtonTitle; KonfigMenu
		// passes its own title.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KonfigLoginGpsTracks.this.endActivity();
			}
		});
		//Alle Einträge in die Edits eintragen
		TextView benutzername = (TextView)this.findViewById(R.id.Benutzername);
		TextView passwort = (TextView)this.findViewById(R.id.Passwort);
		// Stored credentials are prefilled only when non-empty, which requires
		// GlobalRef.Benutzername and Passwort to be non-null here.
		if (globalRef.Benutzername.length() > 0)
			benutzername.setText(globalRef.Benutzername);
		if (globalRef.Passwort.length() > 0)
			passwort.setText(globalRef.Passwort);
		//BenutzernameSpeichern Button
		Button BenutzernameSpeichern = (Button) findViewById(R.id.BenutzernameSpeichern);
		BenutzernameSpeichern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KonfigLoginGpsTracks.this.BenutzernameSpeichern();
			}
		});
	}



	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Returning true for SEARCH and BACK marks the key as consumed, so BACK closes through
		// endActivity with its slide animation instead of the system default.
		boolean fertigAlles = true;
        switch(keyCode) {
        	case KeyEvent.KEYCODE_SEARCH:
        		//Keine Aktion fuer SEARCH-Button
                break;
            case KeyEvent.KEYCODE_BACK:
            	this.endActivity();
                break;
            default:
            	fertigAlles = super.onKeyDown(keyCode, event);
            	break;
        }
        return fertigAlles;
	}
    


	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
	    super.onActivityResult(RequestCode,ResultCode,data);
	    // A result intent from a child screen is handed on unchanged to this activity's caller; a
	    // null result leaves this screen open.
	    if (data != null) {
		    this.endActivity(data);
	    }
	}

	private void endActivity(Intent data) {
		this.setResult(RESULT_OK, data);
		this.endActivity();
	}

	/**
	 * Wraps the bundle in a fresh intent so the caller finds CallFunction in the result extras.
	 */
	private void endActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK,intent);
		this.endActivity();
	}
	
	private void endActivity() {
		finish();
	    // Must follow finish so the closing uses the slide-left animation instead of the default
	    // one.
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}



	private void establishMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message carries its kind in arg1 and is handled on the thread that created
				// the handler, the main thread running onCreate; unknown codes are ignored.
				switch (msg.arg1) {
					case Constants.MESSAGE_ALERT_KEININTERNET: //Keine Verbindung beim Pruefen des Benutzers
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);		
						break;
					case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
						KonfigLoginGpsTracks.this.endActivity();
						break;
					case Constants.MESSAGE_ACTION_CLOSEALL:
						// CLOSEALL stops any running goto on the map canvas and then finishes with
						// a result whose CallFunction is gotoKarte.
						globalRef.mapCanvas.stopGoto(true);
						Bundle bundle = new Bundle();
						bundle.putString("CallFunction", "gotoKarte");
						KonfigLoginGpsTracks.this.endActivity(bundle);
						break;
					case Constants.MESSAGE_NOVALID_USER:
						Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n, KonfigLoginGpsTracks.this.context);
						break;
					case Constants.MESSAGE_IN_MESSAGE:
						Alerts.Ok(R.string.sz_Mitteilung_, szMessage, KonfigLoginGpsTracks.this.context);
						break;
				}
			}
		};
	}
	
	
	
	private void BenutzernameSpeichern() {
		TextView Benutzername = (TextView)this.findViewById(R.id.Benutzername);
		TextView Passwort = (TextView)this.findViewById(R.id.Passwort);
		// Both fields empty means logout: KuId, name and password are blanked in memory and in the
		// preferences, and the map canvas is told to log in again.
		if (Benutzername.getText().toString().length() == 0 && Passwort.getText().toString().length() == 0) {
			SharedPreferences settings = this.getSharedPreferences("com.Brimebex.prefs", MODE_PRIVATE);
			SharedPreferences.Editor appSettings = settings.edit();
			globalRef.KuId = "";
			globalRef.Benutzername = "";
			globalRef.Passwort = "";
			appSettings.putString("KuId", globalRef.KuId);
			appSettings.putString("Benutzername", globalRef.Benutzername);
			// The password is encoded with the numeric form of KuId as second argument, the same
			// way as after a successful login in internetFinish.
			appSettings.putString("Passwort", Constants.Verschluesseln(globalRef.Passwort, Constants.tryParseInt(globalRef.KuId)));
			globalRef.mapCanvas.forceNewServerLogin();
			appSettings.commit();
			Message msg = new Message();
			msg.arg1 = Constants.MESSAGE_ACTION_CLOSEALL;  // = gotoKarte();
			// Closing goes through the handler after 1 ms rather than directly, the same route
			// internetFinish uses.
			handler.sendMessageDelayed(msg, 1);
		} else if (Benutzername.getText().toString().length() >= 6 && Passwort.getText().toString().length() >= 6) {
			// Parameters are appended to Href2 as cmd, LangDialog, KuUser and KuPW, with the name
			// passed through stringEncode and the password through PwVerschluesselnFuerAspx with
			// "0" as first argument.
			String Query = globalRef.Href2;
			// The wait dialog created here is stopped in internetFinish or internetFail under the
			// same CheckUser key.
			bitteWarten = new BitteWarten(this, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);
			Query += "cmd=CheckUser";
			Query += "&LangDialog="+globalRef.Sprache;
			Query += "&KuUser="+Constants.stringEncode(Benutzername.getText().toString());
			Query += "&KuPW="+Constants.PwVerschluesselnFuerAspx("0", Passwort.getText().toString());
			// The key CheckUser is handed back with the result and selects the branch in both
			// callbacks.
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "CheckUser", Query);
			downloadInternetDataThread.start();
		} else {
			Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n, this);		
		}
	}


	public void internetFinish(String key, InputStream returnStream) {
		// Keys other than CheckUser are ignored, and the wait dialog is then left running.
		if (key.equals("CheckUser")) {
			bitteWarten.stoppMeldung();
			String KuId = "";
			try {
				KuId = DownloadInternetDataThread.convertStreamToString(returnStream);		
		    } catch (IOException e) {
		    	internetFail(key);
		    	return;
		    }
	    	// A reply of 1 to 10 characters is taken as KuId, a longer one is a server message
	    	// shown to the user, and an empty reply means the user was not accepted; for example a
	    	// 7-character reply logs in while a 40-character reply goes to szMessage.
	    	if (KuId.length() <= 10 && KuId.length() != 0) {
				SharedPreferences settings = this.getSharedPreferences("com.Brimebex.prefs", MODE_PRIVATE);
				SharedPreferences.Editor appSettings = settings.edit();
				TextView Benutzername = (TextView)this.findViewById(R.id.Benutzername);
				TextView Passwort = (TextView)this.findViewById(R.id.Passwort);
				globalRef.KuId = KuId;
				// Name and password are read back from the fields when the reply arrives, not when
				// the request was sent.
				globalRef.Benutzername = Benutzername.getText().toString();
				globalRef.Passwort = Passwort.getText().toString();
				appSettings.putString("KuId", globalRef.KuId);
				appSettings.putString("Benutzername", globalRef.Benutzername);
				appSettings.putString("Passwort", Constants.Verschluesseln(globalRef.Passwort, Constants.tryParseInt(globalRef.KuId)));
				// Preferences are committed after forceNewServerLogin, and only then is the close
				// message posted.
				globalRef.mapCanvas.forceNewServerLogin();
				appSettings.commit();
				Message msg = new Message();
				msg.arg1 = Constants.MESSAGE_ACTION_CLOSEALL;  // = gotoKarte();
				handler.sendMessageDelayed(msg, 1);
	    	} else {
	    		if (KuId.length() > 10) {
		    		//Laengere Antworten sind Meldungen des Servers
		    		szMessage = KuId;
					Message msg = new Message();
					msg.arg1 = Constants.MESSAGE_IN_MESSAGE;
					handler.sendMessageDelayed(msg, 1);	    		
	    		} else {
					Message msg = new Message();
					msg.arg1 = Constants.MESSAGE_NOVALID_USER;
					handler.sendMessageDelayed(msg, 1);    			    			
	    		}
	    	}
		}
	}
	
	public void internetFail(String key) {
		if (key.equals("CheckUser")) {
			bitteWarten.stoppMeldung();
			Message msg = new Message();
			msg.arg1 = Constants.MESSAGE_ALERT_KEININTERNET;
			// This alert is posted after 10 ms rather than the 1 ms used for the other messages.
			handler.sendMessageDelayed(msg, 10);
		}
	}

}
