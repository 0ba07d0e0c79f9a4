/*
 * Turns touch events on the map's top layer into map actions. A one-finger drag that passes a
 * scale-dependent threshold pans the map through mapView.verschieben. Two fingers set a live zoom
 * factor on mapView. A short touch with no drag is tested against the markers of mapCanvasManager
 * and opens the POI detail screen. setViewInfos must run first; until then no event is consumed.
 * The gesture state lives in the private fields and is reset on each ACTION_DOWN.
 */
package com.Brimebex.MapCanvas;

import Helpers.Constants;

import Records.GlobalRef;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Brimebex.GPSTracks;
import com.Brimebex.PoiBeschrieb.PoiBeschrieb;
import com.Brimebex.R;

/**
 * Oberste, durchsichtige Ebene der Karte (R.id.MapTouch): Ziehen verschiebt die Karte (und
 * schaltet auf manuelles Schieben), zwei Finger zoomen, Antippen eines Markers oeffnet den
 * POI-Beschrieb. Bei gesperrter Anzeige wird nur askUnlockingDisplay aufgerufen.
 */
public class MapCanvasTouchView extends View {

	GlobalRef globalRef;
	MapCanvasManager mapCanvasManager;
	MapCanvasMapView mapView;

	/**
	 * letztesX and letztesY hold the previous pan position for incremental shifts; startX and
	 * startY hold the touch-down point that the drag threshold is measured from.
	 */
	private float letztesX, letztesY, startX, startY;
	private boolean gezogen = false;
	private boolean pinch = false;
	private float pinchStartAbstand = 0;
	private final float[] punkt = new float[2];

	public MapCanvasTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		globalRef = GPSTracks.getInstance().globalRef;
	}

	public void setViewInfos(MapCanvasManager manager, MapCanvasPoiView poiView, MapCanvasMapView mapView) {
		this.mapCanvasManager = manager;
		this.mapView = mapView;
	}

	/**
	 * Returns the distance in pixels between the first two pointers; callers only use it when at
	 * least two pointers exist.
	 */
	private static float abstand(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mapCanvasManager == null || mapView == null) return false;

		// While the display is locked, only the first touch asks for unlocking, and returning true
		// swallows the rest of the gesture so nothing pans or zooms.
		if (mapCanvasManager.DisplayLocked) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mapCanvasManager.askUnlockingDisplay();
			return true;
		}

		// The drag threshold grows with KartenScale, e.g. 8 px at scale 1 and 16 px at scale 2, so
		// small jitter during a tap does not start panning.
		float schwelle = 8f * globalRef.KartenScale;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				letztesX = startX = event.getX();
				letztesY = startY = event.getY();
				gezogen = false;
				pinch = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch and fixes the reference distance; a third
				// finger does not reset it.
				if (event.getPointerCount() == 2) {
					pinch = true;
					pinchStartAbstand = abstand(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (pinch && event.getPointerCount() >= 2) {
					// Guards the division when both fingers went down on the same spot. Example: a
					// start distance of 200 px and a current distance of 300 px give pinchFaktor
					// 1.5.
					if (pinchStartAbstand > 0) {
						mapView.pinchFaktor = abstand(event) / pinchStartAbstand;
						mapView.mapRefresh(true);
					}
				} else if (!pinch) {
					float x = event.getX(), y = event.getY();
					// Panning starts only once the finger leaves a circle of radius schwelle
					// around the down point, and the first drag also switches to manual shifting.
					if (!gezogen && Math.hypot(x - startX, y - startY) > schwelle) {
						gezogen = true;
						if (!mapCanvasManager.CanvasManuellSchieben) mapCanvasManager.switchToManuellSchieben();
					}
					if (gezogen) {
						// Shifts by the delta since the previous event rather than since the
						// start, so each movement is applied once.
						mapView.verschieben(x - letztesX, y - letztesY);
						letztesX = x;
						letztesY = y;
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (pinch) {
					// The factor is read before pinch is cleared and is then handed to
					// pinchZoomBeendet to end the live zoom.
					float faktor = mapView.pinchFaktor;
					pinch = false;
					gezogen = true; // kein Antippen und kein Springen nach dem Pinch
					if (!mapCanvasManager.CanvasManuellSchieben) mapCanvasManager.switchToManuellSchieben();
					mapView.pinchZoomBeendet(faktor);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (pinch) {
					mapView.pinchZoomBeendet(mapView.pinchFaktor);
					pinch = false;
				} else if (!gezogen) {
					markerAntippen(event.getX(), event.getY());
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled pinch ends with factor 1 instead of the live factor.
				if (pinch) mapView.pinchZoomBeendet(1f);
				pinch = false;
				break;
		}
		// Every event is consumed so this view keeps receiving the whole gesture.
		return true;
	}

	/**
	 * Ein antippbarer Marker, dessen Icon (Spitze auf dem Punkt) getroffen wurde, oeffnet den
	 * POI-Beschrieb.
	 */
	private void markerAntippen(float x, float y) {
		// Extra hit margin around each icon, scaled like the icons, e.g. 12 px at scale 1.
		float toleranz = 12f * globalRef.KartenScale;
		for (Poi poi : mapCanvasManager.Pois.values()) {
			// The own position (HUMAN_POI) and markers not flagged antippbar never react to a tap.
			if (!poi.antippbar || poi.poiTyp == Constants.HUMAN_POI) continue;
			// LlToBildschirm writes screen coordinates into the shared punkt array; any marker it
			// rejects is skipped.
			if (!mapView.LlToBildschirm(poi.X, poi.Y, punkt)) continue;
			float breite = poi.icon != null ? poi.icon.getWidth() : 32 * globalRef.KartenScale;
			float hoehe = poi.icon != null ? poi.icon.getHeight() : 32 * globalRef.KartenScale;
			// Autoplay icons are centred on the point, while other icons stand with their lower
			// edge on it. Example: a 40×40 pin at (100, 200) with scale 1 gives oben 160 and a hit
			// box of x 68..132, y 148..212.
			float oben = poi.poiTyp == Poi.AUTOPLAY_POI ? punkt[1] - hoehe / 2 : punkt[1] - hoehe;
			if (x >= punkt[0] - breite / 2 - toleranz && x <= punkt[0] + breite / 2 + toleranz
					&& y >= oben - toleranz && y <= oben + hoehe + toleranz) {
				Intent intent = new Intent(globalRef.mapCanvasActivity, PoiBeschrieb.class);
				Bundle b = new Bundle();
				b.putInt("BackButtonTitle", R.string.sz_Karte_);
				b.putString("PoiId", poi.poiId);
				intent.putExtras(b);
				globalRef.mapCanvasActivity.startActivityForResult(intent, Constants.IntentPoiBeschrieb);
				// The first hit in the iteration order of Pois wins, and markers after it are not
				// checked.
				return;
			}
		}
	}
}
