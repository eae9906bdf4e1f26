/*
 * Wraps one BluetoothDevice unchanged; the scanner creates one per scan result, and the central
 * manager's connect and connected-list methods accept and return it.
 */
package com.mivovio.blecommmodule;

import android.bluetooth.BluetoothDevice;

/**
 * Hands one BluetoothDevice between the scanner, the central manager and the app.
 */
public class BluetoothDeviceWrapper {

    private final BluetoothDevice bluetoothDevice;

    public BluetoothDeviceWrapper(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
