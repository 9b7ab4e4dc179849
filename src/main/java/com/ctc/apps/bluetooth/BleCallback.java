/*
 * Receives scan start, scan stop and found-device events, all posted on the main thread.
 */
package com.ctc.apps.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BleCallback {
    void onDeviceFound(BluetoothDevice device);

    void onScanStarted();

    void onScanStopped();
}
