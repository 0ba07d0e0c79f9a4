/*
 * Draws the map: onDraw converts the applied centre (lon/lat) into raster pixels of AktuelleKarte
 * and walks the tiles that cover the view. It draws each tile and the visible overlay tiles, then
 * the tour, the recording and the goto line, all rotated by kartenDrehung. Centre changes are
 * requested into CanvasLatLongMitteWunsch and applied by setNewMapCenter, or applied directly by
 * verschieben. Zoom and map type changes go through kartenLaden, so AktuelleKarte and the overlays
 * match KartenTyp and KartenZoomLevel before the next frame. Tiles are cached under their phone
 * file name, and download threads report back through internetFinish and internetFail, which
 * change the shared maps under kachelLock.
 */
package com.Brimebex.MapCanvas;

import Helpers.Colors;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.Brimebex.GPSTracks;
import com.Brimebex.Kachel;
import com.Brimebex.Ko;
import com.Brimebex.Ko2;
import com.Brimebex.MapInfo;
import com.Brimebex.OverInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Die Karte (R.id.MapCanvas): zeichnet die Kacheln von KartenTyp in KartenZoomLevel um das
 * Kartenzentrum, darueber die Overlays (HikeApp, VeloApp, Steep), die Aufzeichnung (ActiveLog),
 * die angezeigte Tour (SingleTrack) und die Goto-Linie. Kacheln kommen aus dem Speicher, vom
 * Telefon (SdMapsDir, verschluesselt) oder vom Server; ohne Kachel wird LeereKachel gezeichnet.
 */
public class MapCanvasMapView extends View implements DownloadInternetDataThreadInterface {

	GlobalRef globalRef;

	/**
	 * Set by RequestNewMapCenter and cleared by setNewMapCenter or verschieben, always under the
	 * lock on CanvasLatLongMitteWunsch; while it is true, the wished centre has not been applied
	 * yet.
	 */
	public boolean NewMapCenterRequested = false;
	/**
	 * Wished centre (X lon, Y lat); it also serves as the lock object for handing the centre
	 * between threads.
	 */
	public Ko CanvasLatLongMitteWunsch = new Ko();
	public int KartenZoomLevel = 12;
	/**
	 * Screen factor in pixelProKartenpixel; it starts at KartenScale and pinchZoomBeendet can
	 * change it to between half and four times KartenScale.
	 */
	public float bildschirmSkalierung = 1f;
	public String KartenTyp = "ST";
	public MapInfo AktuelleKarte = null;
	public int ViewWidth = 0, ViewHeight = 0;
	public float GpsPositionBearing = 0;
	public float GpsPositionAccuracy = 0;

	// das angewendete Kartenzentrum (lon/lat) und der Winkel der Karte
	private final Ko CanvasLatLongMitte = new Ko();
	/**
	 * winkelWunsch is copied to kartenWinkel only in setNewMapCenter, and kartenWinkel is used
	 * only when kartenDrehung follows the movement direction.
	 */
	private double winkelWunsch = 0, kartenWinkel = 0;
	// Vorschau waehrend Pinch-Zoom
	float pinchFaktor = 1f;

	private MapCanvasPoiView poiView = null;
	private final OverInfo[] overlays;
	/**
	 * Opacity last applied to each overlay, in the order HikeApp, VeloApp, Steep; a changed
	 * setting drops that overlay's cached tiles in overlaysEinstellen.
	 */
	private final int[] overlayOpacity = {-1, -1, -1};

	// Kachel-Speicher: Schluessel = Dateiname auf dem Telefon
	private static final int MAX_DOWNLOADS = 8;
	/**
	 * A tile that failed is not requested again for 30 s; kartenLaden clears the list on every map
	 * or zoom change.
	 */
	private static final long FAIL_PAUSE_MS = 30000;
	private final Object kachelLock = new Object();
	/**
	 * Decoded tiles; KachelArrayFiFo keeps their keys in insertion order for eviction, and both
	 * change only under kachelLock.
	 */
	private final HashMap<String, Bitmap> KachelArray = new HashMap<String, Bitmap>();
	private final ArrayList<String> KachelArrayFiFo = new ArrayList<String>();
	/**
	 * Tiles with a running download, with the map they belong to; it holds at most MAX_DOWNLOADS
	 * entries, and internetFinish uses the map to decide whether to save the tile.
	 */
	private final HashMap<String, MapInfo> KachelnAmLaden = new HashMap<String, MapInfo>();
	/**
	 * Time in ms of the last failed load of each tile.
	 */
	private final HashMap<String, Long> FailKacheln = new HashMap<String, Long>();
	/**
	 * Tile files wanted by the last frame; onDraw replaces the whole set rather than changing it,
	 * so the download callback can use it for eviction while a new frame is drawn.
	 */
	private HashSet<String> GefragteKacheln = new HashSet<String>();
	/**
	 * Set in onDraw when a tile was missing and loading from the server is switched off; the
	 * message is shown after the frame.
	 */
	private boolean kachelFehltOhneServer = false;

