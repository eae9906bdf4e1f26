/*
 * Declares the five scanner events: start, stop, timeout, failure with a code and text, and each
 * result with its broadcast bytes.
 */
package com.mivovio.blecommmodule.ScannerModule.interfaces;

import com.mivovio.blecommmodule.BluetoothDeviceWrapper;

//generic scan callback
public interface BleScannerCallback {

    void onScanFailed(int errorCode, String error);

    void onScanResult(BluetoothDeviceWrapper device, byte[] broadcastData);

    void onScanTimeout();

    void onStopScan();

    void onStartScan();
}
