/*
 * Callback pair of DownloadInternetDataThread, called on the download thread with the key given to
 * that thread.
 */
package Helpers;

import java.io.InputStream;

// Rueckmeldung eines DownloadInternetDataThread, aufgerufen im Download-Thread
public interface DownloadInternetDataThreadInterface {
	void internetFinish(String key, InputStream returnStream);
	void internetFail(String key);
}
