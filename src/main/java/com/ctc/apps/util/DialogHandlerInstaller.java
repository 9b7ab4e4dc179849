/*
 * Replaces the click Handler inside a support AlertDialog with one that holds the dialog only
 * through a weak reference. It reaches the private mAlert controller by reflection and overwrites
 * its mHandler field. If a field is missing or inaccessible, the exception is printed and the
 * dialog keeps its own handler.
 */
package com.ctc.apps.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Utility class for Dialog button click leakage fix
 * 
 */
public class DialogHandlerInstaller {

	public static void installHandler(AlertDialog dialog) {
		replaceAlertHandler(dialog);
	}

	private static void replaceAlertHandler(AlertDialog dialog) {
		try {
			// Get AlertController
			Field mAlert = dialog.getClass().getDeclaredField("mAlert");
			mAlert.setAccessible(true);
			Object alertController = mAlert.get(dialog);

			// Replace mHandler with our custom ButtonHandler
			Field mHandler = alertController.getClass().getDeclaredField("mHandler");
			mHandler.setAccessible(true);
			Handler alertHandler = new DialogHandler(dialog);
			mHandler.set(alertController, alertHandler);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	private static final class DialogHandler extends Handler {

		private WeakReference<DialogInterface> dialogRef;

		public DialogHandler(DialogInterface dialog) {
			dialogRef = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only button messages are handled, with msg.obj cast to the click listener; once the
			// dialog has been collected the listener receives null as the dialog.
			switch (msg.what) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
					((DialogInterface.OnClickListener) msg.obj)
							.onClick(dialogRef.get(), msg.what);
					break;
			}
		}

	}

}
