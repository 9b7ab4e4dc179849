/*
 * A status bar shared by the screens that extend this class. It shows whether the Bluetooth device
 * is connected and how strong its satellite signal is, and it lets the user open the device
 * screen, start pairing or disconnect. onResume and several broadcasts call refreshStatus, which
 * reads the static CtcService.running flag and the signal level. Broadcast handling also writes
 * that flag, so every open screen shows the same state. An unexpected disconnect opens
 * ConnectDialogActivity and retries, while a disconnect the user asked for does not.
 */
package com.ctc.csmsv2bluetooth;

import co.mobiwise.materialintro.shape.ShapeType;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;

/**
 * 显示已连接提示
 */
public abstract class ConnectStatusActivity extends BaseReceiverActivity implements View.OnClickListener     {

    private TextView statusText;
    private ConstraintLayout statusLayout;
    private ImageView statusIcon;
    private ImageView disconnectIcon;
    private AlertDialog disconnectDialog;

    /**
     * Static, so a flag set on one screen is seen by whichever screens receive the disconnect
     * broadcast that follows; it is cleared on the next connect.
     */
    private static boolean sUserDisconnecting;     //是否由用户主动断开连接

    /**
     * Set when this screen asks to turn Bluetooth on, so that only that request's STATE_ON opens
     * the pair screen.
     */
    private boolean enableRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusText = findViewById(R.id.tv_connect_status);
        statusLayout = findViewById(R.id.layout_connect_status);
        statusIcon = findViewById(R.id.iv_connect_status);
        disconnectIcon = findViewById(R.id.iv_disconnect);

