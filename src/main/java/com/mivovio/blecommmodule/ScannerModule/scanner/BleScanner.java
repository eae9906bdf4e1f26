/*
 * Forwards BLE scan control and filter setup to the core returned by BleScannerCore.getInstance,
 * writing each setting directly into that core's public fields or collections. getInstance lazily
 * keeps one wrapper per process, but the public constructor can still create more, and each of
 * those delegates to the same core factory.
 */
package com.mivovio.blecommmodule.ScannerModule.scanner;

import app.ble.scanner.BleScannerCore;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.mivovio.blecommmodule.ScannerModule.interfaces.BleScannerCallback;

import java.util.UUID;

/**
 * Scanner para buscar dispositivos BLE
 */
public class BleScanner extends IBleScanner {

    public BleScannerCore scannerImpl = null;

    /**
     * Synchronized so simultaneous first calls create only one wrapper; the context passed on
     * later calls is ignored.
     */
    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    public static BleScanner instance = null;

    /**
     * Cria o scanner a partir da implementação interna
     * @param context
     */
    public BleScanner(Context context){
        scannerImpl = BleScannerCore.getInstance(context);
    }

    /**
     * Inicia o escaneamento de dispositivos BLE
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void startDeviceScan() {
        // The annotation limits this to Android 8.0 (API 26) or later.
        scannerImpl.startScan();
    }

    /**
     * Para o escaneamento de dispositivos BLE
     */
    @Override
    public void stopDeviceScan() {
        scannerImpl.stopScan();
    }

    /**
     * Stops BLE scan.
     */
    public void stopScan() {
        // Same effect as stopDeviceScan.
        scannerImpl.stopScan();
    }

    @Override
    public void setTimeoutInMs(long timeoutInMs){
        // Stored unchecked, so zero or negative values reach the core unchanged.
        scannerImpl.timeoutInMs = timeoutInMs;
    }

    @Override
    public void addFilterDeviceService(UUID deviceServiceUUID){
        // Filters accumulate across calls and nothing in this class removes them.
        scannerImpl.serviceUuids.add(deviceServiceUUID);
    }

    @Override
    public void addFilterDeviceName(String deviceName){
        scannerImpl.deviceNames.add(deviceName);
    }

    @Override
    public void addFilterDeviceMacAddress(String deviceMacAddress){
        scannerImpl.deviceMacAddresses.add(deviceMacAddress);
    }

    @Override
    public boolean isScanning() {
        return scannerImpl.scanning;
    }

    /**
     * Define se as operações podem ser executadas na thread principal
     */
    @Override
    public void allowOperationsOnMainThread(boolean allowOperationsOnMainThread) {
        scannerImpl.useMainThread = allowOperationsOnMainThread;
    }

    @Override
    public void setOnBLEScanListener(BleScannerCallback listener) {
        // Replaces any earlier listener; only the last one set is kept.
        scannerImpl.listener = listener;
    }
}
