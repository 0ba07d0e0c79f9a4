/*
 * Shows a tour description: the title and text from the intent extras, both rendered as HTML, with
 * a back button and a back key that close the screen with a slide transition.
 */
package com.Brimebex.TourBeschrieb;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Brimebex.R;

public class TourBeschriebTxt extends Activity {
	
	
	
	Bundle intentGetParams;
	private String Titel="";
	private String Beschrieb="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.intentGetParams = this.getIntent().getExtras();
		setContentView(R.layout.tour_beschrieb_txt);				
		customizeTableView();
	}

	private void customizeTableView(){
		
		// The title goes through Html.fromHtml as well, so tags and entities in it are rendered
		// rather than shown as text.
		Titel =intentGetParams.getString("Titel");
		TextView titel = (TextView)findViewById(R.id.TopBarTitel);  
		titel.setText(Html.fromHtml(Titel));
		
		Beschrieb =intentGetParams.getString("Beschrieb"); 
	    TextView Text = (TextView)findViewById(R.id.TourBeschriebTxt);
	    // HTML treats line breaks as whitespace, so each line break (CRLF or LF) is turned into
	    // <br /> to keep the paragraphs.
	    Text.setText(Html.fromHtml(Beschrieb.replaceAll("\r?\n", "<br />")));
	    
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
	    
	}
	
	/**
	 * The search key is swallowed (returns true and does nothing). Back closes the screen, and
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue=true;
		if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				endActivity();
			}else {		
				returnvalue= super.onKeyDown(keyCode, event);
			}
		}
		return returnvalue;
	}
	
	/**
	 * Finishes the screen with the same slide-left/slide-right transition as the photo screen.
	 */
	private void endActivity(){		
		TourBeschriebTxt.this.finish();
		TourBeschriebTxt.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
	}
}
