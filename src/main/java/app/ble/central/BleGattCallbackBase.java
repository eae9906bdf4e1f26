/*
 * Declares the operations the manager calls on its core. Declaring them on a BluetoothGattCallback
 * subclass lets one object both start GATT requests and receive their results. Operations identify
 * a link by device address, and the attribute by service and characteristic UUIDs, plus a
 * descriptor UUID for descriptor writes.
 */
package app.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;

import java.util.List;
import java.util.UUID;

/**
 * Базовые действия GATT центрального устройства
 */
public abstract class BleGattCallbackBase extends BluetoothGattCallback {

    public abstract void connectDevice(BluetoothDevice bluetoothDevice);

    public abstract void writeCharacteristic(String deviceAddress, UUID serviceUUID,
                                             UUID characteristicUUID, byte[] value);
    public abstract void writeCharacteristicWithType(String deviceAddress, UUID serviceUUID,
                                                     UUID characteristicUUID, byte[] value, int writeType);
    public abstract void writeDescriptor(String deviceAddress, UUID serviceUUID,
                                         UUID characteristicUUID, UUID descriptorUUID, byte[] value);

    public abstract void readCharacteristic(String deviceAddress, UUID serviceUUID,
                                            UUID characteristicUUID);
    /**
     * Decides what counts as connected for a device; both isDeviceConnected overloads in the
     * manager rely on it.
     */
    public abstract boolean isConnected(BluetoothDevice bluetoothDevice);
    public abstract List<BluetoothDevice> getConnectedDevices();
}
