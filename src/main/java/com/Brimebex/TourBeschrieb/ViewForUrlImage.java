/*
 * Downloads one image from the Url extra and shows it under a top bar, with a progress indicator
 * until it arrives. onCreate sets up the Handler before it starts the DownloadInternetDataThread,
 * because the thread's callbacks internetFinish and internetFail post messages to that handler
 * from the download thread. The handler then switches the views on the UI thread. The decoded
 * Bitmap is passed over in the field bild, which is set before the refresh message is sent.
 * Closing by button, by Back key or after the error alert goes through endActivity, which stops
 * the thread before finishing.
 */
package com.Brimebex.TourBeschrieb;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Brimebex.R;

import java.io.InputStream;

/**
 * Laedt das Bild der Url (Extra) aus dem Internet und zeigt es an, z.B. die Kartenvorschau oder das
 * Hoehenprofil einer Tour. Extras (String): BackButtonTitle, Titel, Url. Liefert kein Resultat.
 */
public class ViewForUrlImage extends Activity implements DownloadInternetDataThreadInterface {

	Bundle intentGetParams;
	/**
	 * Kept for Alerts.Ok inside the Handler subclass, where this refers to the handler and not to
	 * the activity.
	 */
	private Context context;
	private Handler handler;
	/**
	 * Written on the download thread in internetFinish and read on the UI thread in handleMessage;
	 * it is read only after a REFRESHVIEW message, which is sent only when it is non-null.
	 */
	private Bitmap bild = null;
	private DownloadInternetDataThread downloadInternetDataThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		intentGetParams = this.getIntent().getExtras();
		setContentView(R.layout.view_for_url_image);
		// Must run before the download thread starts, otherwise an early callback would post to a
		// handler that is still null.
		establishMessageHandler();
		customizeTableView();

		// Bild laden; die Callbacks laufen auf dem Download-Thread
		downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadImage", intentGetParams.getString("Url"));
		// Set before start() so the thread already has this value when it begins running.
		downloadInternetDataThread.timeoutTime = 60;
		downloadInternetDataThread.start();
	}

	private void customizeTableView() {
		TextView titel = (TextView) findViewById(R.id.TopBarTitel);
		titel.setText(intentGetParams.getString("Titel"));

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endActivity();
			}
		});
	}

	private void establishMessageHandler() {
		// Created in onCreate on the UI thread, so handleMessage runs there and may touch views
		// even though the messages come from the download thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 5 keine Verbindung/kein Bild, 6 schliessen, 7 Bild anzeigen
				switch (msg.arg1) {
				case Constants.MESSAGE_ALERT_KEININTERNET:
					// Hides the spinner so that it does not keep turning behind the error alert.
					findViewById(R.id.BitteWartenProgress).setVisibility(View.GONE);
					Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
							R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
					endActivity();
					break;
				case Constants.MESSAGE_ACTION_REFRESHVIEW:
					// bild is non-null here, because internetFinish sends REFRESHVIEW only when
					// decoding succeeded.
					ProgressBar pb = (ProgressBar) findViewById(R.id.BitteWartenProgress);
					pb.setVisibility(View.GONE);
					ImageView imageView = (ImageView) findViewById(R.id.ImageView);
					imageView.setImageBitmap(bild);
					break;
				}
			}
		};
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		// The key is the tag given to the thread in onCreate; callbacks with any other key are
		// ignored.
		if (key.equals("LoadImage")) {
			// decodeStream returns null when the bytes are not a decodable image. For example, an
			// HTML error page from the server decodes to null, which leads to the no-connection
			// alert below.
			bild = BitmapFactory.decodeStream(returnStream);
			// ein nicht lesbares Bild gilt wie ein fehlgeschlagener Download
			Constants.sendMessage(handler, (bild != null) ? Constants.MESSAGE_ACTION_REFRESHVIEW : Constants.MESSAGE_ALERT_KEININTERNET, 0, 10);
		}
	}

	@Override
	public void internetFail(String key) {
		if (key.equals("LoadImage")) {
			// Same path as an undecodable image: the spinner is hidden and the alert is shown.
			Constants.sendMessage(handler, Constants.MESSAGE_ALERT_KEININTERNET, 0, 10);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue = true;
		if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back goes through endActivity, just like the top-bar button, so the download is
				// stopped as well.
				endActivity();
			} else {
				returnvalue = super.onKeyDown(keyCode, event);
			}
		}
		return returnvalue;
	}

	private void endActivity() {
		// laufenden Download abbrechen, danach kommt kein Callback mehr
		if (downloadInternetDataThread != null) {
			downloadInternetDataThread.stoppThread();
		}
		// finish follows stoppThread, so no callback can post to the handler of a screen that is
		// already closing.
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
