/*
 * Shows an AlertDialog from any Context, including ones that are not activities, by hosting it in
 * an activity of its own that is started with FLAG_ACTIVITY_NEW_TASK. launch stores the caller's
 * DialogBuilder in a static map under a fresh number and puts only that number in the Intent;
 * onCreate looks the builder up again. Dismissing the dialog forwards to the caller's dismiss
 * listener and finishes the activity, and onDestroy drops the map entry once the activity is
 * really finishing.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalDialogActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    /**
     * Dialog parameters are kept here, not in the Intent. launch() files them under the number it
     * puts in the Intent, so each activity takes its own even when a later launch comes first.
     */
    private static final Map<Integer, DialogBuilder> launched = new ConcurrentHashMap<>();
    /**
     * Numbers come from incrementAndGet, so the first launch gets 1 and two threads launching at
     * the same moment never share a number.
     */
    private static final AtomicInteger launchCount = new AtomicInteger();

    private DialogBuilder pendingParams;

    /**
     * This is created only when the builder is cancelable, so it can be null in onDestroy.
     */
    private CountDownTimer dismissTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the activity's own title bar, so only the dialog's title is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        pendingParams = launched.get(getIntent().getIntExtra("params", 0));
        showDialog(getIntent());
    }

    private void showDialog(Intent intent) {
        intent.getStringExtra("message");
        intent.getStringExtra("title");
        // setCancelable(false) stops the back key and outside taps from closing the dialog. The
        // builder's cancelable flag only chooses whether the one-minute auto-cancel timer below
        // runs.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(pendingParams.title)
                .setMessage(pendingParams.message)
                .setCancelable(false)
                .setPositiveButton(pendingParams.positiveText, pendingParams.positiveListener)
                .setNegativeButton(pendingParams.negativeText, pendingParams.negativeListener)
                .setOnCancelListener(pendingParams.cancelListener)
                .setOnDismissListener(this)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shownDialog) {
                if (pendingParams.cancelable) {
                    // cancel the dialog automatically after one minute
                    dismissTimer = new CountDownTimer(60 * 1000L, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // cancel() calls the caller's cancel listener and then dismisses the
                            // dialog, which reaches onDismiss and finishes the activity.
                            shownDialog.cancel();
                        }
                    };
                    dismissTimer.start();
                }
                if (pendingParams.showListener != null) {
                    pendingParams.showListener.onShow(shownDialog);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every close path ends here, whether a button was pressed or the timer cancelled the
        // dialog, so the caller's listener runs before the activity finishes.
        if (pendingParams.dismissListener != null) {
            pendingParams.dismissListener.onDismiss(dialog);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The entry is kept across a recreation such as a rotation, so the new instance can still
        // find its parameters under the same number.
        if (isFinishing()) {
            launched.remove(getIntent().getIntExtra("params", 0));
        }
        if (dismissTimer != null) {
            // Stops the timer so it cannot cancel a dialog whose activity is already gone.
            dismissTimer.cancel();
        }
    }

    public static void launch(Context context, DialogBuilder params) {
        int id = launchCount.incrementAndGet();
        launched.put(id, params);
        Intent intent = new Intent(context, GlobalDialogActivity.class);
        intent.putExtra("params", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Collects the dialog parameters through chained setters. The enclosing activity reads the
     * private fields directly. cancelable defaults to false, so no timer runs unless
     * setCancelable(true) is called.
     */
    public static final class DialogBuilder {
        private String message;
        private String title;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnShowListener showListener;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable;

        public DialogBuilder setPositiveButton(String positiveText,
                                               DialogInterface.OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        public DialogBuilder setNegativeButton(String negativeText,
                                               DialogInterface.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }
}
