// Stand-in for the phone's Bluetooth adapter under Robolectric: LE scans find the terminals in range, and switching it on or off is announced as a phone does.
package com.ctc.host;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Robolectric's adapter records scan callbacks and changes its state silently; this one also
 * reports the stand-in terminal to a scan whose filter it matches, and broadcasts
 * ACTION_STATE_CHANGED when Bluetooth is turned on or off (turning it off drops the terminal's
 * link). Registered as a shadow in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class PhoneBluetooth extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            TerminalStandIn.advertiseTo(serviceUuids, callback);
        }
        return started;
    }

    @Implementation
    @Override
    protected boolean enable() {
        changeState(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        changeState(BluetoothAdapter.STATE_OFF);
        return true;
    }

    private void changeState(int state) {
        int previous = getState();
        setState(state);
        if (previous != state) {
            if (state == BluetoothAdapter.STATE_OFF) {
                TerminalStandIn.bluetoothOff();
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        }
    }
}
