/*
 * Fetches a URL with a blocking HTTP request and returns the body as text, or an empty string on
 * any failure.
 */
package Helpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Liest eine URL synchron (im aufrufenden Thread, also nie im UI-Thread aufrufen) und gibt den
 * Inhalt unverändert als Text zurück; "" wenn der Server nicht mit HTTP 2xx antwortet.
 */
public class SynchReader {

	public String startRead(String url) {
		String antwort = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// getResponseCode sends the request with 30 s connect and read timeouts; a timeout
			// throws and ends in the catch, which gives "".
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				InputStream in = connection.getInputStream();
				antwort = DownloadInternetDataThread.convertStreamToString(in);
				in.close();
			}
			connection.disconnect();
		} catch (Exception e) {
			antwort = "";
		}
		return antwort;
	}
}
