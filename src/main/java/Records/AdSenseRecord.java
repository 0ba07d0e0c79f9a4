/*
 * Serializable record of one ad campaign; its text fields start empty and its flag and counter
 * fields start at 0.
 */
package Records;

import java.io.Serializable;

/**
 * Eine Werbe-Kampagne (AdSense-Record aus GetGeneralInfos). Titel ist die Kampagnen-Id (auch im
 * Dateinamen des Logos "AdSenseKampagneLogo_<Titel>.png"), Text der Name, valueText der Werbetext,
 * link die Adresse, die beim Antippen geöffnet wird. Die Ganzzahlen sind 0 = nein, 1 = ja.
 */
public class AdSenseRecord implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String Titel = "";
	public String Text = "";
	public String valueText = "";
	public String link = "";
	public int kampagneAktiv = 0;
	public int imageGeladen = 0;
	public int views = 0;
	public int sekundenGezeigt = 0;

}// class
