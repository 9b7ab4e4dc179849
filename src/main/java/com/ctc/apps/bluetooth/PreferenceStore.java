/*
 * Runs one Bluetooth LE link as a process-wide singleton: it scans for peripherals advertising a
 * fixed service, connects over GATT with timed retries, turns on notifications for one
 * characteristic, passes every incoming value to a registered Handler, and writes outgoing bytes
 * in 20-byte chunks. Connection progress goes out as broadcast Intents, while scan events reach
 * the BleCallback on the main thread. The needed order is connect, then the GATT callback
 * discovering services, which sets service and stops the retry loop; until then writeData returns
 * false. The gatt and service fields are shared by the callbacks, the retry task and writeData,
 * and closeGatt clears both.
 */
package com.ctc.apps.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Arrays;
import java.util.UUID;

/**
 * Implements the legacy scan callback, so this object itself is passed to startLeScan and
 * stopLeScan.
 */
public class PreferenceStore implements BluetoothAdapter.LeScanCallback {
    private static PreferenceStore instance;

    /**
     * Holds the application context taken in the constructor, so the singleton does not keep a
     * shorter-lived context alive.
     */
    private Context context;

    private BluetoothAdapter bluetoothAdapter;
    private BleCallback listener;
    /**
     * Receives each notified or read characteristic value; while it is null, values are dropped.
     */
    private Handler handler;
    private Handler mainHandler;
    private boolean scanning;

    private BluetoothDevice device;
    /**
     * Set by each connectGatt, replaced on service discovery and nulled by closeGatt; writeData
     * needs it non-null.
     */
    private BluetoothGatt gatt;

    /**
     * Set only on successful service discovery; writeChunk looks up the data characteristic in it.
     */
    private BluetoothGattService service;

    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Reset by connectWithRetry and counted up by connectRetryTask; the sixth run ends the loop.
     */
    private int connectAttempts = 0;
    private long scanTimeout = 30000;

