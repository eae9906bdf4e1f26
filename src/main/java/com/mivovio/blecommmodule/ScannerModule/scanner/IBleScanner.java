/*
 * Declares the scanner contract: start, stop and a running check, a millisecond timeout, and
 * filters by device name, MAC address or service UUID. Events go to the BleScannerCallback set
 * through setOnBLEScanListener, and a flag controls whether work may run on the main thread.
 */
package com.mivovio.blecommmodule.ScannerModule.scanner;

import com.mivovio.blecommmodule.ScannerModule.interfaces.BleScannerCallback;

import java.util.UUID;

public abstract class IBleScanner {

    public abstract void startDeviceScan();

    public abstract void stopDeviceScan();

    public abstract void setTimeoutInMs(long timeoutInMs);

    public abstract void addFilterDeviceName(String deviceName);

    public abstract void addFilterDeviceMacAddress(String deviceMacAddress);

    public abstract void addFilterDeviceService(UUID serviceUUID);

    public abstract boolean isScanning();

    public abstract void allowOperationsOnMainThread(boolean allow);

    public abstract void setOnBLEScanListener(BleScannerCallback mBleScannerCallback);


}
