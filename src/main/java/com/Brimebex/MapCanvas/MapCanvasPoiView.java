/*
 * Places markers through the map view's LlToBildschirm, so they follow its centre, zoom and
 * rotation; nothing is drawn until setMapView is called and the map has a current map. addPoi and
 * removePoi change the marker list and request a redraw. The timer started by startMainThread
 * reads the same list from its own thread and sends autoplay actions to the manager.
 */
package com.Brimebex.MapCanvas;

import Helpers.Colors;
import Helpers.Constants;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Die Ebene der Marker über der Karte (R.id.MapPoi). Jeder Poi meldet sich mit create an und mit
 * poiStop ab. Die eigene Position wird als Kreis der GPS-Genauigkeit mit Richtungspfeil
 * (GpsPositionBearing) gezeichnet, alle anderen mit ihrem Icon, die Spitze auf dem Punkt.
 * Der eigene Thread (startMainThread/stoppMainThread aus MapCanvasActivity) prüft jede Sekunde,
 * ob die eigene Position in den Bereich eines Autoplay-POIs gekommen ist, und ruft dann
 * MapCanvasManager.callFunction(44, 0, poiId) auf.
 */
public class MapCanvasPoiView extends View {

	GlobalRef globalRef;
	MapCanvasMapView mapView;
	// wird vom UI-Thread geändert und vom Timer-Thread gelesen
	final CopyOnWriteArrayList<Poi> pois = new CopyOnWriteArrayList<Poi>();
	Timer mainThreadTimer;

	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint flaechePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linienPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] punkt = new float[2];


	public MapCanvasPoiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		globalRef = GPSTracks.getInstance().globalRef;
		linienPaint.setStyle(Paint.Style.STROKE);
	}


	public void setMapView(MapCanvasMapView mapView) {
		this.mapView = mapView;
	}


	void addPoi(Poi poi) {
		pois.add(poi);
		postInvalidate();
	}


	void removePoi(Poi poi) {
		pois.remove(poi);
		postInvalidate();
	}


	// ************** Autoplay-Thread *******************************************************

	public void startMainThread() {
		// ein abgebrochener Timer kann nicht wieder gestartet werden, deshalb jedes Mal ein neuer
		stoppMainThread();
		mainThreadTimer = new Timer("poiUpdate");
		// The first check runs one second after the start, then every second.
		mainThreadTimer.scheduleAtFixedRate(new TimerTask() { public void run() { autoplayPruefen(); } }, 1000, 1000);
	}


	public void stoppMainThread() {
		if (mainThreadTimer != null) {
			mainThreadTimer.cancel();
			mainThreadTimer = null;
		}
	}


	/**
	 * Beim Eintreten der eigenen Position in den Bereich eines Autoplay-POIs wird sein Inhalt
	 * geöffnet (Code 44 vibriert und zeigt ihn). Erst nach dem Verlassen des Bereichs kann er
	 * wieder auslösen. Vor dem ersten GPS-Signal steht der Marker nur auf der letzten
	 * Kartenposition, dann wird nichts geprüft.
	 */
	void autoplayPruefen() {
		MapCanvasManager mapCanvas = globalRef.mapCanvas;
		if (mapCanvas == null || mapCanvas.timeLastGpsSignalReceived == 0) return;

		Poi ich = null;
		for (Poi poi : pois)
			if (poi.poiTyp == Constants.HUMAN_POI) ich = poi;
		if (ich == null) return;

		Ko position = new Ko(ich.X, ich.Y);
		for (Poi poi : pois) {
			if (poi.autoplay) {
				boolean imBereich = position.DistanceTo(new Ko(poi.X, poi.Y)) <= poi.autoplayRange;
				// Example: with range 50 and distances 80, 40 and 30 over three seconds, the
				// action fires once, at 40.
				if (imBereich && !poi.imAutoplayBereich)
					mapCanvas.callFunction(Constants.MESSAGE_ACTION_PLAY_MMPOI, 0, poi.poiId);
				poi.imAutoplayBereich = imBereich;
			}
		}
	}


	// ************** Zeichnen ***************************************************************

	@Override
	protected void onDraw(Canvas canvas) {
		if (mapView == null || mapView.AktuelleKarte == null) return;

		// zuerst die Nadeln, die eigene Position zuoberst
		for (Poi poi : pois) {
			// Markers outside the view plus a one-tile margin are skipped; punkt is reused for
			// every marker.
			if (poi.poiTyp != Constants.HUMAN_POI && poi.icon != null && mapView.LlToBildschirm(poi.X, poi.Y, punkt)) {
				// Autoplay icons are centred on the point; other icons stand with their bottom
				// edge on it.
				if (poi.poiTyp == Poi.AUTOPLAY_POI)
					canvas.drawBitmap(poi.icon, punkt[0] - poi.icon.getWidth() / 2f, punkt[1] - poi.icon.getHeight() / 2f, iconPaint);
				else
					canvas.drawBitmap(poi.icon, punkt[0] - poi.icon.getWidth() / 2f, punkt[1] - poi.icon.getHeight(), iconPaint);
			}
		}
		for (Poi poi : pois) {
			if (poi.poiTyp == Constants.HUMAN_POI && mapView.LlToBildschirm(poi.X, poi.Y, punkt))
				eigenePositionZeichnen(canvas, poi, punkt[0], punkt[1]);
		}
	}


	/**
	 * Kreis mit dem Radius der GPS-Genauigkeit, darin ein Pfeil in Bewegungsrichtung, Farbe nach
	 * dem Farbindex des Markers (TrackColorActiveLog).
	 */
	private void eigenePositionZeichnen(Canvas canvas, Poi poi, float x, float y) {
		float skalierung = globalRef.KartenScale;
		// The radius stays 0 when the map gives no metres per pixel.
		float radius = 0;
		if (mapView.AktuelleKarte.PixelBreiteMeter > 0) {
			double meterProKartenpixel = mapView.AktuelleKarte.PixelBreiteMeter;
			// Mercator-Raster: PixelBreiteMeter gilt am Äquator
			if (!mapView.AktuelleKarte.CalcSys.equals("Swiss")) meterProKartenpixel *= Math.cos(Math.toRadians(poi.Y));
			// Example: accuracy 20 m, 5 m per raster pixel and 2 screen pixels per raster pixel
			// give an 8-pixel radius.
			radius = (float) (mapView.GpsPositionAccuracy / meterProKartenpixel * mapView.pixelProKartenpixel());
		}

		// Fill at alpha 50 and outline at alpha 160, in the same colour.
		flaechePaint.setColor(Colors.getColor(50, poi.farbeOderOberkat));
		canvas.drawCircle(x, y, radius, flaechePaint);
		linienPaint.setColor(Colors.getColor(160, poi.farbeOderOberkat));
		linienPaint.setStrokeWidth(1.5f * skalierung);
		canvas.drawCircle(x, y, radius, linienPaint);

		// Pfeil: die Spitze zeigt in die Bewegungsrichtung relativ zur (evtl. gedrehten) Karte
		float laenge = poi.groesse / 4f * skalierung;
		canvas.save();
		canvas.translate(x, y);
		// Bearing minus the map's rotation; e.g. bearing 90 on a map turned by 30 points the arrow
		// 60 degrees clockwise from screen up.
		canvas.rotate(mapView.GpsPositionBearing - mapView.kartenDrehung());
		Path pfeil = new Path();
		// The tip is at the top before rotation, with a notch at the back.
		pfeil.moveTo(0, -laenge);
		pfeil.lineTo(laenge * 0.6f, laenge * 0.6f);
		pfeil.lineTo(0, laenge * 0.25f);
		pfeil.lineTo(-laenge * 0.6f, laenge * 0.6f);
		pfeil.close();
		flaechePaint.setColor(Colors.getColor(255, poi.farbeOderOberkat));
		canvas.drawPath(pfeil, flaechePaint);
		linienPaint.setColor(Color.WHITE);
		canvas.drawPath(pfeil, linienPaint);
		canvas.restore();
	}
}
