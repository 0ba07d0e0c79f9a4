/*
 * Shows a slideshow of tour photos, with an optional audio track, from URLs and paths passed in
 * the intent extras. customizeTableView loads each photo from internal storage, or starts a
 * download keyed "LoadFoto" plus the photo number. internetFinish saves each finished download and
 * posts it to the handler, which builds an ImageView for it through addImageToScreen. The first
 * added photo starts a 5-second timer. Through the handler, each tick runs startAnimation to
 * cross-fade to the next photo, or closes the screen once the audio has stopped. endActivity stops
 * photo downloads, the timer and the player, and restores the map's idle timer.
 */
package com.Brimebex.TourBeschrieb;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TourBeschriebFotos extends Activity implements
		DownloadInternetDataThreadInterface {
	/**
	 * Used as the lock in internetFinish for both photo and audio results.
	 */
	TourBeschriebFotos self;
	private GlobalRef globalRef;
	private Handler handler;
	Timer mainThreadTimer = null;

	/**
	 * Running downloads by key ("LoadFoto" plus photo number, or "LoadTon" plus Id); an entry is
	 * removed when its download finishes or fails.
	 */
	private TreeMap<String, DownloadInternetDataThread> ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();
	MediaPlayer mediaPlayer = null;

	String Id = "";
	/**
	 * Legend per photo, indexed from 0, so photo number n uses entry n-1.
	 */
	String[] fotoLegendeTexte = { "", "", "", "", "", "", "", "", "", "", "",
			"" };
	String FotoPfad = "";
	String AudioPfad = "";
	String TextToShow = "";
	String Titel = "";

	int anzahlGeladeneFotos = 0;
	/**
	 * Indexed by photo number starting at 1; slot 0 stays empty, so the first startAnimation tick
	 * has nothing to fade out.
	 */
	Bitmap[] fotoArray = new Bitmap[11];
	ImageView[] imageViewArray = new ImageView[11];
	ImageView alteView = null;
	/**
	 * Photo number shown now and the one shown before; 0 means none yet.
	 */
	int aktuellesFoto = 0;
	int vorhergehendesFoto = 0;
	/**
	 * Counts timer ticks with the audio not playing; the second such tick closes the screen.
	 */
	int viewCloserCounter = 0;

	Bundle intentGetParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.self = this;
		intentGetParams = this.getIntent().getExtras();
		// globalRef holen
		globalRef = GPSTracks.getInstance().globalRef;
		setContentView(R.layout.tour_beschrieb_fotos);
		establishMessageHandler();
		// The handler must exist before customizeTableView, because a cached photo is added at
		// once and starts the timer, whose first tick posts to the handler immediately.
		customizeTableView();

	}

	private void customizeTableView() {
		// backbutton belegen
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endActivity();
			}
		});
		

		String szFotoUrls = intentGetParams.getString("fotoUrls");
		String szFotoLegenden = intentGetParams.getString("fotoLegenden");

		Id = intentGetParams.getString("Id");
		FotoPfad = intentGetParams.getString("LocalPfad");

		AudioPfad = intentGetParams.getString("audioPfad");
		TextToShow = intentGetParams.getString("textToShow");

		// Null becomes empty because startAnimation and the audio branch call methods on this
		// text.
		if(TextToShow == null){
			TextToShow="";
		}

		Titel = intentGetParams.getString("Titel");

		// --------------------------------------
		// Urls zerlegen, Existenz überprüfen
		// --------------------------------------
		String[] fotoUrls = TextUtils.split(szFotoUrls, "@");
		// Ten extra separators pad the array, so a photo with no legend gets an empty string.
		String[] fotoLegendeArray = TextUtils.split(szFotoLegenden
				+ "@@@@@@@@@@", "@");

		for (int i = 0; i < fotoUrls.length; i++) {
			if (fotoLegendeArray.length >= i) {
				fotoLegendeTexte[i] = fotoLegendeArray[i];
			}
			// Photo numbers start at 1, and the file name, download key and view slot all use this
			// number: Id 42 with i 0 gives file 42_1.png, key LoadFoto1 and slot 1.
			int counter = i + 1;
			String szFotoFile = this.getFilesDir() + "/" + FotoPfad + Id + "_"
					+ counter + ".png";
			File FotoFile = new File(szFotoFile);
			Bitmap Image = null;
			if (FotoFile.exists()) {
				try {
					Image = BitmapFactory.decodeFile(szFotoFile);
				} catch (Exception ex) {

				}
			}
			if (Image != null) {
				addImageToScreen(Image, counter);
			} else {
				// A file that exists but does not decode is deleted and downloaded again.
				if (FotoFile.exists()) {
					FotoFile.delete();
				}
				// Only spaces are encoded in the URL.
				String szQuery = fotoUrls[i].replace(" ", "%20");
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(
						this, "LoadFoto" + (counter), szQuery);
				downloadInternetDataThread.start();
				ConnectionArray.put(downloadInternetDataThread.key,
						downloadInternetDataThread);
			}
		}

		// --------------------------------------
		// Audio
		// --------------------------------------
		if (AudioPfad.length() > 0) {
			// Same path that startMediaPlayer opens and internetFinish writes.
			String audioFilePath = globalRef.SdMediaDir + "/" + Id +".mp3";
			File audioFile = new File(audioFilePath);
			if (audioFile.exists()) {
				startMediaPlayer();
			} else {
				String szQuery = AudioPfad.replace(" ", "%20");
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(
						this, "LoadTon" + Id, szQuery);
				downloadInternetDataThread.start();
				ConnectionArray.put(downloadInternetDataThread.key,
						downloadInternetDataThread);
			}
			// With audio, the free text is dropped so that startAnimation shows the legends of the
			// photos instead.
			TextToShow = "";
		} else{
			// A non-empty text stays for the whole slideshow, since startAnimation writes legends
			// only while TextToShow is empty.
			TextView fotoLegende = (TextView) findViewById(R.id.FotoLegende);
			fotoLegende.setText(this.TextToShow);			
			fotoLegende.setMovementMethod(new ScrollingMovementMethod());
			fotoLegende.bringToFront();
		}

		// endActivity undoes this with tryStopIdleTime.
		globalRef.mapCanvasActivity.setIdleTimerDisabled();

	}

	// bei einem 5 Sekundenintervall wird startAnimation aufgerufen, um neue
	// Bilder zu zeigen
	public void startMainThread() {
		// TimerTask runs on the timer's own thread, so it only posts messages, and the handler
		// makes the view changes. With a delay of 0, the first tick comes right away.
		mainThreadTimer = new Timer("mapUpdate");
		mainThreadTimer.scheduleAtFixedRate(new TimerTask() {
			// this code will be executed after every 5 seconds
			@Override
			public void run() {
				boolean viewBeenden = false;
				// Once a player exists and is not playing, the first tick sets viewCloserCounter
				// to 1 and still animates, and the next one closes. The screen therefore ends 5 to
				// 10 seconds after the audio stops. With no player, it never closes by itself.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying() != true) {
						if(viewCloserCounter > 0){
							viewBeenden = true;
						}
						viewCloserCounter++;
					}
				}
				if (viewBeenden == true) {
					Message message = new Message();
					message.arg1 = Constants.MESSAGE_ACTION_CLOSEACTIVITY;
					handler.sendMessageDelayed(message, 1);
				} else {
					Message message = new Message();
					message.arg1 = Constants.MESSAGE_ACTION_STARTANIMATION;
					handler.sendMessageDelayed(message, 1);
				}
			}
		}, 0, 5000);
	}

	private void establishMessageHandler() {
		// Created in onCreate, so the handler runs messages from the timer and from internetFinish
		// on the UI thread.
		this.handler = new Handler() {

			// 6: View schliessen, 8: Bild anzeigen, 9: Animation weiterschalten
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
					endActivity();
					break;
				case Constants.MESSAGE_ACTION_ADDIMAGE:
					// internetFinish stores the bitmap in fotoArray before sending this message.
					addImageToScreen(fotoArray[msg.arg2], msg.arg2);
					break;
				case Constants.MESSAGE_ACTION_STARTANIMATION:
					startAnimation();
					break;
				}
			}

		};
	}

	/**
	 * The search key is swallowed (returns true and does nothing). Back closes the screen with the
	 * same cleanup as the back button, and other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue = true;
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
		// ---------------------------------
		// Downloadversuche für Foto stoppen
		// ---------------------------------
		Iterator<String> keyIterator = ConnectionArray.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			if (ConnectionArray.get(key)!=null){
				if (key.contains("LoadFoto")) {
				ConnectionArray.get(key).stoppThread();
				keyIterator.remove();
			}
		}
		}

		// The timer is null if no photo was ever added.
		if (mainThreadTimer != null) {
			mainThreadTimer.cancel();
		}
		killMediaPlayer();
		this.globalRef.MultiMediaAktiv = false;
		globalRef.mapCanvasActivity.tryStopIdleTime();

		TourBeschriebFotos.this.finish();
		TourBeschriebFotos.this.overridePendingTransition(
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void addImageToScreen(Bitmap Image, int iIndex) {
		// The count is the upper bound of startAnimation's cycle. If photos arrive out of order, a
		// number whose slot is still empty is skipped on its tick.
		anzahlGeladeneFotos++;
		RelativeLayout fotoContainer = (RelativeLayout) findViewById(R.id.FotoContainer);

		ImageView imgViewNeu = new ImageView(this);			
		// Images smaller than the map view in both dimensions are scaled up to its width, keeping
		// the aspect ratio. A view 1080 wide with an image of 540x400 gives scale 2.0 and a
		// 1080x800 bitmap, and FIT_CENTER with adjusted bounds fits any height that overflows.
		if(Image.getWidth()< globalRef.mapCanvas.mapView.ViewWidth && Image.getHeight()< globalRef.mapCanvas.mapView.ViewHeight){
			try{				
				float scale = globalRef.mapCanvas.mapView.ViewWidth / (float)Image.getWidth();
			imgViewNeu.setImageBitmap(Bitmap.createScaledBitmap(Image,
					(int) (Image.getWidth() * scale),
					(int) (Image.getHeight() * scale), false));
			}catch(Exception ex){
				Constants.AppendLog("addImageToScreen createScaledBitmap","Unbekannter Fehler");
				imgViewNeu.setImageBitmap(Image);
			}
		} else {
			imgViewNeu.setImageBitmap(Image);
		}
		imgViewNeu.setClickable(false);
		imgViewNeu.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgViewNeu.setAdjustViewBounds(true);
		imgViewNeu.setEnabled(true);
		// Starts invisible; startAnimation makes it visible and fades it in.
		imgViewNeu.setVisibility(View.INVISIBLE);
		imageViewArray[iIndex] = imgViewNeu;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		fotoContainer.addView(imgViewNeu, lp);

		// Timer für die Animation starten, falls noch nicht gestartet
		if (mainThreadTimer == null) {
			startMainThread();
		}

	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		// Done downloads leave the map whether or not their result can be used.
		ConnectionArray.remove(key);
		// -----------------------------------------------------------------
		// Foto Parameter:
		// 0: Fotoindex, der im Dateinamen verwendet wird
		// -----------------------------------------------------------------
		if (key.contains("LoadFoto")) {
			// Both branches lock on the activity, so results that arrive together are handled one
			// at a time.
			synchronized (self) {
				// Fotoindex aus dem Key lesen
				String szIndex = key.replace("LoadFoto", "");
				// Key LoadFoto3 gives index 3, the photo number set in customizeTableView.
				int iIndex = Constants.tryParseInt(szIndex);

				// If the stream does not decode, OrigImage is null and compress throws, so the
				// catch only logs and that photo never appears.
				Bitmap OrigImage = BitmapFactory.decodeStream(returnStream);
				try {
					// Bild im internen Speicher ablegen
					try (FileOutputStream fotoFile = openFileOutput(FotoPfad + Id + "_" + iIndex + ".png",
									Context.MODE_PRIVATE)) {
						OrigImage.compress(Bitmap.CompressFormat.PNG, 100, fotoFile);
					}
					
					fotoArray[iIndex] = OrigImage;
					// Bild zum AnzeigeThread abschicken
					Message message = new Message();
					message.arg1 = Constants.MESSAGE_ACTION_ADDIMAGE;
					message.arg2 = iIndex;
					// The ImageView is built on the handler's thread, not here.
					handler.sendMessageDelayed(message, 200);
				} catch (Exception e) {
					Constants.AppendLog("LoadFoto **" + key, e.getMessage());
				}
			}
		}

		// -----------------------------------------------------------------
		// Audio Parameter:
		// 0: POIId die intern als Dateinamen verwendet wird
		// -----------------------------------------------------------------
		if (key.contains("LoadTon")) {
			synchronized (self) {

				// poi is the Id taken from the key, so the file name matches the one
				// startMediaPlayer opens.
				String poi = key.replace("LoadTon", "");
				File tonFile = null;
				try {
					tonFile = new File(globalRef.SdMediaDir, poi+".mp3");
					Constants.copyToFile(returnStream, tonFile);

					// Ist die Seite schon geschlossen, wird der Ton nur gespeichert
					if (!isFinishing()) startMediaPlayer();

				} catch (Exception e) {
					Constants.AppendLog("LoadTon **" + key, e.getMessage());
				}
			}
		}
	}

	@Override
	public void internetFail(String key) {
		// A failed download is only removed, and the slideshow runs with the photos it has. If no
		// photo loads, the timer never starts.
		ConnectionArray.remove(key);
		if (key.contains("LoadFoto")) {

		}
		if (key.contains("LoadTon")) {

		}
	}

	/**
	 * Runs on each timer tick through the handler. It advances aktuellesFoto through 1 to
	 * anzahlGeladeneFotos and wraps: with 3 photos, 3 goes to 4 and becomes 1.
	 */
	void startAnimation() {

		ProgressBar pb = (ProgressBar) findViewById(R.id.BitteWartenProgress);
		if (anzahlGeladeneFotos > 0) {
			pb.setVisibility(ProgressBar.INVISIBLE);
			aktuellesFoto++;
			if (aktuellesFoto > anzahlGeladeneFotos) {
				aktuellesFoto = 1;
			}

			TextView TopBarTitel = (TextView) findViewById(R.id.TopBarTitel);
			String gesamterTitel = "";
			if (Titel != null) {
				gesamterTitel = Titel + " ";
			}
			// With title "Tour" this shows, for example, "Tour (2/3)".
			TopBarTitel.setText(gesamterTitel + "(" + aktuellesFoto + "/"
					+ anzahlGeladeneFotos + ")");

			// With one photo, the current number equals the previous one after the first tick, so
			// nothing is redone.
			if (imageViewArray[aktuellesFoto] != null
					&& aktuellesFoto != vorhergehendesFoto) {
				if (imageViewArray[vorhergehendesFoto] != null) {
					AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
					alphaOut.setFillAfter(true);
					alphaOut.setDuration(1000);
					// alteView keeps the outgoing view for the listener, which hides it when the
					// fade ends. fillAfter holds each fade's end alpha.
					alteView = imageViewArray[vorhergehendesFoto];
					imageViewArray[vorhergehendesFoto].startAnimation(alphaOut);
					alphaOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							if(alteView!=null){
								alteView.setVisibility(View.INVISIBLE);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});
				}
				AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
				alpha.setFillAfter(true);
				alpha.setDuration(1000);
				imageViewArray[aktuellesFoto]
						.setVisibility(RelativeLayout.VISIBLE);
				imageViewArray[aktuellesFoto].startAnimation(alpha);
				vorhergehendesFoto = aktuellesFoto;

				// Infotext ist Leer --> Text kommt aus Foto
				TextView fotoLegende = (TextView) findViewById(R.id.FotoLegende);
				if (this.TextToShow.length() == 0) {
					// Legends are indexed from 0 while photo numbers start at 1, hence the -1.
					fotoLegende.setText(fotoLegendeTexte[aktuellesFoto - 1]);
				}
				// Brought to the front again each time, because new image views are added above
				// it.
				fotoLegende.bringToFront();
			}

		} else {
			pb.bringToFront();
		}
	}

	// --------------------------------------------------------------------------
	// MediaPlayerCode
	// --------------------------------------------------------------------------

	private void startMediaPlayer() {
		// Only one player per screen; a call while one exists does nothing.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			String audioFilePath = globalRef.SdMediaDir + "/" + Id +".mp3";
			FileInputStream fis = null;
			try {
				File file = new File(audioFilePath);
				fis = new FileInputStream(file);
				// MediaPlayer lets the caller close the descriptor once setDataSource returns, so
				// the finally block closes the stream.
				mediaPlayer.setDataSource(fis.getFD());

				// prepare() is synchronous, so start can follow directly.
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception ex) {
				Constants.AppendLog(
						"MediaPlayer Start **Exception2 TourBeschriebFotos "
								+ Id, ex.getMessage());
				// On failure the player is released and nulled, so a later call can try again.
				killMediaPlayer();
			} finally {
				try { if (fis != null) fis.close(); } catch (Exception ex) { }
			}
		}
	}

	/**
	 * Does nothing when no player exists. Nulling the field lets startMediaPlayer create a new
	 * player.
	 */
	private void killMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception ex) {

				Constants.AppendLog(
						"killMediaPlayer **Exception TourBeschriebFotos "
								+ Id, ex.getMessage());
			}
		}
	}
}
