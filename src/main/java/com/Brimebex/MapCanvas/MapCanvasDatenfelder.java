/*
 * Draws a row of up to four data fields over the map, each showing a content's label with its unit
 * and the last reported text. Producers store text per content number with preSetValue and then
 * call repaintAll. onDraw reads globalRef.DatenFelderAnzahl and gets each field's chosen content
 * through inhaltVonFeld, and size and text follow globalRef.KartenScale.
 */
package com.Brimebex.MapCanvas;

import Helpers.Constants;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.util.Arrays;

/**
 * Die Datenfelder oben auf der Karte: DatenFelderAnzahl gleich breite Felder über die ganze
 * Breite, eine Zeile 48 × KartenScale hoch. Feld n (1..4) zeigt den Inhalt globalRef.Datenfeld<n>,
 * nummeriert wie die Datenfeld-Konstanten in Constants (0 Geschwindigkeit .. 23 Uhrzeit).
 * Die Werte kommen als Text über preSetValue, auch vom Timer-Thread; repaintAll(false) zeichnet
 * deshalb über postInvalidate.
 */
public class MapCanvasDatenfelder extends View {

	/**
	 * Bezeichnung je Inhalt, Index wie Constants (GPS_GESCHWINDIGKEIT = 0 .. UHRZEIT = 23).
	 */
	public static final int[] INHALT_TEXTE = {
		R.string.sz_Df_Geschwindigkeit, R.string.sz_Df_Vmax, R.string.sz_Df_Hohe, R.string.sz_Df_Hohe_Genauigkeit,
		R.string.sz_Df_Richtung_Grad, R.string.sz_Df_Richtung, R.string.sz_Df_GPS_Ost, R.string.sz_Df_GPS_Nord,
		R.string.sz_Df_GPS_Genauigkeit, R.string.sz_Df_Karte_Ost, R.string.sz_Df_Karte_Nord, R.string.sz_Df_GoTo_Distanz,
		R.string.sz_Df_GoTo_Grad, R.string.sz_Df_GoTo_Richtung, R.string.sz_Df_GoTo_Zeit, R.string.sz_Df_GoTo_Ankunft,
		R.string.sz_Df_Tag_Strecke, R.string.sz_Df_Logpunkte, R.string.sz_Df_Trip_Strecke, R.string.sz_Df_Trip_Zeit,
		R.string.sz_Df_Pace, R.string.sz_Df_Aufstieg, R.string.sz_Df_Abstieg, R.string.sz_Df_Uhrzeit };

	/**
	 * Einheit je Inhalt, hinter der Bezeichnung angezeigt.
	 */
	public static final String[] INHALT_EINHEITEN = {
		"km/h", "km/h", "m", "m", "°", "", "", "", "m", "", "", "km",
		"°", "", "h:mm", "", "km", "", "km", "h:mm", "min/km", "m", "m", "" };

	GlobalRef globalRef;
	// zuletzt gemeldeter Text je Inhalt
	private final String[] werte = new String[Constants.ANZAHL_DATENFELDER_INHALTE];
	private final Paint hintergrund = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rahmen = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint wertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	public MapCanvasDatenfelder(Context context) {
		super(context);
		globalRef = GPSTracks.getInstance().globalRef;
		// Filling with empty strings makes feldWert return "" rather than null before any value
		// arrives.
		Arrays.fill(werte, "");

		hintergrund.setColor(Color.argb(200, 255, 255, 255));
		rahmen.setColor(Color.DKGRAY);
		rahmen.setStyle(Paint.Style.STROKE);
		titelPaint.setColor(Color.DKGRAY);
		titelPaint.setTextAlign(Paint.Align.CENTER);
		wertPaint.setColor(Color.BLACK);
		wertPaint.setTextAlign(Paint.Align.CENTER);
		wertPaint.setFakeBoldText(true);
	}


	/**
	 * Merkt den Text eines Inhalts; gezeichnet wird erst mit repaintAll. Ein Inhalt ausserhalb
	 * 0..23 wird übergangen.
	 */
	public void preSetValue(int inhalt, String wert) {
		if (inhalt >= 0 && inhalt < werte.length)
			werte[inhalt] = wert;
	}


	/**
	 * true nach einer Änderung der Anzahl Felder (vom UI-Thread, neu ausmessen), false vom
	 * Timer-Thread (nur neu zeichnen).
	 */
	public void repaintAll(boolean neuAusmessen) {
		if (neuAusmessen) {
			requestLayout();
			invalidate();
		}
		else {
			// postInvalidate may be called from any thread, while requestLayout and invalidate
			// above need the UI thread.
			postInvalidate();
		}
	}


	/**
	 * Kilometer mit zwei Nachkommastellen, z.B. 1.2345 gibt "1.23".
	 */
	public String getKmDoubleValue(double km) {
		return String.format("%.2f", km);
	}


