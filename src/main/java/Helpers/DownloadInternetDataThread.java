/*
 * Runs one HTTP request on its own thread and reports to DownloadInternetDataThreadInterface with
 * the caller's key, so one callback object can tell several downloads apart. An exception or a
 * status outside 2xx ends in internetFail. A 2xx response hands the open stream to internetFinish
 * and closes the stream and the connection after it returns. stoppThread sets a flag that is
 * checked before either callback and disconnects a running request.
 */
package Helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Laedt eine URL (GET, oder POST mit fertig codiertem Formular) im eigenen Thread.
// Bei HTTP 2xx wird internetFinish mit dem offenen Datenstrom gerufen, sonst genau einmal internetFail.
public class DownloadInternetDataThread extends Thread {

	public String key;
	/**
	 * Used as both the connect and the read timeout, converted to milliseconds; it only takes
	 * effect if set before start.
	 */
	public float timeoutTime = 30; // Sekunden

	private final DownloadInternetDataThreadInterface callBack;
	private final String url;
	private final String postData;
	private volatile boolean gestoppt = false;
	/**
	 * volatile so that stoppThread on another thread sees the connection opened in run and can
	 * disconnect it.
	 */
	private volatile HttpURLConnection connection;

	public DownloadInternetDataThread(DownloadInternetDataThreadInterface callBack, String key, String url) {
		this(callBack, key, url, null);
	}

	public DownloadInternetDataThread(DownloadInternetDataThreadInterface callBack, String key, String url, String postData) {
		this.callBack = callBack;
		this.key = key;
		this.url = url;
		this.postData = postData;
	}

	@Override
	public void run() {
		InputStream body = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout((int) (timeoutTime * 1000));
			connection.setReadTimeout((int) (timeoutTime * 1000));
			// With postData the body is sent as already-encoded form data in UTF-8; without it the
			// request stays a GET.
			if (postData != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// A status outside 200..299, such as 404, leaves body null and leads to internetFail.
			if (code >= 200 && code < 300) body = connection.getInputStream();
		} catch (Exception e) {
			body = null;
		}
		if (gestoppt) return;
		if (body == null) {
			callBack.internetFail(key);
		} else {
			try {
				callBack.internetFinish(key, body);
			} finally {
				// The stream is closed as soon as internetFinish returns, so the callback must
				// read all it needs before then.
				try { body.close(); } catch (IOException e) { }
				connection.disconnect();
			}
		}
	}

	// Bricht den Download ab; danach kommt keine Rueckmeldung mehr
	public void stoppThread() {
		gestoppt = true;
		HttpURLConnection c = connection;
		if (c != null) c.disconnect();
	}

	// Der ganze Inhalt des Stroms, unveraendert, als UTF-8 Text
	public static String convertStreamToString(InputStream is) throws IOException {
		// Reads the stream to its end, so it blocks until the server has sent the whole response.
		return new String(Constants.readBytes(is), "UTF-8");
	}
}
