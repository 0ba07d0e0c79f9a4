package Helpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Weckt die Internetverbindung: ruft nach delaySekunden die Adresse href (Href2, ohne cmd) einmal
 * im eigenen Thread auf. Die Antwort wird nicht ausgewertet, Fehler werden ignoriert.
 */
public class InternetConnectionBoxer {

	public void start(final String href, final float delaySekunden) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep((long) (delaySekunden * 1000));
					HttpURLConnection connection = (HttpURLConnection) new URL(href).openConnection();
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						while (in.read() != -1) { }
						in.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					// Verbindung nicht möglich: nichts zu tun
				}
			}
		}, "InternetConnectionBoxer");
		thread.start();
	}
}
