/*
 * Wraps a ProgressDialog whose every step is posted to the main looper, so all methods may be
 * called from any thread and take effect in call order. The constructor builds the dialog in one
 * posted task and shows it in a second one. Tasks posted in between, such as abbrechen or
 * zeigeManuellProgress, therefore reach the dialog before it appears. stoppMeldung sets gestoppt
 * and drops all pending tasks, after which nothing shows the dialog again.
 */
package Helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

// Bitte-warten-Fenster. Alle Methoden duerfen aus jedem Thread gerufen werden.
// sekunden > 0: das Fenster schliesst sich nach dieser Zeit selbst.
public class BitteWarten {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the first posted task has run; methods whose task runs before then do nothing.
	 */
	private ProgressDialog dialog;
	/**
	 * Written and read only on the main thread, so it needs no synchronization.
	 */
	private boolean gestoppt = false;
	private int sekundenProgress = 0;

	public BitteWarten(final Context context, final int titel, final int text, final int sekunden) {
		handler.post(new Runnable() {
			public void run() {
				if (gestoppt) return;
				dialog = new ProgressDialog(context);
				dialog.setTitle(titel);
				dialog.setMessage(context.getString(text));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				// erst nach den schon gestellten Auftraegen zeigen, damit abbrechen() den Knopf vorher setzt
				handler.post(new Runnable() {
					public void run() {
						if (!gestoppt) dialog.show();
					}
				});
			}
		});
		// Example: sekunden = 5 posts stoppMeldung after 5000 ms; 0 or less keeps the dialog open
		// until stoppMeldung is called.
		if (sekunden > 0) {
			handler.postDelayed(new Runnable() {
				public void run() { stoppMeldung(); }
			}, sekunden * 1000L);
		}
	}

	public void stoppMeldung() {
		handler.post(new Runnable() {
			public void run() {
				gestoppt = true;
				// Removes every pending task of this instance's handler: the delayed auto-stop,
				// the posted show and the per-second progress loop.
				handler.removeCallbacksAndMessages(null);
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			}
		});
	}

	// Fortschritt in Schritten: total Schritte, weiter mit zeigeProgress
	public void zeigeManuellProgress(final int total) {
		handler.post(new Runnable() {
			public void run() {
				if (dialog == null) return;
				// Switches to a bar from 0 to total; zeigeProgress then sets the current count.
				dialog.setIndeterminate(false);
				dialog.setMax(total);
			}
		});
	}

	public void zeigeProgress(final int erledigt) {
		handler.post(new Runnable() {
			public void run() {
				if (dialog != null) dialog.setProgress(erledigt);
			}
		});
	}

	// Fortschritt in Sekunden bis zum Maximum
	public void zeigeSekundenProgress(final int sekunden) {
		zeigeManuellProgress(sekunden);
		// Adds one step per second until the count reaches sekunden or the dialog is stopped; for
		// example, 3 gives progress 1, 2 and 3 after 1, 2 and 3 seconds.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (gestoppt || sekundenProgress >= sekunden) return;
				zeigeProgress(++sekundenProgress);
				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	public void zeigeMeldungMitAlpha1(final String titel, final String text) {
		handler.post(new Runnable() {
			public void run() {
				if (dialog == null) return;
				// An empty string keeps the current title or message.
				if (titel.length() > 0) dialog.setTitle(titel);
				if (text.length() > 0) dialog.setMessage(text);
			}
		});
	}

	// Abbrechen-Knopf, der den Vorgang beim Aufrufer abbricht
	public void abbrechen(final BitteWartenAbbrechenInterface abbrechenInterface) {
		handler.post(new Runnable() {
			public void run() {
				if (dialog == null) return;
				// Posted like every other step, so when called right after the constructor it runs
				// before the posted show.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								// Queues the dismissal first, then calls the caller directly on
								// the main thread.
								stoppMeldung();
								abbrechenInterface.bitteWartenVorgangAbbrechen();
							}
						});
			}
		});
	}
}
