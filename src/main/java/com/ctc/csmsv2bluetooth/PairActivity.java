/*
 * Scans for Bluetooth devices through PreferenceStore, lists them, and connects to the one tapped.
 * Scanning is asked for in onStart and from the button, but starts only after PermissionUtil
 * reports the location permission granted. The store reports scan start, scan stop and found
 * devices through the BleCallback methods. These fill the devices list shown by DeviceAdapter and
 * set the scanning flag that the button toggles. Connection progress arrives as broadcasts:
 * CONNECTING hands over to ConnectDialogActivity, CONNECTED is announced under the app's own
 * action, and each of these closes the screen.
 */
package com.ctc.csmsv2bluetooth;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.bluetooth.BleCallback;
import com.ctc.apps.util.PermissionUtil;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.List;

public class PairActivity extends BaseReceiverActivity implements
		View.OnClickListener, BleCallback, PermissionUtil.PermissionCallback {

	private ListView deviceList;

	private DeviceAdapter adapter;

	private Button scanButton;

	private ProgressBar scanProgress;

	private ProgressDialog connectDialog;

	private PreferenceStore connector;

	/**
	 * The same list instance is given to DeviceAdapter, so the callbacks change what is shown once
	 * they call notifyDataSetChanged.
	 */
	private List<BluetoothDevice> devices = new ArrayList<>();

	private String[] permissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION, };

	/**
	 * Changed only by onScanStarted and onScanStopped, so it follows the store's reported state
	 * rather than the last request.
	 */
	private boolean scanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("连接设备");
		connector = PreferenceStore.getInstance(this);
		// Scan start, finish and found devices arrive through the BleCallback callbacks below.
		connector.setListener(this);

		deviceList = findViewById(R.id.lv_remote_devices);
		deviceList.setEmptyView(findViewById(R.id.empty_view));
		scanButton = findViewById(R.id.btn_scan);
		scanProgress = findViewById(R.id.scan_progressbar);
		scanProgress.setVisibility(View.GONE);
		scanButton.setOnClickListener(this);
		adapter = new DeviceAdapter(devices);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Scanning stops before connecting. The activity closes once the CONNECTING
				// broadcast has opened the connect dialog, which then starts the link.
				setScanEnabled(false);
				connector.connect(devices.get(position));
			}

		});

		connectDialog = new ProgressDialog(this);
		connectDialog.setCanceledOnTouchOutside(false);
		connectDialog.setMessage(getString(R.string.connecting_device));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, which requests the permission again and
		// restarts scanning.
		setScanEnabled(true);
	}

	private void setScanEnabled(boolean enable) {
		if (enable) {
			// Scanning starts once the location permission is granted
			PermissionUtil.requestPermissions(this, 0, permissions);
		} else {
			// Stopping needs no permission, so it goes straight to the store.
			connector.setScanning(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// The button starts a scan when none is running and stops one otherwise.
		setScanEnabled(!scanning);
	}

	@Override
	protected void registerActions(IntentFilter actions) {
		actions.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		actions.addAction("com.ctc.bluetooth.le.ACTION_CONNECTING");
		actions.addAction("com.ctc.bluetooth.le.ACTION_CONNECTED");
		actions.addAction("com.ctc.bluetooth.le.ACTION_DISCONNECTED");
		actions.addAction("com.ctc.bluetooth.le.ACTION_CONNECT_FAIL");
	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
		case "com.ctc.bluetooth.le.ACTION_CONNECTING":
			ConnectDialogActivity.launch(this);
			finish();
			break;
		case "com.ctc.bluetooth.le.ACTION_CONNECTED":
			Toast.makeText(this, "蓝牙设备连接成功", Toast.LENGTH_SHORT).show();
			// Passes the connection on under the app's own action name, so other receivers can
			// react to it.
			sendBroadcast(new Intent(
					"com.ctc.csmsv2bluetooth.intent.action.bluetooth_connected"));
			finish();
			break;
		case "com.ctc.bluetooth.le.ACTION_CONNECT_FAIL":
			Toast.makeText(this, "连接蓝牙设备失败", Toast.LENGTH_SHORT).show();
			break;
		case "com.ctc.bluetooth.le.ACTION_DISCONNECTED":
			if (connectDialog.isShowing()) {
				connectDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScanStarted() {
		// The list of the last scan is cleared, and the adapter told, before new devices come in.
		devices.clear();
		adapter.notifyDataSetChanged();
		scanButton.setText(R.string.stop_scan);
		scanProgress.setVisibility(View.VISIBLE);
		scanning = true;
	}

	@Override
	public void onScanStopped() {
		scanButton.setText(R.string.start_scan);
		scanProgress.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		scanning = false;
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		// The same device can be reported more than once during a scan. BluetoothDevice equality
		// compares addresses, so each device is listed once.
		if (!devices.contains(device)) {
			devices.add(device);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPermissionGranted(int code) {
		connector.setScanning(true);
	}

	@Override
	public void onPermissionDenied(int code) {
		Toast.makeText(this, "搜索蓝牙设备需要位置权限", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Hands the result to PermissionUtil with this activity as the callback, so the outcome
		// can reach onPermissionGranted or onPermissionDenied.
		PermissionUtil.dispatchResult(requestCode, permissions, results, this);
	}

	class DeviceAdapter extends BaseAdapter {

		private List<BluetoothDevice> devices;

		/**
		 * One holder field is shared by all rows and reassigned from the row's tag on every bind.
		 */
		DeviceHolder holder;

		public DeviceAdapter(List<BluetoothDevice> devices) {
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(PairActivity.this,
						R.layout.devices_list, null);
				holder = new DeviceHolder();
				holder.nameView = convertView
						.findViewById(R.id.device_name);
				holder.addressView = convertView
						.findViewById(R.id.device_address);
				convertView.setTag(holder);
			}
			holder = (DeviceHolder) convertView.getTag();
			BluetoothDevice device = devices.get(position);
			String deviceName = device.getName();
			// A null or empty name falls back to a fixed label, while the address is still shown.
			if (TextUtils.isEmpty(deviceName)) {
				deviceName = "Unknown Device";
			}
			holder.nameView.setText(deviceName);
			holder.addressView.setText(device.getAddress());
			return convertView;
		}

		class DeviceHolder {
			TextView nameView;
			TextView addressView;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.pair_activity;
	}

}
