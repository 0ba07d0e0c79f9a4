/*
 * Shows a POI's details and offers actions on it. onCreate reads the POI id from the extras and
 * looks the record up in globalRef.PoisDetails first, then on the device. Only if both fail does
 * it start a server download, whose completion arrives in the handler. Every display update goes
 * through the handler's MESSAGE_ACTION_REFRESHVIEW, which fills the views in zeigePoi. Results
 * from started screens, and the show-in-map action, are handed back to the caller with RESULT_OK
 * before the screen closes.
 */
package com.Brimebex.PoiBeschrieb;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.KonfigTouren.EditPoi;
import com.Brimebex.R;
import com.Brimebex.TourBeschrieb.TourBeschriebFotos;

/**
 * Zeigt die Details eines POIs (Extra PoiId). Fehlt der POI in PoisDetails, wird er vom Handy oder
 * ueber den DownloadManager (LoadPoiFromServer) vom Server geladen. Von hier aus: Fotos und Ton,
 * Routing, Aendern (nur eigene POIs), in der Karte zeigen und auf dem Handy behalten.
 */
public class PoiBeschrieb extends Activity {
	private GlobalRef globalRef;
	private Context context;
	private Handler handler;
	/**
	 * Set in customizeTableView, so that method must run before any lookup by PoiId.
	 */
	private String PoiId = "";
	Bundle intentGetParams;
	/**
	 * Stays null until the record is found locally or the download has placed it in PoisDetails;
	 * the handler checks for null before drawing.
	 */
	private PoiDetailRecord2 Poi = null;
	// false: der beim Laden vom Server auf dem Handy gespeicherte POI wird bei 49 wieder geloescht
	private boolean poiAutomatischSpeichern = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		globalRef = GPSTracks.getInstance().globalRef;
		context = this;
		intentGetParams = getIntent().getExtras();

