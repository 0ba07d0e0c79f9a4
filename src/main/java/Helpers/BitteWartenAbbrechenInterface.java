/*
 * Callback that BitteWarten calls on the main thread when its cancel button, added by abbrechen,
 * is pressed.
 */
package Helpers;

// Wird gerufen, wenn der Benutzer im Bitte-warten-Fenster abbricht
public interface BitteWartenAbbrechenInterface {
	void bitteWartenVorgangAbbrechen();
}
