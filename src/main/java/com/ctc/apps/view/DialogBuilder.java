/*
 * Extends the support AlertDialog.Builder so the positive button can validate input before the
 * dialog closes. Both setPositiveButton overrides go through setPositiveButtonRes or
 * setPositiveButtonText, which remember the listener and still register it with the base builder.
 * When the builder is built with wirePositive true, show() replaces the button's click handler
 * once the dialog is on screen. After that, the dialog stays open until the listener dismisses it.
 * This only happens through show(); a dialog obtained from create() keeps the base builder's
 * behavior.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class DialogBuilder extends AlertDialog.Builder {

	private boolean wirePositive = false;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnShowListener showListener;

	private boolean dismissOnClick;

	@Override
	public AlertDialog.Builder setPositiveButton(int id, DialogInterface.OnClickListener listener) {
		// Both overloads go through the recording setter, so positiveListener is captured
		// whichever one a caller uses.
		return setPositiveButtonRes(id, listener);
	}

	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence sequence,
			DialogInterface.OnClickListener listener) {
		return setPositiveButtonText(sequence, listener);
	}

	public DialogBuilder(Context context) {
		super(context);
	}

	public DialogBuilder(Context context, boolean wirePositive) {
		super(context);
		this.wirePositive = wirePositive;
	}

	public DialogBuilder setPositiveButtonRes(int id, DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		super.setPositiveButton(id, listener);
		return this;
	}

	public DialogBuilder setPositiveButtonText(CharSequence text,
			DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public AlertDialog create() {
		return super.create();
	}

	public void setDismissOnClick(boolean dismiss) {
		dismissOnClick = dismiss;
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = create();

		if (wirePositive) {
			// replace the positive button's handler so the dialog is not dismissed automatically
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface di) {
					if (showListener != null) {
						showListener.onShow(di);
					}
					// The button exists only after the dialog has been shown, which is why the
					// handler is swapped inside onShow rather than directly in show().
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					        new View.OnClickListener() {
						        @Override
						        public void onClick(View v) {
							        positiveListener.onClick(di,
							                DialogInterface.BUTTON_POSITIVE);
						        }
					        });
				}
			});
		}
		dialog.show();
		return dialog;
	}
}