		// When the call reports a changed orientation, nothing more is set up here.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without KuId the screen closes at once.
		if (globalRef.KuId != null)
		{
			if (!orientationGeandert)
			{
				setContentView(R.layout.poi_beschrieb);
				// Der Handler muss vor dem DownloadManager existieren, er erhaelt dessen Meldungen.
				establishMessageHandler();
				customizeTableView();

				// This lookup works only because customizeTableView has already set PoiId.
				Poi = globalRef.PoisDetails.get(PoiId);
				// Ein auf dem Handy gespeicherter POI wird von dort gelesen und nicht neu geladen.
				if (Poi == null && PoiDetailRecord2.isPoiOnHandy(PoiId))
				{
					Poi = PoiDetailRecord2.loadPoiFromHandy(PoiId);
					// The record is stored in PoisDetails so later openings skip the device read.
					if (Poi != null) globalRef.PoisDetails.put(PoiId, Poi);
				}
				if (Poi == null)
				{
					// LoadPoiFromServer speichert den POI auf dem Handy; ohne Haekchen wird er
					// bei 49 dort wieder geloescht.
					poiAutomatischSpeichern = false;
					// The download result is not returned directly; it is looked up in PoisDetails
					// once the handler receives MESSAGE_DOWNLOAD_Beendet.
					DownloadManager dm = new DownloadManager();
					dm.addDownloadObject(PoiId, "LoadPoiFromServer", "", false, 0, 0, null);
					dm.startDownloadManager(handler, context, null);
				}
				else
				{
					refreshView();
				}
			}
		}
		else finish();
	}

	private void customizeTableView()
	{
		// A missing extra becomes "" so later lookups and length checks never see null.
		PoiId = intentGetParams.getString("PoiId");
		if (PoiId == null) PoiId = "";

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// BackButtonTitle ist eine String-Ressource-Id
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { endActivity(); } });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// The search key is consumed without effect, and back closes the screen with the same
		// animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) { /* Suchtaste wird ignoriert */ }
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			endActivity();
		}
		else flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Resultate (Routing, Aendern) werden an den Aufrufer weitergegeben.
		if (data != null)
		{
			// Any non-null result is forwarded, whatever the requestCode and resultCode.
			setResult(Activity.RESULT_OK, data);
			endActivity();
		}
	}

	private void establishMessageHandler()
	{
		// The handler is created in onCreate on the UI thread, so all messages, including those
		// from the DownloadManager, are handled there.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 5 keine Verbindung, 6 schliessen, 7 Ansicht fuellen, 49 DownloadManager fertig
				switch (msg.arg1)
				{
					case Constants.MESSAGE_ALERT_KEININTERNET:
						// The close message is handed to Alerts before the dialog is shown.
						Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
								R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
						break;
					case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
						endActivity();
						break;
					case Constants.MESSAGE_ACTION_REFRESHVIEW:
						if (Poi != null) zeigePoi();
						break;
					case Constants.MESSAGE_DOWNLOAD_Beendet:
						// The POI is read again from the cache, where a successful download leaves
						// it; null counts as a failed load and leads to the no-connection alert
						// and closing.
						Poi = globalRef.PoisDetails.get(PoiId);
						if (Poi == null)
						{
							// Laden fehlgeschlagen
							Constants.sendMessage(handler, Constants.MESSAGE_ALERT_KEININTERNET, 0, 10);
						}
						else
						{
							// Deleting happens before display, so the keep checkbox then shows
							// unchecked.
							if (!poiAutomatischSpeichern) Poi.deletePoiOnHandy();
							refreshView();
						}
						break;
				}
			}
		};
	}

	private String zurueckTitel()
	{
		// The category serves as the back title whenever it is not empty.
		if (Poi.Kat.length() > 0) return Poi.Kat;
		return globalRef.getString(R.string.sz_zurueck);
	}

	private void zeigePoi()
	{
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(Poi.Kat);

		ImageView imageView = (ImageView) findViewById(R.id.ImageView);
		imageView.setImageBitmap(Poi.thumbNail);

		((TextView) findViewById(R.id.Titel)).setText(Poi.Titel);
		((TextView) findViewById(R.id.Kat)).setText(Poi.Oberkat.length() > 0 ? Poi.Oberkat + ", " + Poi.Kat : Poi.Kat);
		((TextView) findViewById(R.id.Text)).setText(Poi.Beschrieb);

		zeigeKontakt(R.id.Telefon, R.string.search_Telefon, Poi.Telefon);
		zeigeKontakt(R.id.Mobile, R.string.search_Mobile, Poi.Mobile);
		zeigeKontakt(R.id.Email, R.string.search_Email, Poi.Email);
		zeigeKontakt(R.id.Web, R.string.search_Web, Poi.Web);
		zeigeKontakt(R.id.JumpLink, R.string.search_Mehr_Infos, Poi.jumpLink);

		// In der Karte zeigen
		RelativeLayout inKarteZeigen = (RelativeLayout) findViewById(R.id.PoiInKarteZeigen);
		inKarteZeigen.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				// The caller receives CallFunction gotoKarteAndStartPoi with this PoiId and
				// startpunktAufKartenmittelpunkt, and the detail screen closes.
				bundle.putString("CallFunction", "gotoKarteAndStartPoi");
				bundle.putString("PoiId", PoiId);
				bundle.putBoolean("startpunktAufKartenmittelpunkt", true);
				endActivity(bundle);
			}
		});

		// Auf dem Handy behalten
		CheckBox cb_ImHandyGespeichert = (CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
		// The box is checked only if the POI was not just downloaded, or has been kept since, and
		// it is present on the device.
		cb_ImHandyGespeichert.setChecked(poiAutomatischSpeichern && Poi.isPoiOnHandy());
		cb_ImHandyGespeichert.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked())
				{
					// Status 1 is set before saving; if saving fails, the box is unchecked again
					// and an error is shown.
					Poi.Status = 1;
					if (Poi.savePoiOnHandy(true))
					{
						poiAutomatischSpeichern = true;
					}
					else
					{
						cb.setChecked(false);
						Alerts.Ok(R.string.sz_Information_, R.string.sz_Unbekannter_Fehler, context);
					}
				}
				else
				{
					// Unchecking makes the POI temporary again and disables its copy on the
					// device.
					poiAutomatischSpeichern = false;
					Poi.disablePoiOnHandy();
					Alerts.Ok(R.string.sz_Information_, R.string.search_Poi_im_Handy_geloescht, context);
				}
			}
		});

		// Routing
		RelativeLayout routing = (RelativeLayout) findViewById(R.id.PoiRouting);
		routing.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(context, PoiRouting.class);
				Bundle intentParams = new Bundle();
				// PoiRouting liest BackButtonTitle als String
				intentParams.putString("BackButtonTitle", zurueckTitel());
				intentParams.putString("PoiId", PoiId);
				intentParams.putString("Titel", Poi.Titel);
				intentParams.putDouble("PosiX", Poi.PosiX);
				intentParams.putDouble("PosiY", Poi.PosiY);
				intent.putExtras(intentParams);
				startActivityForResult(intent, Constants.IntentPoiRouting);
			}
		});

		// Fotos und Ton
		if (Poi.fotosVorhanden || Poi.audioPfad.length() > 0)
		{
			RelativeLayout fotos = (RelativeLayout) findViewById(R.id.PoiFotos);
			fotos.setVisibility(View.VISIBLE);
			fotos.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(context, TourBeschriebFotos.class);
					Bundle intentParams = new Bundle();
					intentParams.putString("fotoUrls", Poi.fotoPfade);
					intentParams.putString("fotoLegenden", Poi.fotoLegenden);
					intentParams.putString("audioPfad", Poi.audioPfad);
					intentParams.putString("textToShow", Poi.Beschrieb);
					intentParams.putString("BackButtonTitle", zurueckTitel());
					intentParams.putString("Id", PoiId);
					intentParams.putString("LocalPfad", "Multimedia_");
					intentParams.putString("Titel", Poi.Titel);
					intent.putExtras(intentParams);
					startActivityForResult(intent, Constants.IntentTourFotos);
				}
			});
		}

		// Aendern: nur eigene POIs
		if (Poi.privatePoi)
		{
			RelativeLayout aendern = (RelativeLayout) findViewById(R.id.PoiAendern);
			aendern.setVisibility(View.VISIBLE);
			aendern.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(context, EditPoi.class);
					Bundle intentParams = new Bundle();
					// EditPoi gets the back title as a resource id, unlike PoiRouting and
					// TourBeschriebFotos, which get a string.
					intentParams.putInt("BackButtonTitle", R.string.sz_zurueck);
					intentParams.putString("PoiId", PoiId);
					intent.putExtras(intentParams);
					startActivityForResult(intent, Constants.IntentEditPoi);
				}
			});
		}
	}

	private void zeigeKontakt(int viewId, int labelRes, String wert)
	{
		TextView textView = (TextView) findViewById(viewId);
		// Null or empty values hide the line with GONE, so it takes no space.
		if (wert != null && wert.length() > 0)
		{
			textView.setText(globalRef.getString(labelRes) + " " + wert);
			textView.setVisibility(View.VISIBLE);
		}
		else
		{
			textView.setVisibility(View.GONE);
		}
	}

	private void endActivity()
	{
		finish();
		// The animation is applied after finish so the screen slides out to the right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void endActivity(Bundle bundle)
	{
		Intent result = new Intent();
		result.putExtras(bundle);
		// The result has to be set before finish so the caller receives it.
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}

	private void refreshView()
	{
		// Routes the redraw through the handler, the same path used after a download, so zeigePoi
		// always runs on the handler's thread.
		Constants.sendMessage(handler, Constants.MESSAGE_ACTION_REFRESHVIEW, 0, 10);
	}
}
