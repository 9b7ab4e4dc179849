/*
 * Shows the connected device's status: report interval, terminal ID, CPU version, battery level
 * and ten satellite beam signal bars, plus this app's version name. The screen is first filled
 * from the snapshot cached in CtcService.deviceStatus. It then asks the Bluetooth link for fresh
 * data, and each status broadcast that arrives carries a DeviceStatus in its "data" extra, which
 * showStatus draws again.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ctc.apps.model.DeviceStatus;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.SignalView;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.Locale;

public class DeviceActivity extends ConnectStatusActivity {


    private TextView frequencyView, appVersionView, terminalIdView, cpuVersionView, batteryView;
    private SignalView satelliteSignal1, satelliteSignal2, satelliteSignal3, satelliteSignal4, satelliteSignal5;
    private SignalView satelliteSignal6, satelliteSignal7, satelliteSignal8, satelliteSignal9, satelliteSignal10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_status);
        // The views must be bound before anything calls showStatus, because it writes to every one
        // of them.
        initViews();
        //请求数据
        requestStatus();
    }

    private void initViews() {
        frequencyView = findViewById(R.id.tv_frequnce);
        appVersionView = findViewById(R.id.tv_app_version);
        terminalIdView = findViewById(R.id.tv_terminalID);
        cpuVersionView = findViewById(R.id.tv_cpu_version);
        batteryView = findViewById(R.id.tv_battery_level);

        satelliteSignal1 = findViewById(R.id.bdinfo_sat_status1);
        satelliteSignal2 = findViewById(R.id.bdinfo_sat_status2);
        satelliteSignal3 = findViewById(R.id.bdinfo_sat_status3);
        satelliteSignal4 = findViewById(R.id.bdinfo_sat_status4);
        satelliteSignal5 = findViewById(R.id.bdinfo_sat_status5);
        satelliteSignal6 = findViewById(R.id.bdinfo_sat_status6);
        satelliteSignal7 = findViewById(R.id.bdinfo_sat_status7);
        satelliteSignal8 = findViewById(R.id.bdinfo_sat_status8);
        satelliteSignal9 = findViewById(R.id.bdinfo_sat_status9);
        satelliteSignal10 = findViewById(R.id.bdinfo_sat_status10);

        satelliteSignal1.setStartText("1");
        satelliteSignal2.setStartText("2");
        satelliteSignal3.setStartText("3");
        satelliteSignal4.setStartText("4");
        satelliteSignal5.setStartText("5");
        satelliteSignal6.setStartText("6");
        satelliteSignal7.setStartText("7");
        satelliteSignal8.setStartText("8");
        satelliteSignal9.setStartText("9");
        satelliteSignal10.setStartText("10");

        // Draws the last cached status at once, so the screen is filled before the device answers
        // the queries sent from onCreate.
        showStatus(CtcService.deviceStatus);

        PackageManager pm = getPackageManager();
        String version;
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            // When the package info cannot be read, "v1" is shown in place of the version name.
            version = "v1";
        }
        appVersionView.setText(version);
    }

    /**
     * When the service or its Bluetooth link is not running, nothing is sent and the screen keeps
     * showing the cached snapshot.
     */
    private void requestStatus() {
        if (CtcService.instance != null && CtcService.instance.bluetoothLink != null) {
            CtcService.instance.bluetoothLink.sendCpuQuery();
            CtcService.instance.bluetoothLink.sendBsiCommand(0);
        }
    }

    /**
     * A value of zero, or an empty CPU version, means the value has not been received yet and
     * shows the sign_not_connected text. For example, batteryLevel 85 gives "85%", because "%%"
     * prints a literal percent sign, and reportFrequency 60 gives "60秒". Beam values go to the
     * signal bars unchanged.
     */
    public void showStatus(DeviceStatus status) {
        String null_str = getString(R.string.sign_not_connected);
        String frequency = status.reportFrequency == 0 ? null_str : status.reportFrequency + "秒";
        String terminalId = status.icAddress == 0 ? null_str : String.valueOf(status.icAddress);
        String batteryLevel = status.batteryLevel == 0 ? null_str : String.format(Locale.getDefault(), "%d%%", status.batteryLevel);
        String cpuVersion = !TextUtils.isEmpty(status.cpuVersion) ? status.cpuVersion : null_str;

        frequencyView.setText(frequency);
        terminalIdView.setText(terminalId);
        cpuVersionView.setText(cpuVersion);
        batteryView.setText(batteryLevel);
        satelliteSignal1.setProgress(status.beam1);
        satelliteSignal2.setProgress(status.beam2);
        satelliteSignal3.setProgress(status.beam3);
        satelliteSignal4.setProgress(status.beam4);
        satelliteSignal5.setProgress(status.beam5);
        satelliteSignal6.setProgress(status.beam6);
        satelliteSignal7.setProgress(status.beam7);
        satelliteSignal8.setProgress(status.beam8);
        satelliteSignal9.setProgress(status.beam9);
        satelliteSignal10.setProgress(status.beam10);
    }

    @Override
    protected void registerActions(IntentFilter filter) {
        // Calling super first keeps the actions the parent class listens for; this screen only
        // adds the status action.
        super.registerActions(filter);
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.status");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // The parent handles its own actions first, and this method then reacts only to the status
        // action.
        super.handleBroadcast(context, intent);
        if ("com.ctc.csmsv2bluetooth.intent.action.status".equals(intent.getAction())) {
            showStatus((DeviceStatus) intent.getSerializableExtra("data"));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.device;
    }
}
