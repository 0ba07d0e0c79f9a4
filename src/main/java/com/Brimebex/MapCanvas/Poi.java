/*
 * Holds one map marker's data (position, type, icon, tap and autoplay flags) and ties it to a
 * MapCanvasPoiView. create fills the fields, decodes an optional drawable and registers the
 * marker. newPosition moves the marker and asks the view to redraw; poiStop unregisters it. create
 * must be called before newPosition or poiStop, because only create sets poiView.
 */
package com.Brimebex.MapCanvas;

import Helpers.Constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Ein Marker auf der Karte: die eigene Position ("MyPosition", HUMAN_POI), die Wegpunkte der
 * gezeigten Tour und einzeln eingezeichnete POIs (NADEL_POI, Icon nach Drawable-Name). Gezeichnet
 * wird er von MapCanvasPoiView, bei der er sich mit create anmeldet und mit poiStop abmeldet.
 * Autoplay-POIs (makeAutoplay) öffnen ihren Inhalt, sobald die eigene Position in ihren Bereich
 * kommt (siehe MapCanvasPoiView).
 */
public class Poi {

	/**
	 * Typ 3: Autoplay-POI einer Multimedia-Tour (1 und 2 siehe Constants.HUMAN_POI, NADEL_POI).
	 */
	public static final int AUTOPLAY_POI = 3;

	/**
	 * Used in create to resolve and decode the drawable named by iconName.
	 */
	Context context;
	MapCanvasPoiView poiView;

	public String trackId = "";
	public String poiId = "";
	public String titel = "";
	public double X = 0, Y = 0;

	/**
	 * Bei der eigenen Position die Grösse des Richtungspfeils in Pixel (× KartenScale), sonst 0.
	 */
	public int groesse = 0;
	public int poiTyp = Constants.NADEL_POI;
	/**
	 * Bei der eigenen Position der Farbindex (Helpers.Colors), sonst die Oberkategorie.
	 */
	public int farbeOderOberkat = 0;
	public String iconName = "";
	/**
	 * Stays null when iconName is empty or names no drawable; the touch view then assumes a square
	 * of 32 px times KartenScale.
	 */
	public Bitmap icon = null;
	public boolean antippbar = false;

	/**
	 * Set only by makeAutoplay and cleared again by poiStop.
	 */
	public boolean autoplay = false;
	public int autoplayRange = 0;
	/**
	 * Ob die eigene Position zuletzt im Autoplay-Bereich lag; der Inhalt öffnet nur beim Eintreten.
	 */
	boolean imAutoplayBereich = false;


	public Poi(Context context) {
		this.context = context;
	}


	/**
	 * Legt den Marker an und meldet ihn bei der PoiView an. iconName ist der Name eines Drawables
	 * (z.B. "nadel_play"), "" zeichnet keinen Icon.
	 */
	public void create(MapCanvasPoiView poiView, int groesse, int poiTyp, int farbeOderOberkat, String iconName,
			String trackId, String poiId, String titel, boolean antippbar) {
		this.poiView = poiView;
		this.groesse = groesse;
		this.poiTyp = poiTyp;
		this.farbeOderOberkat = farbeOderOberkat;
		this.iconName = iconName;
		this.trackId = trackId;
		this.poiId = poiId;
		this.titel = titel;
		this.antippbar = antippbar;

		if (iconName.length() > 0) {
			// getIdentifier returns 0 for an unknown name, which leaves icon null instead of
			// failing.
			int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
			if (resId != 0)
				icon = BitmapFactory.decodeResource(context.getResources(), resId);
		}

		// Registration comes last, so the view only ever sees a marker whose fields and icon are
		// already set.
		poiView.addPoi(this);
	}


	public void newPosition(double X, double Y) {
		this.X = X;
		this.Y = Y;
		// postInvalidate only schedules a redraw and may be called from a thread other than the UI
		// thread.
		poiView.postInvalidate();
	}


	/**
	 * Bereich in Metern um den POI, in dem sein Inhalt automatisch geöffnet wird.
	 */
	public void makeAutoplay(int range) {
		autoplay = true;
		autoplayRange = range;
	}


	/**
	 * Nimmt den Marker von der Karte.
	 */
	public void poiStop() {
		// autoplay is cleared before removal, so a stopped marker no longer counts as autoplay.
		autoplay = false;
		poiView.removePoi(this);
	}
}