	/**
	 * Sekunden als Stunden:Minuten, z.B. 3900 gibt "1:05".
	 */
	public String getZeitValue(double sekunden) {
		// Negative time counts as 0 and leftover seconds are dropped, so 59 gives "0:00" and 7259
		// gives "2:00".
		long minuten = (long) (Math.max(0, sekunden) / 60);
		return String.format("%d:%02d", minuten / 60, minuten % 60);
	}


	/**
	 * Der Inhalt (0..23) von Feld 1..4, wie ihn DatenfeldEdit in globalRef setzt.
	 */
	static int inhaltVonFeld(int feldNummer) {
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;
		// Field numbers other than 1 to 3 read Datenfeld4.
		switch (feldNummer) {
			case 1: return globalRef.Datenfeld1;
			case 2: return globalRef.Datenfeld2;
			case 3: return globalRef.Datenfeld3;
			default: return globalRef.Datenfeld4;
		}
	}


	/**
	 * Bezeichnung mit Einheit von Feld 1..4, z.B. "Höhe m".
	 */
	String feldTitel(int feldNummer) {
		int inhalt = inhaltVonFeld(feldNummer);
		// A stored content outside the label table gives an empty title. The unit is appended only
		// when it is not empty, so direction has none.
		if (inhalt < 0 || inhalt >= INHALT_TEXTE.length) return "";
		String titel = getContext().getString(INHALT_TEXTE[inhalt]);
		if (INHALT_EINHEITEN[inhalt].length() > 0) titel += " " + INHALT_EINHEITEN[inhalt];
		return titel;
	}


	/**
	 * Der zuletzt gemeldete Wert von Feld 1..4.
	 */
	String feldWert(int feldNummer) {
		int inhalt = inhaltVonFeld(feldNummer);
		if (inhalt < 0 || inhalt >= werte.length) return "";
		return werte[inhalt];
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// immer die ganze Breite, damit jedes Feld den gleichen Anteil hat
		int breite = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored: the row is always 48 × KartenScale high, for example 96 px
		// at scale 2, and takes the full offered width.
		int hohe = (int) (48.0f * globalRef.KartenScale);
		setMeasuredDimension(breite, hohe);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// At most four fields are drawn, and a count of 0 or less draws nothing.
		int anzahl = Math.min(globalRef.DatenFelderAnzahl, 4);
		if (anzahl <= 0) return;

		// Example: width 1080 with 3 fields gives fields 360 px wide that start at 0, 360 and 720.
		float feldBreite = getWidth() / (float) anzahl;
		float hohe = getHeight();
		float rand = 1.0f * globalRef.KartenScale;
		rahmen.setStrokeWidth(rand);
		for (int feld = 1; feld <= anzahl; feld++) {
			// Text sizes are reset for every field because kuerzen may have shrunk the shared
			// paints for the previous one.
			titelPaint.setTextSize(11.0f * globalRef.KartenScale);
			wertPaint.setTextSize(22.0f * globalRef.KartenScale);
			float links = (feld - 1) * feldBreite;
			RectF r = new RectF(links + rand, rand, links + feldBreite - rand, hohe - rand);
			canvas.drawRoundRect(r, 4 * rand, 4 * rand, hintergrund);
			canvas.drawRoundRect(r, 4 * rand, 4 * rand, rahmen);

			float mitte = links + feldBreite / 2;
			// Title and value are centred in the field: the title baseline sits 13 units from the
			// top and the value baseline 8 units above the bottom. Both may use the field width
			// minus four border widths.
			canvas.drawText(kuerzen(feldTitel(feld), titelPaint, feldBreite - 4 * rand), mitte, 13.0f * globalRef.KartenScale, titelPaint);
			canvas.drawText(kuerzen(feldWert(feld), wertPaint, feldBreite - 4 * rand), mitte, hohe - 8.0f * globalRef.KartenScale, wertPaint);
		}
	}


	// Text, der breiter als das Feld ist, wird bis auf zwei Drittel verkleinert, dann hinten abgeschnitten
	private static String kuerzen(String text, Paint paint, float maxBreite) {
		float breite = paint.measureText(text);
		if (breite <= maxBreite) return text;
		// Shrinks by the needed ratio, but never below two thirds. Text 300 wide for 240 scales by
		// 0.8; text 600 wide would need 0.4 and is held at 0.67.
		paint.setTextSize(paint.getTextSize() * Math.max(2f / 3f, maxBreite / breite));
		if (paint.measureText(text) <= maxBreite) return text;
		// breakText counts the leading characters that fit at the reduced size, and the rest is
		// cut without an ellipsis.
		int n = paint.breakText(text, true, maxBreite, null);
		return text.substring(0, Math.max(0, n));
	}
}
