/*
 * Shows alert dialogs with an OK button or with yes/no buttons, always built on the main looper so
 * callers may be on any thread. An answer is reported only if callBackMessage was called just
 * before: the next dialog takes the pending handler and code and clears the handler. Its positive
 * button then reports jaNein 1 and its negative button 0 through Constants.sendMessage. The int
 * overloads only resolve resource ids through the context before reaching zeige.
 */
package Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

// Meldungen und Ja/Nein-Fragen. Mit callBackMessage vorgemerkt, sendet die naechste Meldung beim
// Schliessen eine Message mit arg1 = Code und arg2 = 1 (Ja/OK) oder 0 (Nein).
public class Alerts {

	/**
	 * Static and shared by all callers; set by callBackMessage and taken by the next zeige call.
	 */
	private static Handler callBackHandler;
	private static int callBackCode;

	public static void callBackMessage(Handler handler, int code) {
		callBackHandler = handler;
		callBackCode = code;
	}

	public static void Ok(int titel, int text, Context context) {
		Ok(context.getString(titel), context.getString(text), context);
	}

	public static void Ok(int titel, String text, Context context) {
		Ok(context.getString(titel), text, context);
	}

	public static void Ok(String titel, int text, Context context) {
		Ok(titel, context.getString(text), context);
	}

	public static void Ok(String titel, String text, Context context) {
		zeige(context, titel, text, context.getString(android.R.string.ok), null);
	}

	public static void JaNein(int titel, int frage, int ja, int nein, Context context) {
		JaNein(titel, context.getString(frage), ja, nein, context);
	}

	public static void JaNein(int titel, String frage, int ja, int nein, Context context) {
		zeige(context, context.getString(titel), frage, context.getString(ja), context.getString(nein));
	}

	private static void zeige(final Context context, final String titel, final String text, final String ja, final String nein) {
		// The pending handler is copied and cleared on the calling thread, so a second dialog
		// opened later does not report to the same handler.
		final Handler handler = callBackHandler;
		final int code = callBackCode;
		callBackHandler = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Not cancelable, so the dialog closes only through one of its buttons.
				builder.setTitle(titel).setMessage(text).setCancelable(false);
				builder.setPositiveButton(ja, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { antwort(handler, code, 1); }
				});
				// Ok passes null here, so an OK dialog has only the positive button and always
				// answers 1.
				if (nein != null) {
					builder.setNegativeButton(nein, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { antwort(handler, code, 0); }
					});
				}
				builder.show();
			}
		});
	}

	private static void antwort(Handler handler, int code, int jaNein) {
		Constants.sendMessage(handler, code, jaNein, 0);
	}
}
