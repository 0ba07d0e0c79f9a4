/*
 * Waits delaySekunden on a new thread and then calls SynchReader.startRead on href once; an
 * interrupt during the wait ends the thread without the call. start itself returns at once.
 */
package Helpers;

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
					// Example: 1.5 seconds sleeps 1500 ms; any fraction below a millisecond is cut
					// off.
					Thread.sleep((long) (delaySekunden * 1000));
				} catch (InterruptedException e) {
					return;
				}
				new SynchReader().startRead(href);
			}
		}, "InternetConnectionBoxer");
		thread.start();
	}
}