    /**
     * Passed to startLeScan so only peripherals advertising this service are reported.
     */
    private UUID[] serviceUuids = new UUID[]{
            // 扫描过滤的服务UUID
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")};

    /**
     * Posted 5000 ms after each scan start; stopScan removes it, so a manual stop leaves no stale
     * timer behind.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            stopScan();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Writing needs the discovered service, so a new connection first asks for discovery,
            // and onServicesDiscovered finishes the setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt is closed and nulled here, so writeData returns false until a new
                // connection has discovered its service.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                disconnectGatt();
                closeGatt();
                broadcast("com.ctc.bluetooth.le.ACTION_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                PreferenceStore.this.gatt = gatt;
                service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                // Enabling notifications makes the peripheral push value changes, which arrive in
                // onCharacteristicChanged and go on to dispatchValue.
                setNotification(gatt, true, service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")));
                broadcast("com.ctc.bluetooth.le.ACTION_CONNECTED");
                // A working link cancels the pending retry so the 5-second reconnect loop does not
                // tear it down.
                mainHandler.removeCallbacks(connectRetryTask);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchValue(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dispatchValue(characteristic);
        }
    };

    /**
     * Only obj carries data, the raw value bytes; what and the args stay 0, so the receiving
     * Handler must read obj as a byte array.
     */
    private void dispatchValue(BluetoothGattCharacteristic characteristic) {
        byte[] buf = characteristic.getValue();
        if (handler != null) {
            Message msg = Message.obtain();
            msg.obj = buf;
            handler.sendMessage(msg);
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Returns false at the first failed step: a null argument, a refused local registration or a
     * missing descriptor; otherwise it returns whether the descriptor write was started. The local
     * call only routes updates inside the app, while the descriptor write tells the peripheral to
     * send them.
     */
    public static boolean setNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(
                "00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return gatt.writeDescriptor(clientConfig);
    }

    private PreferenceStore(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Without a manager the adapter stays null; enable, isEnabled and getAdapterState then
        // report false or -1.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
    }

    /**
     * Double-checked creation; the context is used only on the first call and later arguments are
     * ignored.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * True means the adapter accepted the request to turn on, which completes asynchronously.
     */
    public boolean enable() {
        return bluetoothAdapter != null && bluetoothAdapter.enable();
    }

    public void disable() {
        if (isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void setScanning(boolean scanning) {
        if (scanning) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * The scan stops by itself after 5000 ms through stopScanTask; the listener hears of the start
     * on the main thread.
     */
    private void startScan() {
        this.scanning = true;
        bluetoothAdapter.startLeScan(serviceUuids, this);
        mainHandler.postDelayed(stopScanTask, 5000);
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanStarted();
                }
            });
        }
    }

    private void stopScan() {
        bluetoothAdapter.stopLeScan(this);
        mainHandler.removeCallbacks(stopScanTask);
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanStopped();
                }
            });
        }
    }

    /**
     * Broadcasts the connecting state, then leaves the actual connection to the retry loop, whose
     * first attempt runs 1 s later.
     */
    public void connect(BluetoothDevice device) {
        this.device = device;
        broadcast("com.ctc.bluetooth.le.ACTION_CONNECTING");
        connectWithRetry();
    }

    /**
     * Trace: runs at 1, 6, 11, 16 and 21 s make attempts 1 to 5; the run at 26 s reaches 6,
     * broadcasts the failure and does not repost, so there are five attempts in all.
     */
    public void connectWithRetry() {
        connectAttempts = 0;
        mainHandler.postDelayed(connectRetryTask, 1000);
    }

    private Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            connectAttempts++;
            if (connectAttempts >= 6) {
                broadcast("com.ctc.bluetooth.le.ACTION_CONNECT_FAIL");
            } else {
                // Tearing down the previous client first keeps at most one GATT client open per
                // attempt.
                disconnectGatt();
                closeGatt();
                connectGatt();
                // The task reposts itself until onServicesDiscovered or disconnect removes it, or
                // the attempt limit is reached.
                mainHandler.postDelayed(this, 5 * 1000);
            }
        }
    };
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            disconnectGatt();
            closeGatt();
            broadcast("com.ctc.bluetooth.le.ACTION_CONNECT_FAIL");
        }
    };

    /**
     * With a null device nothing happens and gatt keeps its value. autoConnect is false, so each
     * attempt is a direct connection; from Android 6.0 the LE transport is requested explicitly.
     */
    private void connectGatt() {
        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, gattCallback);
            }
        }
    }

    /**
     * Drops the link at the user's request; a reconnect attempt still pending is cancelled too.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(connectRetryTask);
        // Closing the client and the disconnected broadcast follow from onConnectionStateChange
        // once the link reports the drop.
        disconnectGatt();
    }

    public void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (this.listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceFound(device);
                }
            });
        }
    }

    /**
     * Sends 20-byte chunks, the default ATT payload size, with a 180 ms sleep after each. For
     * example, 45 bytes go as 20, 20 and 5 over about 540 ms, blocking the caller. The link's
     * threads write one frame at a time, so no other frame's chunk lands between a frame's chunks.
     */
    public synchronized boolean writeData(byte[] bytes) {
        // An empty array writes nothing and returns true.
        if (gatt == null || service == null) {
            return false;
        }
        byte[] chunk;
        int start = 0;
        int len = bytes.length;
        boolean res = true;
        // 分包发送，每包20字节；一旦失败不再写入后续分包
        while (len >= 20) {
            chunk = Arrays.copyOfRange(bytes, start, start + 20);
            start += 20;
            res = res && writeChunk(chunk);
            len -= 20;
            try {
                // An interrupt only cuts this pause short: the exception is printed and writing
                // goes on.
                Thread.sleep(180L);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Sends the remaining 1 to 19 bytes as a final, shorter chunk.
        if (len > 0) {
            chunk = Arrays.copyOfRange(bytes, start, len + start);
            res = res && writeChunk(chunk);
            try {
                Thread.sleep(180L);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return res;
    }

    private boolean writeChunk(byte[] chunk) {
        BluetoothGattCharacteristic gattCharacteristic
                = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        // The default write type asks the peripheral to acknowledge each chunk.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gattCharacteristic.setValue(chunk);
        return gatt.writeCharacteristic(gattCharacteristic);
    }

    public void setListener(BleCallback listener) {
        this.listener = listener;
    }

    public boolean isBleSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns -1 without an adapter, otherwise one of the adapter's STATE_ constants.
     */
    public int getAdapterState() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getState();
        } else {
            return -1;
        }
    }

    private static final String TAG = "a";

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Nulling the fields after close turns later disconnectGatt calls into no-ops until the next
     * connectGatt, and writeData calls until the next service discovery.
     */
    public void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        service = null;
    }
}
