/*
 * Shows a modal alert dialog and, except in the OK_NoWait mode, blocks the calling background
 * thread until a button is pressed, then returns which one. The dialog is built on the UI thread
 * in both paths. A button listener writes the choice into an AtomicInteger shared with the waiting
 * thread, which polls it every 100 ms. A context passed in is used first; otherwise the one stored
 * by setContext is used.
 */
package app.hpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageBoxHelper {

	public static final int sButtons_OK_NoWait = 0; // no waiting, return immediately
	public static final int sButtons_OK         = 1; // [ OK     ]
	public static final int sButtons_OKCancel   = 2; // [ OK ] [ Cancel ]
	public static final int sButtons_YesNo      = 3; // [ Yes ] [ No ]
	public static final int sButtons_YesNoCancel= 4; // [ Yes] [ No] [Cancel ]
	
	public static final int sResult_None = 0;
	public static final int sResult_OK   = 1;
	public static final int sResult_Cancel = 2;
	public static final int sResult_Yes    = 3;
	public static final int sResult_No     = 4;
	
	private static Context context = null;
	
	private static void showDialog(final AtomicInteger result, final Context context, final String message, final String title, final int buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		builder.setMessage(message);
		if((title != null) && (title.length() > 0))
			builder.setTitle(title);
		// Each mode maps to at most three buttons: OK for the three OK modes, Yes and No for the
		// two YesNo modes, and Cancel for OKCancel and YesNoCancel.
		String btnOK     = (((buttons == sButtons_OK_NoWait) || (buttons == sButtons_OK) || (buttons == sButtons_OKCancel)) ? "OK" : null);
		String btnYes    = (((buttons == sButtons_YesNo) || (buttons == sButtons_YesNoCancel)) ? "Yes" : null);
		String btnNo     = (((buttons == sButtons_YesNo) || (buttons == sButtons_YesNoCancel)) ? "No" : null);
		String btnCancel = (((buttons == sButtons_OKCancel) || (buttons == sButtons_YesNoCancel)) ? "Cancel" : null);
		result.set(sResult_None);
		if((btnOK != null) || (btnYes != null)) {
			// OK and Yes share the positive slot. The click reports Yes only in the YesNo modes,
			// so the OK button in OKCancel yields sResult_OK.
			builder.setPositiveButton((btnOK != null) ? btnOK : btnYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.set(((buttons == sButtons_YesNo) || (buttons == sButtons_YesNoCancel)) ? sResult_Yes : sResult_OK);
				}
			});
		}
		if(btnNo != null) {
			builder.setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.set(sResult_No);
				}
			});
		}
		if(btnCancel != null) {
			builder.setNeutralButton(btnCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.set(sResult_Cancel);
				}
			});
		}
		// Without this, dismissing the dialog by a back press or an outside touch would leave the
		// result at sResult_None and the waiting thread still polling.
		builder.setCancelable(false);
		builder.show();
	}
	
	public static void setContext(Context context) {
		MessageBoxHelper.context = context;
	}
	
	public static int show(Context context, final String message, final String title, final int buttons) {
		String error = null;
		if(context == null)
			context = MessageBoxHelper.context;
		if(context == null) {
			error = "MessageBoxHelper called with a null context and no previous call to setContext()";
		} else {
			boolean mainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
			// On the UI thread, a blocking wait would stall the same thread that must display the
			// dialog and run its listener.
			if((buttons != sButtons_OK_NoWait) && mainThread) {
				error = "MessageBoxHelper called from main UI thread with a mode other than OK_NoWait! This is not supported; use a different thread, or specify OK_NoWait.";
			} else {
				final AtomicInteger result = new AtomicInteger(sResult_None);
				final Context threadContext = context;
				if(mainThread) {
					showDialog(result, threadContext, message, title, buttons);
					return result.get();
				}
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						showDialog(result, threadContext, message, title, buttons);
					}
				});
				if(buttons == sButtons_OK_NoWait)
					return sResult_None;
				// The loop ends on a click, an interrupt or a failed sleep; an interrupt returns
				// sResult_None unless a button was already pressed.
				while((result.get() == sResult_None) && !Thread.interrupted()) {
					try { Thread.sleep(100); } catch(Exception e) { break; }
				}
				return result.get();
			}
		}
		android.util.Log.e("HptMessageBoxHelper", error);
		return sResult_None;
	}

	public static void show(Context context, final String message) {
		show(context, message, null);
	}
	/**
	 * Uses the blocking OK mode, so this must not be called from the UI thread.
	 */
	public static void show(Context context, final String message, final String title) {
		show(context, message, title, sButtons_OK);
	}

}