        // These views are optional for setting listeners, but refreshStatus uses all four without
        // checks, so a subclass layout must contain them.
        if (statusText != null) {
            statusText.setOnClickListener(this);
        }
        if (statusIcon != null) {
            statusIcon.setOnClickListener(this);
        }
        if (disconnectIcon != null) {
            disconnectIcon.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the shared static state each time the screen comes back to the front.
        refreshStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_connect_status:
            case R.id.iv_connect_status:
                if (CtcService.running) {
                    // Avoids stacking a second DeviceActivity when the tap comes from that screen
                    // itself.
                    if (!(this instanceof DeviceActivity)) {
                        openActivity(DeviceActivity.class);
                    }
                } else {
                    startPairingFlow();
                }
                break;
            case R.id.iv_disconnect:
                showDisconnectDialog();
                break;
        }
    }

    /**
     * 显示断开连接提示窗
     */
    private void showDisconnectDialog() {
        // Built once per activity and reused; only the yes button acts, and cancel just dismisses
        // the dialog.
        if (disconnectDialog == null) {
            disconnectDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否断开蓝牙连接？")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnectBluetooth();
                        }
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .create();
        }
        disconnectDialog.show();
    }


    private void disconnectBluetooth() {
        // Set before disconnecting, so the ACTION_DISCONNECTED broadcast that may follow finds it
        // and skips the reconnect prompt.
        sUserDisconnecting = true;
        PreferenceStore.getInstance(this).disconnect();
    }

    /**
     * 点击控件跳转
     */
    private void startPairingFlow() {
        if (PreferenceStore.getInstance(this).isEnabled()) {
            openActivity(PairActivity.class);
        } else {
            // enable() reports whether the request was made. enableRequested records that result,
            // so only this screen's request opens the pair screen when STATE_ON arrives. A false
            // result leaves the flag cleared and shows a toast.
            boolean access = PreferenceStore.getInstance(this).enable();
            enableRequested = access;
            if (!access) {
                Toast.makeText(this,"请开启蓝牙权限或手动打开蓝牙！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openActivity(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    /**
     * 刷新界面状态
     */
    public void refreshStatus() {
        if (CtcService.running) {
            updateConnectedStatus();
        } else {
            statusText.setText(R.string.tap_to_connect);
            statusIcon.setImageResource(R.drawable.icon_disconnect_status2);
            statusLayout.setBackgroundResource(R.color.background_disconnect);
            disconnectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 更新连接状态
     */
    private void updateConnectedStatus() {
        String status = "";
        int icon = R.drawable.icon_disconnect_status;
        int bgColor = R.color.background_connect;
        // Level 0 gives the not-locked text on the disconnected colour, levels 1 to 3 give the
        // weak text, and level 4 gives the strong text with the success icon. Any other value
        // shows empty text with the second disconnect icon. Only level 0 and the other values
        // switch the background to the disconnected colour.
        switch (CtcService.maxSignalLevel()) {
            case 0:
                status = "信号未锁定，请确保天线朝南且无遮挡物";
                bgColor = R.color.background_disconnect;
                break;
            case 3:
            case 2:
            case 1:
                status = "信号弱，请确保天线朝南且无遮挡物";
                break;
            case 4:
                status = "卫星信号强";
                icon = R.drawable.icon_connect_success;
                break;
            default:
                icon = R.drawable.icon_disconnect_status2;
                bgColor = R.color.background_disconnect;
                break;
        }
        statusText.setText(status);
        statusIcon.setImageResource(icon);
        statusLayout.setBackgroundResource(bgColor);
        // Shown whenever the service is running, whatever the signal level, so the user can always
        // disconnect.
        disconnectIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void registerActions(IntentFilter intentFilter) {
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.ctc.bluetooth.le.ACTION_CONNECTED");
        intentFilter.addAction("com.ctc.bluetooth.le.ACTION_DISCONNECTED");
        intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.status");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The state is read from the adapter through PreferenceStore, not from the intent's
            // extras.
            switch (PreferenceStore.getInstance(this).getAdapterState()) {
                case BluetoothAdapter.STATE_ON:
                    // Turning Bluetooth on from this screen's status bar leads straight to
                    // pairing, completing the enable path in startPairingFlow.
                    if (enableRequested) {
                        enableRequested = false;
                        openActivity(PairActivity.class);  //开启配对界面，搜索配对蓝牙设备
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // The shared flag is cleared as soon as the adapter turns off, without waiting
                    // for a separate disconnect broadcast.
                    CtcService.running = false;
                    refreshStatus();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
            }
        } else if ("com.ctc.bluetooth.le.ACTION_CONNECTED".equals(action)) {
            CtcService.running = true;
            // A new connection ends any user-requested disconnect, so a later unexpected drop will
            // again open the reconnect prompt.
            sUserDisconnecting = false;
            refreshStatus();
            // 引导提示
            new co.mobiwise.materialintro.view.MaterialIntroView.Builder(this)
                    .dismissOnTouch(true)
                    .setFocusGravity(co.mobiwise.materialintro.shape.FocusGravity.CENTER)
                    .setFocusType(co.mobiwise.materialintro.shape.Focus.NORMAL)
                    .setDelayMillis(500)
                    .enableFadeAnimation(true)
                    .enableIcon(false)
                    .setInfoText("点击此处断开蓝牙连接")
                    .setShape(ShapeType.CIRCLE)
                    .setTarget(disconnectIcon)
                    .setTargetPadding(30)
                    .enableDotAnimation(true)
                    .setUsageId("disconnect_device")
                    .show();

        } else if ("com.ctc.bluetooth.le.ACTION_DISCONNECTED".equals(action)) {
            // Every open screen of this kind receives this broadcast. Because launch sets
            // ConnectDialogActivity's static flag synchronously, the first screen to handle it
            // resets state and starts reconnecting, and the others skip it.
            if (!ConnectDialogActivity.isShowing()) {
                CtcService.running = false;
                refreshStatus();
                resetDeviceState();
                // A disconnect the user asked for keeps the flag set, so no prompt opens and no
                // retry starts; the flag stays set until the next connect.
                if (!sUserDisconnecting) {
                    ConnectDialogActivity.launch(this);
                    PreferenceStore.getInstance(this).connectWithRetry();
                }
            }
        } else if ("com.ctc.csmsv2bluetooth.intent.action.status".equals(action)) {
            refreshStatus();
        }
    }

    /**
     * 连接断开时重置设备状态
     */
    protected void resetDeviceState() {
        // Zeroes the lock, signal and all eleven beam fields and empties the message, so no stale
        // reading survives the disconnect.
        if (CtcService.deviceStatus != null) {
            CtcService.deviceStatus.lockStatus = 0;
            CtcService.deviceStatus.signalStatus = 0;
            CtcService.deviceStatus.beam1 = 0;
            CtcService.deviceStatus.beam2 = 0;
            CtcService.deviceStatus.beam3 = 0;
            CtcService.deviceStatus.beam4 = 0;
            CtcService.deviceStatus.beam5 = 0;
            CtcService.deviceStatus.beam6 = 0;
            CtcService.deviceStatus.beam7 = 0;
            CtcService.deviceStatus.beam8 = 0;
            CtcService.deviceStatus.beam9 = 0;
            CtcService.deviceStatus.beam10 = 0;
            CtcService.deviceStatus.beam11 = 0;
            CtcService.deviceStatus.statusMessage = "";
        }
        // Runs only when the service exists. It then sends a status broadcast, updates the
        // foreground notification and stops the link, in that order.
        if (CtcService.instance != null) {
            CtcService.instance.sendStatusBroadcast();
            CtcService.instance.updateForegroundNotification();
            CtcService.instance.bluetoothLink.stopLink();
        }
    }
}
