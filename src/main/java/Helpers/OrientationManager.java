/*
 * Combines the latest accelerometer and magnetometer readings into azimuth, pitch and roll and
 * passes them to a single static listener. All state is static. startListening stops any running
 * session, resets the readings and registers for both sensors; stopListening unregisters and drops
 * the listener. Angles are computed only after both sensors have delivered at least one value
 * since the last start.
 */
package Helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.Brimebex.GPSTracks;

/**
 * Der Kompass aus Beschleunigungs- und Magnetfeldsensor. Es gibt nur einen Zuhörer zur Zeit
 * (die Karte); startListening ersetzt einen früheren.
 */
public class OrientationManager {

	private static SensorManager sensorManager;
	private static Sensor beschleunigungsSensor, magnetfeldSensor;
	private static OrientationListener listener;
	private static boolean running = false;

	/**
	 * Latest raw vectors, overwritten in place by each event, so the rotation matrix always uses
	 * the newest value of each sensor.
	 */
	private static final float[] schwerkraft = new float[3];
	private static final float[] magnetfeld = new float[3];
	/**
	 * Reset on every start so that readings from an earlier session are not combined with new
	 * ones.
	 */
	private static boolean schwerkraftDa = false, magnetfeldDa = false;


	private static SensorManager getSensorManager() {
		return (SensorManager) GPSTracks.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}


	/**
	 * true, wenn das Gerät beide Sensoren hat.
	 */
	public static boolean isSupported() {
		SensorManager sm = getSensorManager();
		return sm != null
				&& sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}


	public static boolean isListening() {
		return running;
	}


	public static void startListening(OrientationListener orientationListener) {
		// A running session is stopped first, so the shared event listener is never registered
		// twice.
		if (running) stopListening();
		SensorManager sm = getSensorManager();
		sensorManager = sm;
		beschleunigungsSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetfeldSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Without both sensors the method returns before registering, and running stays false.
		if (beschleunigungsSensor == null || magnetfeldSensor == null) return;

		listener = orientationListener;
		schwerkraftDa = false;
		magnetfeldDa = false;
		// The non-short-circuit & makes both registrations happen even if the first one fails;
		// running is true only if both succeeded.
		running = sm.registerListener(sensorEventListener, beschleunigungsSensor, SensorManager.SENSOR_DELAY_UI)
				& sm.registerListener(sensorEventListener, magnetfeldSensor, SensorManager.SENSOR_DELAY_UI);
	}


	public static void stopListening() {
		running = false;
		// Unregistering without naming a sensor removes this listener from both sensors at once.
		if (sensorManager != null) sensorManager.unregisterListener(sensorEventListener);
		listener = null;
	}


	private static final SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				System.arraycopy(event.values, 0, schwerkraft, 0, 3);
				schwerkraftDa = true;
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				System.arraycopy(event.values, 0, magnetfeld, 0, 3);
				magnetfeldDa = true;
			}
			// erst wenn von beiden Sensoren ein Wert da ist, lässt sich die Richtung bestimmen
			if (!schwerkraftDa || !magnetfeldDa || listener == null) return;

			float[] r = new float[9];
			// When no rotation matrix can be formed from the two vectors, the event is skipped and
			// the listener is not called.
			if (!SensorManager.getRotationMatrix(r, null, schwerkraft, magnetfeld)) return;
			float[] o = new float[3];
			SensorManager.getOrientation(r, o);

			// o[0] is the azimuth in radians from -π to π; for example, -90° becomes 270°, which
			// is west. o[1] and o[2] are pitch and roll.
			float azimuth = (float) Math.toDegrees(o[0]);
			if (azimuth < 0) azimuth += 360; // -180..180 in 0..360
			listener.onOrientationChanged(azimuth, (float) Math.toDegrees(o[1]), (float) Math.toDegrees(o[2]));
		}
	};
}
