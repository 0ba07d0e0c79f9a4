/*
 * Callback for compass readings from OrientationManager, called for each sensor event once both
 * sensors have reported.
 */
package Helpers;

/**
 * Empfänger der Kompasswerte von OrientationManager. Alle Winkel in Grad; azimuth 0..360
 * (0 = Norden, im Uhrzeigersinn).
 */
public interface OrientationListener {

	public void onOrientationChanged(float azimuth, float pitch, float roll);

}
