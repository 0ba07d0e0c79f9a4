/*
 * Shows a web page in a screen with a top bar. onCreate reads the intent extras into
 * intentGetParams, inflates the layout and then lets customizeTableView fill the title, the back
 * button and the WebView from those extras. The back button and the hardware Back key both close
 * the screen through endActivity, which finishes the activity and plays a slide transition.
 */
package com.Brimebex.TourBeschrieb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.Brimebex.R;

/**
 * Zeigt die Seite der Url (Extra) in einer WebView. Extras (String): BackButtonTitle, Titel, Url.
 * Liefert kein Resultat.
 */
public class ViewForUrl extends Activity {

	Bundle intentGetParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before customizeTableView runs, because that method reads every extra
		// (Titel, BackButtonTitle, Url) from this bundle.
		intentGetParams = this.getIntent().getExtras();
		setContentView(R.layout.view_for_url);
		customizeTableView();
	}

	private void customizeTableView() {
		TextView titel = (TextView) findViewById(R.id.TopBarTitel);
		titel.setText(intentGetParams.getString("Titel"));

		//backbutton
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endActivity();
			}
		});

		// Links bleiben in dieser Ansicht
		WebView webView = (WebView) findViewById(R.id.WebView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(intentGetParams.getString("Url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so KEYCODE_SEARCH falls through both branches and is reported as
		// consumed without reaching super; Back also returns true after closing the screen.
		boolean returnvalue = true;
		// Die Suchtaste wird ignoriert, Zurueck schliesst wie der Back-Button.
		if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				endActivity();
			} else {
				returnvalue = super.onKeyDown(keyCode, event);
			}
		}
		return returnvalue;
	}

	private void endActivity() {
		finish();
		// Called right after finish so that the closing screen leaves with these slide animations
		// instead of the default transition.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
