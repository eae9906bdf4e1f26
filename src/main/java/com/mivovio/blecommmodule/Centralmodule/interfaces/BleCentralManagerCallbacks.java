/*
 * Receives events from a BLE central manager: connection lifecycle, characteristic and descriptor
 * reads and writes, MTU changes, service discovery failures, and notification or indication
 * changes. Only the three connection methods are abstract, so every listener must handle
 * disconnect, failed connection and ready-to-communicate. Every other method has an empty default
 * body, so a subclass overrides only the events it needs and the rest are silently dropped.
 */
package com.mivovio.blecommmodule.Centralmodule.interfaces;

import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public abstract class BleCentralManagerCallbacks {


    /**
     * status is passed through as a raw int without interpretation here.
     */
    public abstract void onDeviceDisconnected(String address, int status);

    public abstract void onDeviceConnectionFailed(String address);

    /**
     * Supplies the GATT services list together with readiness, so a listener can look up services
     * and characteristics without a separate query.
     */
    public abstract void onDeviceConnectedAndReadyToCommunicate(String address,List<BluetoothGattService> services);

    public void onBluetoothRestart(){};

    public void onCharacteristicWrite(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data){}

    /**
     * Failure variants carry the payload that was being written along with an int status, so the
     * listener can tell which write failed.
     */
    public void onCharacteristicWriteFailed(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data,int status){}

    /**
     * Delivers characteristic bytes as an update; no separate read-success method exists in this
     * class.
     */
    public void onCharacteristicUpdate(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data){}

    public void onCharacteristicReadFailed(String address, UUID serviceUUID, UUID characteristicUUID, int status){}

    public void onDescriptorWrite(String address, UUID serviceUUID, UUID characteristicUUID,UUID descriptorUUID, byte[] data){}

    public void onDescriptorWriteFailed(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID,byte[] data,int status){}

    public void onDescriptorUpdate(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID , byte[] data){}

    public void onDescriptorReadFailed(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, int status){}

    /**
     * Called with both the size and a status, so a listener should check status before relying on
     * mtuSize.
     */
    public void onMTUSet(String address, int mtuSize, int status){}

    public void onServiceDiscoveryFailed(String address, int status){}
    
    /**
     * Kept separate from the enabling-failed callbacks, so an unsupported characteristic can be
     * told apart from a failed attempt.
     */
    public void onNotificationNotSupported(String address, UUID serviceUUID, UUID characteristicUUID){}

    public void onNotificationEnabled(String address, UUID serviceUUID, UUID characteristicUUID){}
    
    public void onIndicationsEnabled(String address, UUID serviceUUID, UUID characteristicUUID){}

    public void onEnablingNotificationFailed(String address, UUID serviceUUID, UUID characteristicUUID){}

    public void onEnablingIndicationFailed(String address, UUID serviceUUID, UUID characteristicUUID){}
    
    public void onNotificationDisabled(String address, UUID serviceUUID, UUID characteristicUUID){}

    public void onDisablingNotificationFailed(String address, UUID serviceUUID, UUID characteristicUUID){}



}
