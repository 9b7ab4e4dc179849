/*
 * Shows a dialog-style screen for editing and sending either an SOS (updateType 1) or a safety
 * report (updateType 0) to the stored commander over the Bluetooth link. launch() starts it only
 * while the static showing flag is false; onCreate sets the flag and onDestroy clears it. The text
 * box is prefilled from the saved content for the chosen type and capped by a byte-limit watcher.
 * An SOS is sent from a Timer thread that polls until a location exists, then posts to a Handler
 * so the status text and finish() run on the main thread. A safety report needs a location up
 * front and is sent at once.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.ByteLimitWatcher;
import com.ctc.apps.util.NotificationSound;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.Timer;
import java.util.TimerTask;

public class SosDialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Selects the saved-text key, the send path and the alert type, and is passed on to
     * enqueueRepeated; 1 means SOS and 0 means safety report.
     */
    private int updateType = 1;
    private ConfigStore settings;
    private Button cancelButton;
    private Button sendButton;
    private EditText contentInput;
    private TextView messageView;
    /**
     * Static, so it is shared by every instance and by launch(); it keeps a second dialog from
     * being started while one exists.
     */
    private static boolean showing;
    /**
     * Cleared once an SOS starts waiting for a location, so Back can no longer close the dialog.
     */
    private boolean backAllowed = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animations on open; finish() does the same on close.
        overridePendingTransition(0, 0);

        init(getIntent());

        showing = true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.sos_dialog;
    }

    private void init(Intent intent) {
        settings = ConfigStore.getInstance(this);
        contentInput = findViewById(R.id.et_sosContent);
        sendButton = findViewById(R.id.send);
        cancelButton = findViewById(R.id.cancel);
        messageView = findViewById(R.id.message);


        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (intent != null) {
            // A missing extra falls back to 1, so a plain start behaves as SOS.
            updateType = intent.getIntExtra("updateType", 1);
            String title = intent.getStringExtra("title");
            if (title != null) {
                setTitle(title);
            }
        }

        // Loads the saved SOS or safety text for this type, with an empty string when nothing is
        // stored.
        contentInput.setText(settings.getDecryptedString(
                getString(updateType == 1 ? R.string.key_sosContent : R.string.key_safeContent), ""));
        contentInput.setSelection(contentInput.getText().length());
        contentInput.addTextChangedListener(
                new ByteLimitWatcher(null, CtcService.deviceStatus.icLength - 26));
    }

    /**
     * Does nothing while a dialog is already showing; otherwise it passes the title and type as
     * extras, which init() reads.
     */
    public static void launch(Context context, String title, int updateTypeId) {
        if (!isShowing()) {
            Intent intent = new Intent(context, SosDialogActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("updateType", updateTypeId);
            context.startActivity(intent);
        }
    }

    public static boolean isShowing() {
        return showing;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.send:
                sendSos();
                break;
        }
    }

    private void sendSos() {
        // Stops here when the signal check fails.
        if (!CtcService.checkSignalReady(true)) {
            return;
        }

        final String content = contentInput.getText().toString();
        final int commanderId = settings.getCommanderId();

        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // A commander id of 0 counts as not set.
        if (commanderId == 0) {
            Toast.makeText(getApplicationContext(), "请先设置中心号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button and text stops a second tap from scheduling another polling task.
        if (updateType == 1) {
            sendButton.setEnabled(false);
            contentInput.setEnabled(false);

            // Taken on the main thread at tap time; each run sets the service flag back to true if
            // it was true then.
            final boolean arrears = CtcService.instance.arrears;

            // Retry every interval until a valid position is available, then send the alert.
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (!MyApplication.instance.hasLocation()) {
                                if (arrears) {
                                    CtcService.instance.arrears = true;
                                }
                                // No position yet: the link is sent index 0, the dialog is locked
                                // against outside taps and Back, and message 0 shows the waiting
                                // text.
                                CtcService.instance.bluetoothLink.sendIndex(0);
                                setFinishOnTouchOutside(false);
                                backAllowed = false;
                                handler.sendEmptyMessage(0);
                            } else {
                                if (arrears) {
                                    CtcService.instance.arrears = true;
                                }
                                // Once a position exists, the alert is sent, both the task and the
                                // timer are cancelled so nothing repeats, and message 1 closes the
                                // screen.
                                sendAlert(commanderId, content);
                                cancel();
                                timer.cancel();
                                handler.sendEmptyMessage(1);
                            }
                        }
                    },
                    100,
                    CtcService.locateInterval * 1000 + 100);
            // Returns without finish(), so the dialog stays open until the handler closes it.
            return;
        } else if (updateType == 0) {

            if (!MyApplication.instance.hasLocation()) {
                Toast.makeText(this, "位置无效，请先定位", Toast.LENGTH_LONG).show();
                return;
            }

            sendAlert(commanderId, content);
        }

        finish();
    }

    /**
     * An SOS uses alert type 3 and plays the SOS ringtone if it is enabled; any other type uses 1.
     * The current location data is queued with the message.
     */
    private void sendAlert(int commanderId, String content) {
        int alertType = 1;
        if (updateType == 1) {
            alertType = 3;
            NotificationSound.playAlertIfEnabled(this, R.string.key_sos_ringtone);
        }

        CtcService.instance.bluetoothLink.enqueueRepeated(
                updateType,
                commanderId,
                content,
                alertType,
                MyApplication.instance.locationData);
    }

    private Timer timer = new Timer();

    /**
     * Carries results from the Timer thread to the main thread: 0 shows the waiting message and 1
     * finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    messageView.setText("获取位置中，请保持信号正常！");
                    break;
                case 1:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets launch() open the dialog again. The wait for a position ends
        // with the screen.
        showing = false;
        // Stops any polling that is still running when the screen goes away.
        timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Ignored after an SOS starts waiting without a position.
        if (!backAllowed) {
            return;
        }
        super.onBackPressed();
    }
}