	private final Paint kachelPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();


	/**
	 * Takes the last map type, zoom and position and applies the centre at once, with no pending
	 * request; kartenLaden runs last so AktuelleKarte exists before the first onDraw.
	 */
	public MapCanvasMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		globalRef = GPSTracks.getInstance().globalRef;

		setKartenScale();

		// Start mit der letzten Karte, Zoomstufe und Position (GPSTracks liest sie aus den Prefs)
		KartenTyp = globalRef.LastMapType;
		KartenZoomLevel = globalRef.LastZoomLevel;
		CanvasLatLongMitteWunsch.X = globalRef.LastPosi.X;
		CanvasLatLongMitteWunsch.Y = globalRef.LastPosi.Y;
		CanvasLatLongMitte.CopyFrom(CanvasLatLongMitteWunsch);

		overlays = new OverInfo[]{new OverInfo("HikeApp_CH"), new OverInfo("VeloApp_CH"), new OverInfo("Steep_CH")};

		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeJoin(Paint.Join.ROUND);

		kartenLaden();
	}


	public void setPoiView(MapCanvasPoiView poiView) {
		this.poiView = poiView;
	}


	/**
	 * globalRef.KartenScale aus der Bildschirmdichte; bei KarteSkalieren2 werden auch die Kacheln
	 * um diesen Faktor vergroessert.
	 */
	public void setKartenScale() {
		float dichte = getResources().getDisplayMetrics().density;
		globalRef.KartenScale = globalRef.KarteSkalieren2 ? dichte : 1f;
		bildschirmSkalierung = globalRef.KartenScale;
	}


	// ************** Kartenzentrum ***************************************************************

	/**
	 * Merkt das gewuenschte Zentrum (lon/lat) und den Winkel; der Timer von MapCanvasManager
	 * setzt es mit Code 32 (setNewMapCenter). Bei einem Sprung (sprung) oder sofort (sofort) wird es
	 * gleich im UI-Thread gesetzt.
	 */
	public void RequestNewMapCenter(double lon, double lat, double winkel, boolean sprung, boolean sofort) {
		// The lock keeps centre, angle and flag consistent against setNewMapCenter running on the
		// UI thread.
		synchronized (CanvasLatLongMitteWunsch) {
			CanvasLatLongMitteWunsch.X = lon;
			CanvasLatLongMitteWunsch.Y = lat;
			winkelWunsch = winkel;
			NewMapCenterRequested = true;
		}
		globalRef.LastPosi.X = lon;
		globalRef.LastPosi.Y = lat;

		// post runs setNewMapCenter on the UI thread; otherwise the request waits for the
		// manager's timer.
		if (sprung || sofort) {
			post(new Runnable() {
				public void run() {
					setNewMapCenter();
				}
			});
		}
	}

	public void setNewMapCenter() {
		synchronized (CanvasLatLongMitteWunsch) {
			// Returns when no request is pending, e.g. when the timer fires after a posted call
			// has already applied it.
			if (!NewMapCenterRequested) return;
			NewMapCenterRequested = false;
			CanvasLatLongMitte.CopyFrom(CanvasLatLongMitteWunsch);
			kartenWinkel = winkelWunsch;
		}
		mapRefresh(true);
	}

	/**
	 * Verschiebt die Karte um Bildschirmpixel (Ziehen mit dem Finger), das Zentrum gilt sofort.
	 */
	void verschieben(float dx, float dy) {
		if (AktuelleKarte == null) return;
		// Example: with no rotation and s = 2, dragging by dx = 100 gives kx = 50; the centre
		// moves 50 raster pixels left, so the map follows the finger.
		double s = pixelProKartenpixel();
		double w = Math.toRadians(kartenDrehung());
		// Bildschirmverschiebung in die (evtl. gedrehte) Karte zurueckdrehen
		double kx = (dx * Math.cos(w) - dy * Math.sin(w)) / s;
		double ky = (dx * Math.sin(w) + dy * Math.cos(w)) / s;

		Ko pix = new Ko();
		pix.CalcLlToPix(CanvasLatLongMitte.X, CanvasLatLongMitte.Y, AktuelleKarte);
		Ko ll = new Ko();
		ll.CalcPixToLl(pix.X - kx, pix.Y - ky, AktuelleKarte);

		// Both centres are set and the pending request is dropped, so a later setNewMapCenter does
		// not jump back to an older wish.
		synchronized (CanvasLatLongMitteWunsch) {
			CanvasLatLongMitte.X = ll.X;
			CanvasLatLongMitte.Y = ll.Y;
			CanvasLatLongMitteWunsch.X = ll.X;
			CanvasLatLongMitteWunsch.Y = ll.Y;
			NewMapCenterRequested = false;
		}
		globalRef.LastPosi.X = ll.X;
		globalRef.LastPosi.Y = ll.Y;
		mapRefresh(true);
	}


	// ************** Umrechnungen fuer Marker und Touch *******************************************

	/**
	 * Winkel (Grad), um den die Karte gedreht gezeichnet wird: in Bewegungsrichtung nur beim
	 * Folgen der GPS-Position, sonst 0 (Norden oben).
	 */
	public float kartenDrehung() {
		MapCanvasManager m = globalRef.mapCanvas;
		if (globalRef.KarteBewegungsrichtung && m != null && !m.CanvasManuellSchieben) return (float) kartenWinkel;
		return 0f;
	}

	/**
	 * Bildschirmpixel pro Pixel des Kachelrasters.
	 */
	public double pixelProKartenpixel() {
		if (AktuelleKarte == null) return 1;
		// Example: KachelSkalierung 2, bildschirmSkalierung 1.5 and no pinch give 3 screen pixels
		// per raster pixel.
		return AktuelleKarte.KachelSkalierung * bildschirmSkalierung * pinchFaktor;
	}

	/**
	 * lon/lat in Bildschirmkoordinaten dieser View (punkt[0], punkt[1]); true, wenn der Punkt
	 * (mit einem Rand von einer Kachel) sichtbar ist.
	 */
	public boolean LlToBildschirm(double lon, double lat, float[] punkt) {
		if (AktuelleKarte == null) return false;
		Ko mitte = new Ko();
		mitte.CalcLlToPix(CanvasLatLongMitte.X, CanvasLatLongMitte.Y, AktuelleKarte);
		Ko p = new Ko();
		p.CalcLlToPix(lon, lat, AktuelleKarte);
		double s = pixelProKartenpixel();
		// Offset from the centre in screen pixels; it is then rotated by the negative map angle,
		// as canvas.rotate does in onDraw, and moved to the view centre.
		double dx = (p.X - mitte.X) * s;
		double dy = (p.Y - mitte.Y) * s;
		double w = Math.toRadians(-kartenDrehung());
		punkt[0] = (float) (getWidth() / 2.0 + dx * Math.cos(w) - dy * Math.sin(w));
		punkt[1] = (float) (getHeight() / 2.0 + dx * Math.sin(w) + dy * Math.cos(w));
		// The margin is one tile width in pixels, so markers just outside the edge still count as
		// visible.
		float rand = AktuelleKarte.KachelBreite;
		return punkt[0] > -rand && punkt[1] > -rand && punkt[0] < getWidth() + rand && punkt[1] < getHeight() + rand;
	}


	// ************** Zoom und Kartentyp ********************************************************

	public void zoomInPressed() {
		zoomen(1, true);
	}

	public void zoomOutPressed() {
		zoomen(-1, true);
	}

	public void zoomInPressedOhneRefresh() {
		zoomen(1, false);
	}

	/**
	 * Zoomstufe wechseln. Ueber die Aufloesung der Karte hinaus (vergroesserte Kacheln) nur mit
	 * ZoomInStufen.
	 */
	void zoomen(int stufen, boolean refresh) {
		int neu = KartenZoomLevel + stufen;
		MapInfo test = new MapInfo();
		test.GetMapInfo(KartenTyp, neu);
		// The new level must lie within MinZoom..MaxZoom of the map type; at MaxZoom, zooming in
		// does nothing.
		if (neu < test.MinZoom || neu > test.MaxZoom) return;
		// KachelSkalierung above 1 means enlarged tiles beyond the map's resolution; zooming in
		// onto such a level needs ZoomInStufen.
		if (stufen > 0 && !globalRef.ZoomInStufen && test.KachelSkalierung > 1) return;

		KartenZoomLevel = neu;
		globalRef.LastZoomLevel = neu;
		// kartenLaden may still clamp the level or take another type from MapInfo.
		kartenLaden();
		if (refresh) {
			mapRefresh(true);
			massstabRefresh();
		}
	}

	/**
	 * Pinch beendet: Faktor als Zoomstufen (Zweierpotenzen) oder, mit PinchZoomWechseltMstNicht,
	 * als Vergroesserung der Kacheln im selben Massstab.
	 */
	void pinchZoomBeendet(float faktor) {
		pinchFaktor = 1f;
		if (globalRef.PinchZoomWechseltMstNicht) {
			// Clamped to 0.5..4 times KartenScale; e.g. KartenScale 2, current 2 and faktor 3 give
			// min(8, 6) = 6.
			bildschirmSkalierung = Math.max(globalRef.KartenScale * 0.5f, Math.min(globalRef.KartenScale * 4f, bildschirmSkalierung * faktor));
			mapRefresh(true);
			massstabRefresh();
		} else {
			// Rounded base-2 log: faktor 3 gives log2 3 ≈ 1.58, so 2 levels in; faktor 0.7 gives
			// −0.51, which rounds to −1.
			int stufen = (int) Math.round(Math.log(faktor) / Math.log(2));
			if (stufen != 0) {
				int richtung = stufen > 0 ? 1 : -1;
				// Each step goes through zoomen, so steps beyond a zoom limit have no effect; the
				// refresh happens once afterwards.
				for (int i = 0; i < Math.abs(stufen); i++) zoomen(richtung, false);
			}
			mapRefresh(true);
			massstabRefresh();
		}
	}

	public void setNewMapType(String typ, boolean refresh) {
		// A null or empty type leaves the map unchanged.
		if (typ == null || typ.length() == 0) return;
		KartenTyp = typ;
		kartenLaden();

		// Written to the preferences at once with commit, so the type is kept after a restart.
		globalRef.LastMapType = KartenTyp;
		SharedPreferences settings = globalRef.appContext.getSharedPreferences("com.Brimebex.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("LastMapType", KartenTyp);
		ed.commit();

		if (refresh) {
			mapRefresh(true);
			massstabRefresh();
		}
	}

	public void setNewMapTypeWithZoom(String typ, int zoom, boolean refresh) {
		// A zoom of 0 or less keeps the current level.
		if (zoom > 0) KartenZoomLevel = zoom;
		globalRef.LastZoomLevel = KartenZoomLevel;
		setNewMapType(typ, refresh);
	}

	public void setNewMapTypeWithPosition(String typ, double X, double Y) {
		setNewMapType(typ, true);
		// A coordinate of 0 on either axis counts as no position, and then only the type changes.
		if (X != 0 && Y != 0) {
			if (globalRef.mapCanvas != null) globalRef.mapCanvas.gotoLatLongPoint(X, Y);
			else RequestNewMapCenter(X, Y, 0, true, true);
		}
	}

	/**
	 * AktuelleKarte fuer KartenTyp/KartenZoomLevel bestimmen und die Overlays dazu einstellen.
	 */
	private void kartenLaden() {
		MapInfo neu = new MapInfo();
		neu.GetMapInfo(KartenTyp, KartenZoomLevel);
		// MapInfo may return another type and its own zoom range; both are taken over and the
		// level clamped, e.g. 18 with MaxZoom 16 becomes 16.
		KartenTyp = neu.MType;
		KartenZoomLevel = Math.max(neu.MinZoom, Math.min(neu.MaxZoom, KartenZoomLevel));

		// A different path, layer or calculation system means a different tile grid, so all
		// overlay tiles are dropped.
		boolean gewechselt = AktuelleKarte == null || !neu.Path.equals(AktuelleKarte.Path)
				|| neu.Layer != AktuelleKarte.Layer || !neu.CalcSys.equals(AktuelleKarte.CalcSys);
		AktuelleKarte = neu;
		synchronized (kachelLock) {
			// Failed tiles are tried again after every map change.
			FailKacheln.clear();
		}
		overlaysEinstellen(gewechselt);
	}

	private void overlaysEinstellen(boolean alleLoeschen) {
		int[] opacity = {globalRef.HikeAppCh, globalRef.VeloAppCh, globalRef.SteepCh};
		for (int i = 0; i < overlays.length; i++) {
			// An overlay's tiles are dropped on a map change or when its opacity setting changed;
			// its visibility is then recomputed for the current map.
			if (alleLoeschen || opacity[i] != overlayOpacity[i]) overlays[i].loescheAlleKachelnImKachelArray();
			overlayOpacity[i] = opacity[i];
			overlays[i].RecalcOverlaySichtbar(AktuelleKarte, opacity[i]);
		}
	}


	// ************** Refresh ********************************************************************

	public void mapRefresh(boolean mitPois) {
		// postInvalidate may be called from any thread, e.g. from the download callback.
		postInvalidate();
		if (mitPois && poiView != null) poiView.postInvalidate();
	}

	public void mapRefreshMitTrackZeichnen(boolean mitPois) {
		mapRefresh(mitPois);
	}

	/**
	 * Karte neu bestimmen (Einstellungen, Freischaltungen, Overlay-Deckkraft koennen sich
	 * geaendert haben) und alles neu zeichnen.
	 */
	public void mapRefreshBrutForce() {
		kartenLaden();
		mapRefresh(true);
	}

	/**
	 * Massstab neu: Meter pro Bildschirmpixel an die Massstabsanzeige geben.
	 */
	public void massstabRefresh() {
		MapCanvasManager m = globalRef.mapCanvas;
		if (m == null || m.mstView == null || AktuelleKarte == null) return;
		// Example: PixelBreiteMeter 10 and 2 screen pixels per raster pixel give 5 m per screen
		// pixel at the equator; at latitude 60 the cosine halves this to 2.5 m.
		double meter = AktuelleKarte.PixelBreiteMeter / pixelProKartenpixel();
		// Mercator-Raster: Meter am Aequator, auf die Breite des Zentrums umrechnen
		if (!AktuelleKarte.CalcSys.equals("Swiss")) meter = meter * Math.cos(Math.toRadians(CanvasLatLongMitte.Y));
		m.mstView.setMeterProPixel(meter);
	}


	// ************** Zeichnen *******************************************************************

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ViewWidth = w;
		ViewHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ViewWidth = getWidth();
		ViewHeight = getHeight();
		MapInfo karte = AktuelleKarte;
		// Nothing is drawn before layout or before a map exists; AktuelleKarte is read once into
		// karte so the whole frame uses one map.
		if (karte == null || ViewWidth == 0 || ViewHeight == 0) return;

		canvas.drawColor(0xFFE6E4E0);

		double s = pixelProKartenpixel();
		Ko mitte = new Ko();
		mitte.CalcLlToPix(CanvasLatLongMitte.X, CanvasLatLongMitte.Y, karte);

		float drehung = kartenDrehung();
		canvas.save();
		// Rotation about the view centre; tiles and tracks are drawn inside it, and the message
		// after restore is outside it.
		canvas.rotate(-drehung, ViewWidth / 2f, ViewHeight / 2f);

		// sichtbarer Bereich im Kachelraster (gedreht: Kreis um die Diagonale)
		double rx = ViewWidth / 2.0 / s, ry = ViewHeight / 2.0 / s;
		if (drehung != 0) {
			// When rotated, half the diagonal reaches every corner; e.g. a 1080×1920 view gives
			// about 1101 screen pixels in every direction.
			rx = Math.hypot(ViewWidth, ViewHeight) / 2.0 / s;
			ry = rx;
		}
		int kb = karte.KachelBreite;
		// Example: centre X 1000, rx 300 and KachelBreite 256 give columns floor(700/256) = 2 to
		// floor(1300/256) = 5.
		int tx0 = (int) Math.floor((mitte.X - rx) / kb), tx1 = (int) Math.floor((mitte.X + rx) / kb);
		int ty0 = (int) Math.floor((mitte.Y - ry) / kb), ty1 = (int) Math.floor((mitte.Y + ry) / kb);

		HashSet<String> gefragte = new HashSet<String>();
		kachelFehltOhneServer = false;
		for (int ty = ty0; ty <= ty1; ty++) {
			for (int tx = tx0; tx <= tx1; tx++) {
				// Edges are floored and ceiled, so neighbouring tiles overlap by up to a pixel and
				// no gaps show at fractional scales.
				float links = (float) Math.floor(ViewWidth / 2.0 + (tx * (double) kb - mitte.X) * s);
				float oben = (float) Math.floor(ViewHeight / 2.0 + (ty * (double) kb - mitte.Y) * s);
				float rechts = (float) Math.ceil(ViewWidth / 2.0 + ((tx + 1) * (double) kb - mitte.X) * s);
				float unten = (float) Math.ceil(ViewHeight / 2.0 + ((ty + 1) * (double) kb - mitte.Y) * s);
				rect.set(links, oben, rechts, unten);

				Bitmap kachel = getKachel(karte, tx, ty, gefragte);
				if (kachel != null && !kachel.isRecycled()) canvas.drawBitmap(kachel, null, rect, kachelPaint);

				// Overlay tiles exist only at non-negative tile numbers.
				if (tx >= 0 && ty >= 0) {
					for (OverInfo overlay : overlays) {
						if (overlay.MitAktuellerKarteSichtbar) {
							Bitmap over = overlay.loadKachelBitmap(tx, ty, karte, this);
							if (over != null && over != karte.LeereKachel && !over.isRecycled())
								canvas.drawBitmap(over, null, rect, kachelPaint);
						}
					}
				}
			}
		}
		// Publishes this frame's set in one assignment for kachelSpeichern, which download threads
		// also call.
		GefragteKacheln = gefragte;

		// Tracks are drawn inside the rotation so they line up with the tiles.
		tracksZeichnen(canvas, karte, mitte, s);

		canvas.restore();

		// The message is shown after the frame; any exception from it is caught so drawing goes
		// on.
		if (kachelFehltOhneServer && globalRef.mapCanvas != null) {
			try {
				globalRef.mapCanvas.messageKartenAbServerDeaktiviert();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Raster X to screen X in the unrotated frame of onDraw; by does the same for Y.
	 */
	private float bx(double kartenX, Ko mitte, double s) {
		return (float) (ViewWidth / 2.0 + (kartenX - mitte.X) * s);
	}

	private float by(double kartenY, Ko mitte, double s) {
		return (float) (ViewHeight / 2.0 + (kartenY - mitte.Y) * s);
	}

	/**
	 * Aufzeichnung (ActiveLog nach ActiveLogSegmente, z.B. "0-120;125-"), angezeigte Tour
	 * (Varianten = Segment ab 100, darunter die Hauptroute) und die Goto-Linie.
	 */
	private void tracksZeichnen(Canvas canvas, MapInfo karte, Ko mitte, double s) {
		MapCanvasManager m = globalRef.mapCanvas;
		if (m == null) return;

		trackPaint.setPathEffect(null);
		// Width scaled by screen density; the dash effect is reset because the goto line sets one.
		trackPaint.setStrokeWidth(globalRef.TrackLinienDicke * globalRef.KartenScale);
		Ko p = new Ko();

		// angezeigte Tour
		if (m.SingleTrackId.length() > 0) {
			TourDetailRecord2 tour = globalRef.TourenDetails.get(m.SingleTrackId);
			if (tour != null && tour.TourTrack != null) {
				// Pass 0 draws the variants, pass 1 the main route on top of them.
				for (int durchgang = 0; durchgang < 2; durchgang++) {
					boolean hauptroute = durchgang == 1;
					trackPaint.setColor(Colors.getColor(globalRef.TrackTransparenz,
							hauptroute ? globalRef.TrackColorHauptroute : globalRef.TrackColorVariante));
					Path path = new Path();
					int segment = Integer.MIN_VALUE;
					for (int i = 0; i < tour.TourTrack.size(); i++) {
						Ko2 ko = tour.TourTrack.get(i);
						// Z modulo 100000 below 100 marks a main route point; a point of the other
						// kind breaks the line, so the next matching point starts a new subpath.
						if (((ko.Z % 100000) < 100) != hauptroute) {
							segment = Integer.MIN_VALUE;
							continue;
						}
						p.CalcLlToPix(ko.X, ko.Y, karte);
						// A change of Z starts a new subpath, so separate segments are not joined
						// by a straight line.
						if (ko.Z != segment) path.moveTo(bx(p.X, mitte, s), by(p.Y, mitte, s));
						else path.lineTo(bx(p.X, mitte, s), by(p.Y, mitte, s));
						segment = ko.Z;
					}
					canvas.drawPath(path, trackPaint);
				}
			}
		}

		// Aufzeichnung
		ArrayList<Ko2> log = m.ActiveLog;
		if (log.size() > 0 && m.ActiveLogSegmente.length() > 0) {
			trackPaint.setColor(Colors.getColor(globalRef.TrackTransparenz, globalRef.TrackColorActiveLog));
			Path path = new Path();
			for (String seg : m.ActiveLogSegmente.split(";")) {
				// Limit −1 keeps the empty end of an open segment such as "125-", which then runs
				// to the end of the log.
				String[] grenzen = seg.split("-", -1);
				if (grenzen.length < 1 || grenzen[0].length() == 0) continue;
				int start = Constants.tryParseInt(grenzen[0], 0);
				// das Ende ist exklusiv, wie es aufzeichnungStoppen schreibt und SaveActiveLog liest
				int ende = (grenzen.length > 1 && grenzen[1].length() > 0) ? Constants.tryParseInt(grenzen[1], 0) : log.size();
				// Example: "0-120" with 100 logged points draws points 0 to 99; an end beyond the
				// log is cut.
				ende = Math.min(ende, log.size());
				for (int i = start; i < ende; i++) {
					Ko2 ko = log.get(i);
					p.CalcLlToPix(ko.X, ko.Y, karte);
					if (i == start) path.moveTo(bx(p.X, mitte, s), by(p.Y, mitte, s));
					else path.lineTo(bx(p.X, mitte, s), by(p.Y, mitte, s));
				}
			}
			canvas.drawPath(path, trackPaint);
		}

		// Goto-Linie und Datenfelder 11-15
		if (m.gotoEingeschaltet && m.gotoStartPoi != null && m.gotoEndPoi != null) {
			Ko start = new Ko(m.gotoStartPoi.X, m.gotoStartPoi.Y);
			Ko ziel = new Ko(m.gotoEndPoi.X, m.gotoEndPoi.Y);
			trackPaint.setColor(Colors.getColor(globalRef.TrackTransparenz, globalRef.TrackColorHauptroute));
			// Dashes are four stroke widths long with gaps of two, so they scale with the line
			// width.
			trackPaint.setPathEffect(new DashPathEffect(new float[]{4 * trackPaint.getStrokeWidth(), 2 * trackPaint.getStrokeWidth()}, 0));
			Ko a = new Ko(), b = new Ko();
			a.CalcLlToPix(start.X, start.Y, karte);
			b.CalcLlToPix(ziel.X, ziel.Y, karte);
			canvas.drawLine(bx(a.X, mitte, s), by(a.Y, mitte, s), bx(b.X, mitte, s), by(b.Y, mitte, s), trackPaint);
			trackPaint.setPathEffect(null);
			gotoDatenfelder(m, start, ziel);
		}
	}

	/**
	 * Distanz (11), Richtung in Grad (12) und als Text (13), Restzeit (14) und Ankunft (15);
	 * die Geschwindigkeit wird alle 30 s aus der Annaeherung ans Ziel geschaetzt.
	 */
	private void gotoDatenfelder(MapCanvasManager m, Ko start, Ko ziel) {
		if (m.datenfelder == null) return;
		// Distance in metres; it is divided by 1000 for the km field.
		int distanz = start.DistanceTo(ziel);

		double lat1 = Math.toRadians(start.Y), lat2 = Math.toRadians(ziel.Y);
		double dLon = Math.toRadians(ziel.X - start.X);
		// Initial bearing of the great-circle route; atan2 gives −180..180, which is shifted to
		// 0..360, e.g. −90 becomes 270.
		double grad = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
		grad = (grad + 360) % 360;

		long jetzt = Constants.secSeit1970();
		// The first call only stores distance and time; after that the speed is updated once at
		// least 30 s have passed.
		if (m.dataGotoStreckeZeitLastForecast == 0) {
			m.dataGotoStreckeLastForecast = distanz;
			m.dataGotoStreckeZeitLastForecast = jetzt;
		} else if (jetzt - m.dataGotoStreckeZeitLastForecast >= 30) {
			// Example: 600 m closer after 60 s gives 10 m/s; moving away gives a negative value,
			// and the last speed is kept.
			double v = (m.dataGotoStreckeLastForecast - distanz) / (double) (jetzt - m.dataGotoStreckeZeitLastForecast);
			if (v > 0) m.dataGotoMeterProSekunde = v;
			m.dataGotoStreckeLastForecast = distanz;
			m.dataGotoStreckeZeitLastForecast = jetzt;
		}

		m.datenfelder.preSetValue(Constants.GOTO_DISTANZ, m.datenfelder.getKmDoubleValue(distanz / 1000.0));
		m.datenfelder.preSetValue(Constants.GOTO_GRAD, String.format("%.0f", grad));
		m.datenfelder.preSetValue(Constants.GOTO_RICHTUNG, Constants.RichtungZuWinkel((int) grad));
		// Remaining time and arrival are set only once a positive speed is known.
		if (m.dataGotoMeterProSekunde > 0) {
			double sekunden = distanz / m.dataGotoMeterProSekunde;
			m.datenfelder.preSetValue(Constants.GOTO_ZIEL_SEKUNDEN, m.datenfelder.getZeitValue(sekunden));
			m.datenfelder.preSetValue(Constants.GOTO_ZIEL_UHRZEIT,
					new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + (long) (sekunden * 1000))));
		}
		m.datenfelder.repaintAll(false);
	}


	// ************** Kacheln ********************************************************************

	private static String otpTeil(String datei) {
		// die drei Zeichen vor der Endung (4 Zeichen), wie KachelZumDownloadenRecord
		if (datei.length() < 7) return datei;
		return datei.substring(datei.length() - 7, datei.length() - 4);
	}

	private boolean serverErlaubt(MapInfo karte) {
		// die Karte DE nur mit Konto
		if (karte.MType.equals("DE") && globalRef.KuId.length() == 0) return false;
		return globalRef.KartenVomServerLaden;
	}

	/**
	 * Kachel aus dem Speicher, vom Telefon oder (im Hintergrund) vom Server; solange keine da
	 * ist, LeereKachel.
	 */
	private Bitmap getKachel(MapInfo karte, int tx, int ty, HashSet<String> gefragte) {
		// Negative tile numbers, or no phone folder, give the empty tile without caching.
		if (tx < 0 || ty < 0 || globalRef.SdMapsDir == null) return karte.LeereKachel;

		String datei = Kachel.KachelNummerToMobileFile(tx, ty, karte, globalRef.SdMapsDir);
		// Recorded before any lookup, so a tile in use is protected from eviction.
		gefragte.add(datei);

		synchronized (kachelLock) {
			Bitmap b = KachelArray.get(datei);
			if (b != null && !b.isRecycled()) return b;
			// Only one download per tile runs at a time.
			if (KachelnAmLaden.containsKey(datei)) return karte.LeereKachel;
			Long fail = FailKacheln.get(datei);
			// Within 30 s after a failure, the tile is not tried again.
			if (fail != null && System.currentTimeMillis() - fail < FAIL_PAUSE_MS) return karte.LeereKachel;
		}

		// vom Telefon, nur mit Leserechten
		File file = new File(datei);
		if (karte.KachelnAbDiscLaden && file.exists()) {
			Bitmap b = Kachel.Entschluesseln(file, karte.LokalDownload, Kachel.GetOtpKey(otpTeil(datei)));
			if (b != null) {
				kachelSpeichern(datei, b, gefragte);
				return b;
			}
		}

		if (!serverErlaubt(karte)) {
			// Only a switched-off server setting triggers the message, not a missing account.
			if (!globalRef.KartenVomServerLaden) kachelFehltOhneServer = true;
			return karte.LeereKachel;
		}

		synchronized (kachelLock) {
			// At most MAX_DOWNLOADS downloads run in parallel; other tiles are tried again on a
			// later frame.
			if (KachelnAmLaden.size() >= MAX_DOWNLOADS) return karte.LeereKachel;
			// Registered before the thread starts, so internetFinish finds the map.
			KachelnAmLaden.put(datei, karte);
		}
		String url = Kachel.KachelNummerToFile(tx, ty, globalRef.Server, karte).replace("www.", "ms5.");
		DownloadInternetDataThread download = new DownloadInternetDataThread(this, datei, url);
		// The result arrives later in internetFinish or internetFail; the empty tile is shown
		// meanwhile.
		download.start();
		return karte.LeereKachel;
	}

	private void kachelSpeichern(String datei, Bitmap b, HashSet<String> gefragte) {
		synchronized (kachelLock) {
			// Each key gets one FiFo entry; replacing a bitmap keeps its old position.
			if (!KachelArray.containsKey(datei)) KachelArrayFiFo.add(datei);
			KachelArray.put(datei, b);

			// Speicher begrenzen: zuerst die aeltesten Kacheln, die gerade nicht gezeichnet werden
			int max = Math.max(globalRef.KachelnAvailable, 1);
			while (KachelArrayFiFo.size() > max) {
				int i = 0;
				while (i < KachelArrayFiFo.size() && gefragte.contains(KachelArrayFiFo.get(i))) i++;
				if (i >= KachelArrayFiFo.size()) i = 0;
				KachelArray.remove(KachelArrayFiFo.remove(i));
			}
		}
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		MapInfo karte;
		synchronized (kachelLock) {
			karte = KachelnAmLaden.get(key);
		}
		Bitmap bitmap = null;
		try {
			byte[] bytes = Kachel.readBytes(returnStream);
			// A body of one byte or less counts as no tile.
			if (bytes.length > 1) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// auf dem Telefon speichern (verschluesselt), nur wenn die Karte gelesen werden darf
				if (bitmap != null && karte != null && globalRef.KachelCachingEinV2 && karte.KachelnAbDiscLaden) {
					// The received bytes are encrypted and saved, not the decoded bitmap.
					Kachel.Verschluesseln(key, new ByteArrayInputStream(bytes), karte.LokalDownload, Kachel.GetOtpKey(otpTeil(key)));
				}
			}
		} catch (IOException ignored) {
		} catch (OutOfMemoryError e) {
			// A tile too large to decode counts as failed.
			bitmap = null;
		}

		synchronized (kachelLock) {
			KachelnAmLaden.remove(key);
			// Any missing bitmap, including an empty body, pauses the tile for FAIL_PAUSE_MS.
			if (bitmap == null) FailKacheln.put(key, System.currentTimeMillis());
		}
		// Eviction works against the set of the last drawn frame.
		if (bitmap != null) kachelSpeichern(key, bitmap, GefragteKacheln);
		// Redraws only the tiles; the marker layer is not invalidated.
		mapRefresh(false);
	}

	@Override
	public void internetFail(String key) {
		synchronized (kachelLock) {
			KachelnAmLaden.remove(key);
			FailKacheln.put(key, System.currentTimeMillis());
		}
	}
}
