/*
 * Declares what a BLE central manager offers. It connects to peripherals by wrapper or address and
 * reads or writes values addressed by service and characteristic UUIDs, plus a descriptor UUID in
 * some overloads. It also switches notifications and indications, sets the MTU and retry count,
 * and answers connection-state queries. Reads, writes and connects return nothing here, and
 * BleCentralManagerCallbacks declares matching success, update and failure events for them,
 * registered through setOnBluetoothCentralListener.
 */
package com.mivovio.blecommmodule.Centralmodule.centralManager;

import com.mivovio.blecommmodule.BluetoothDeviceWrapper;
import com.mivovio.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.List;
import java.util.UUID;

/**
 * This is an abstract class rather than an interface, so an implementation must extend it and
 * cannot extend another class.
 */
public abstract class IBleCentralManager {

    public abstract void connect(BluetoothDeviceWrapper mBluetoothDeviceWrapper);

    public abstract void connect(String address);

    public abstract void sendData(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data);

    /**
     * Same as the four-argument write, but with an explicit writeType supplied by the caller.
     */
    public abstract void sendData(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType);

    /**
     * The extra descriptorUUID selects a descriptor under the characteristic, matching the
     * descriptor events in the callbacks class.
     */
    public abstract void sendData(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] data);

    public abstract void readData(String address, UUID serviceUUID, UUID characteristicUUID);

    public abstract void readData(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID);

    public abstract void disconnect(String address);

    public abstract boolean isDeviceConnected(String deviceAddress);

    public abstract boolean isDeviceConnected(BluetoothDeviceWrapper mBluetoothDeviceWrapper);

    public abstract List<BluetoothDeviceWrapper> getConnectedDevicesList();

    /**
     * Holds addresses whose connection is still in progress, kept separate from the connected
     * devices list.
     */
    public abstract List<String> getConnectingDevicesAddressList();

    public abstract String getLatestConnectedDeviceAddress();

    public abstract void setAllowOperationsOnUIThread(boolean allow);

    public abstract void setOnBluetoothCentralListener(BleCentralManagerCallbacks mBleCentralManagerCallbacks);

    public abstract void setRetryCount(int retryCount);

    public abstract void setMTUSize(String address, int mtuSize);

    public abstract void enableNotification(String address, UUID serviceUUID, UUID characteristicUUID);

    public abstract void enableIndication(String address, UUID serviceUUID, UUID characteristicUUID);

    public abstract void disableNotification(String address, UUID serviceUUID, UUID characteristicUUID);

}
