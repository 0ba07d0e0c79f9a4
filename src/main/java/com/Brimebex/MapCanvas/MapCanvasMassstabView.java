/*
 * Shows a scale bar with its label in a small view of fixed size. setMeterProPixel, called by the
 * map's massstabRefresh, picks the bar length and text and requests a redraw, and onDraw paints
 * them only when MassstabAnzeigen is on.
 */
package com.Brimebex.MapCanvas;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.Brimebex.GPSTracks;

/**
 * Massstabsbalken unten links: eine runde Laenge (1, 2 oder 5 mal 10^n Meter) von hoechstens
 * etwa 100 dp, aus den Metern pro Bildschirmpixel (massstabRefresh der Karte). Nur bei
 * MassstabAnzeigen.
 */
public class MapCanvasMassstabView extends View {

	GlobalRef globalRef;
	/**
	 * Margin in pixels around the background, given by the caller.
	 */
	private final int rand;
	double meterProPixel = 0;
	int balkenPixel = 0;
	String text = "";

	private final Paint linienPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint hintergrundPaint = new Paint();

	public MapCanvasMassstabView(Context context, int randPixel) {
		super(context);
		globalRef = GPSTracks.getInstance().globalRef;
		rand = randPixel;
		linienPaint.setColor(Color.BLACK);
		linienPaint.setStyle(Paint.Style.STROKE);
		linienPaint.setStrokeWidth(2f * globalRef.KartenScale);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12f * globalRef.KartenScale);
		hintergrundPaint.setColor(Color.argb(160, 255, 255, 255));
	}

	/**
	 * Neue Meter pro Bildschirmpixel; Balkenlaenge und Text werden neu bestimmt.
	 */
	public void setMeterProPixel(double meter) {
		meterProPixel = meter;
		balkenPixel = 0;
		text = "";
		if (meter > 0) {
			// Longest allowed bar in metres. Example: scale 1 and 3.7 m per pixel give 370 m; the
			// power of ten is 100, 500 is too long and 200 fits, so the bar is 200 m and 54
			// pixels.
			double maxMeter = 100.0 * globalRef.KartenScale * meter;
			double zehner = Math.pow(10, Math.floor(Math.log10(maxMeter)));
			double laenge = zehner;
			if (5 * zehner <= maxMeter) laenge = 5 * zehner;
			else if (2 * zehner <= maxMeter) laenge = 2 * zehner;
			balkenPixel = (int) Math.round(laenge / meter);
			// From 1000 m on, the label is in km, e.g. 2000 m shows "2 km".
			if (laenge >= 1000) text = String.format("%.0f km", laenge / 1000.0);
			else text = String.format("%.0f m", laenge);
		}
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size ignores the layout specs: room for a 100 dp bar with padding, plus the margin
		// on both sides.
		setMeasuredDimension((int) (110 * globalRef.KartenScale) + 2 * rand, (int) (26 * globalRef.KartenScale) + 2 * rand);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!globalRef.MassstabAnzeigen || balkenPixel <= 0) return;

		float s = globalRef.KartenScale;
		float links = rand + 4 * s;
		float unten = getHeight() - rand - 4 * s;
		// The background runs from the margin to just past the bar's end, so it grows with the
		// bar.
		canvas.drawRect(rand, rand, links + balkenPixel + 4 * s, getHeight() - rand, hintergrundPaint);
		canvas.drawLine(links, unten, links + balkenPixel, unten, linienPaint);
		canvas.drawLine(links, unten, links, unten - 6 * s, linienPaint);
		canvas.drawLine(links + balkenPixel, unten, links + balkenPixel, unten - 6 * s, linienPaint);
		canvas.drawText(text, links + 2 * s, unten - 8 * s, textPaint);
	}
}
