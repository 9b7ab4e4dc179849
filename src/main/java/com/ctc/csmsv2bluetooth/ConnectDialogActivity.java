/*
 * Shows a full-screen connecting prompt while the Bluetooth link is being set up. After a
 * connect-fail broadcast, tapping the animation retries through PreferenceStore, and the rescan
 * button opens PairActivity instead. The connected broadcast restarts locating, announces the
 * connection and closes the prompt. The static sDialogShowing flag is set by launch and cleared on
 * destroy, which lets callers open at most one prompt at a time.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.ConnectingView;
import com.ctc.csmsv2bluetooth.dd.R;

/**
 * 连接提示窗
 */
public class ConnectDialogActivity extends BaseReceiverActivity implements View.OnClickListener {
    private AppCompatButton rescanButton;
    private ConnectingView connectingView;
    private boolean dismissable = true;

    /**
     * Static so launch can avoid stacking a second dialog. It is set by launch, before the dialog
     * is created, and cleared in onDestroy and when leaving for the pair screen.
     */
    private static boolean sDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no transition animation here and none in finish, so the prompt appears and
        // disappears without motion.
        overridePendingTransition(0, 0);
        setTitle("");
        setFinishOnTouchOutside(false);
        connectingView = findViewById(R.id.connectingView);
        rescanButton = findViewById(R.id.btn_rescan);
        rescanButton.setOnClickListener(this);
        connectingView.setOnClickListener(this);
        rescanButton.setVisibility(View.GONE);
        // Also set here for the case where the activity is started directly rather than through
        // launch.
        sDialogShowing = true;
        connectingView.start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.connect_dialog;
    }

    @Override
    protected void registerActions(IntentFilter intentFilter) {
        intentFilter.addAction("com.ctc.bluetooth.le.ACTION_CONNECT_FAIL");
        intentFilter.addAction("com.ctc.bluetooth.le.ACTION_CONNECTED");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the two registered actions reach this switch, because the base class finishes the
        // screen on norappexit itself; so action is never null here.
        switch (action) {
            case "com.ctc.bluetooth.le.ACTION_CONNECT_FAIL":
                connectingView.showError("点击重连");
                rescanButton.setVisibility(View.VISIBLE);
                connectingView.setClickable(true);
                break;
            case "com.ctc.bluetooth.le.ACTION_CONNECTED":
                connectingView.showSuccess("连接成功");
                // CtcService.instance is used without a null check, so the service must exist when
                // this broadcast arrives.
                CtcService.instance.restartLocating();
                sendBroadcast(new Intent("com.ctc.csmsv2bluetooth.intent.action.bluetooth_connected"));
                finish();
                break;
        }
    }


    public static void launch(Context context) {
        if (!isShowing()) {
            sDialogShowing = true;
            context.startActivity(new Intent(context, ConnectDialogActivity.class));
        }
    }

    public static boolean isShowing() {
        return sDialogShowing;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_rescan:
                startActivity(new Intent(this, PairActivity.class));
                sDialogShowing = false;
                finish();
                break;
            case R.id.connectingView:
                rescanButton.setVisibility(View.GONE);
                connectingView.setStatusInfo("正在连接");
                // The view stays unclickable until the next fail broadcast makes it clickable
                // again, so one tap cannot start a second retry while the first is running.
                connectingView.setClickable(false);
                connectingView.start();
                PreferenceStore.getInstance(this).connectWithRetry();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sDialogShowing = false;
    }

    @Override
    public void onBackPressed() {
        if (dismissable) {
            super.onBackPressed();
            // Backing out abandons the attempt: the link is disconnected once the activity has
            // started finishing.
            PreferenceStore.getInstance(this).disconnect();
        }
    }

}
