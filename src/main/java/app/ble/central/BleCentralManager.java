/*
 * Gives the app one entry point for BLE central work: connecting, reading, writing, disconnecting,
 * state queries and settings. Each call is passed to a single shared core object held in bleCore.
 * Plain writes and characteristic reads go straight through. Descriptor reads, notification setup,
 * disconnect and most queries cast the core to BleCentralCore and work directly on its fields: the
 * adapter, the connectedGatts and connectingGatts maps keyed by device address, and the retry and
 * timeout state. When input is invalid or a lookup fails, a method logs through DebugLog and
 * returns without throwing or reporting back. GATT calls here only start requests, and their
 * outcomes are never returned by these methods.
 */
package app.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.log.DebugLog;

import com.mivovio.blecommmodule.BluetoothDeviceWrapper;
import com.mivovio.blecommmodule.Centralmodule.centralManager.IBleCentralManager;
import com.mivovio.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Менеджер управления сессией BLE, управляющий всеми связями GATT и обменом данными
 * между соединенными устройствами
 */
public class BleCentralManager extends IBleCentralManager {

    /**
     * The core that performs GATT operations; as a BluetoothGattCallback it can also receive their
     * results. Most methods cast it to BleCentralCore to reach its fields, so they rely on it
     * being the object set in the constructor.
     */
    public final BleGattCallbackBase bleCore;

    public static BleCentralManager instance;

    /**
     * Binds this manager to the object returned by BleCentralCore.getInstance for the given
     * context; every other method works through it.
     */
    public BleCentralManager(Context context) {
        bleCore = BleCentralCore.getInstance(context);
    }

    // ---------- ДЕЙСТВИЯ ПОДКЛЮЧЕНИЯ ПОЛЬЗОВАТЕЛЯ
    @Override
    public void connect(BluetoothDeviceWrapper deviceWrapper) {
        // There is no null check here, so a null wrapper throws NullPointerException before the
        // core is reached.
        bleCore.connectDevice(deviceWrapper.getBluetoothDevice());
    }

    /**
     * Resolves the address to a BluetoothDevice through the core's adapter, then uses the same
     * connectDevice path as the wrapper overload.
     */
    @Override
    public void connect(String deviceAddress) {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // hardware address, so the check above filters out only null and empty strings.
        BluetoothDevice bluetoothDevice = bleCCore.bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (bluetoothDevice != null) {
            bleCCore.connectDevice(bluetoothDevice);
        } else {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Device not found");
        }
    }


    // ---------- ДЕЙСТВИЯ ПЕРЕДАЧИ ПОЛЬЗОВАТЕЛЯ
    @Override
    public void sendData(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // Passed to the core unchanged, with no checks in this class; this overload supplies no
        // write type.
        bleCore.writeCharacteristic(deviceAddress, serviceUUID, characteristicUUID, value);
    }
    @Override
    public void sendData(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value, int writeType) {
        // The int write type is forwarded unchanged, so it must be a value the core and the
        // platform accept.
        bleCore.writeCharacteristicWithType(deviceAddress, serviceUUID, characteristicUUID, value, writeType);
    }

    @Override
    public void sendData(String deviceAddress, UUID serviceUUID,
                         UUID characteristicUUID, UUID descriptorUUID, byte[] value) {
        // The notification and indication methods below reuse this same core call, aimed at the
        // client configuration descriptor.
        bleCore.writeDescriptor(deviceAddress, serviceUUID, characteristicUUID, descriptorUUID, value);
    }



    // ---------- ДЕЙСТВИЯ ЧТЕНИЯ ЗАПРОСОВ ПОЛЬЗОВАТЕЛЯ
    @Override
    public void readData(String deviceAddress, UUID serviceUUID, UUID characteristicUUID) {
        // Characteristic reads go straight to the core; of the two read overloads, only the
        // descriptor one validates in this class.
        bleCore.readCharacteristic(deviceAddress, serviceUUID, characteristicUUID);
    }

    @Override
    public void readData(String deviceAddress, UUID serviceUUID,
                         UUID characteristicUUID, UUID descriptorUUID) {
        // The checks run in order: adapter state and arguments first, then the lookups of GATT,
        // service, characteristic and descriptor. Each step can therefore assume the object before
        // it is non-null.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        if (bleCCore.bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter is null");
            return;
        }

        if (!bleCCore.bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth not enabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        if (descriptorUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Descriptor is null");
            return;
        }

        // Only fully connected links are searched, so an address still in connectingGatts is
        // reported as having no GATT.
        BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            DebugLog.logData("BleCommunicationsCore", "Descriptor is null");
            return;
        }

        // readDescriptor only starts the request, and true means it was accepted. The value
        // arrives later through the GATT callback and is not returned here.
        boolean success = bluetoothGatt.readDescriptor(descriptor);
        if (!success) {
            DebugLog.logData("BleCommunicationsCore", "Cannot read Descriptor");
        }
    }

    // ---------- ДЕЙСТВИЯ РАЗЪЕДИНЕНИЯ ПОЛЬЗОВАТЕЛЯ
    @Override
    public void disconnect(String deviceAddress) {
        // The address is looked up first among connected links and then among links still
        // connecting. In the connected case this method only asks the core to disconnect. In the
        // connecting case it also closes the GATT and clears the tracking entries itself.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;

        DebugLog.logData("BleCommunicationsCore","Check = "+deviceAddress);
        if (bleCCore.connectedGatts.containsKey(deviceAddress)) {

            DebugLog.logData("BleCommunicationsCore", "Found Device Connected = "+deviceAddress);
            BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);
            if (bluetoothGatt != null) {
                bleCCore.disconnectGatt(bluetoothGatt);
            } else {
                DebugLog.logData("BLECentralManager_Disconnect", "BluetoothGatt is null");
            }
        } else if (bleCCore.connectingGatts.containsKey(deviceAddress)) {

            DebugLog.logData("BleCommunicationsCore", "Found Device Connecting = "+deviceAddress);
            //устройство все еще находится в режиме подключения
            bleCCore.retryCount = bleCCore.maxRetries;
            BluetoothGatt bluetoothGatt = bleCCore.connectingGatts.get(deviceAddress);
            if (bluetoothGatt != null) {
                bleCCore.disconnectGatt(bluetoothGatt);
                // After close no further callbacks arrive for this link, so the cleanup below is
                // done here; the cache is refreshed first, while the client is still registered.
                bleCCore.refreshDeviceCache(bluetoothGatt);
                bluetoothGatt.close();

                // Removes the address from connectingGatts and cancels its pending
                // connection-timeout Runnable on mainHandler, then drops that Runnable. The
                // timeout therefore cannot fire for a link that has already been torn down.
                bleCCore.connectingGatts.remove(deviceAddress);
                bleCCore.mainHandler.removeCallbacks(bleCCore.connectionTimeouts.get(deviceAddress));
                bleCCore.connectionTimeouts.remove(deviceAddress);
            } else {
                DebugLog.logData("BleCommunicationsCore", "BluetoothGatt is null");
            }
        } else {
            // An address found in neither map only produces this log.
            DebugLog.logData("BleCommunicationsCore", "No device found for this address");
        }
    }



    // ---------- ЗАПРОСЫ СОСТОЯНИЯ ПОЛЬЗОВАТЕЛЯ
    @Override
    public boolean isDeviceConnected(String deviceAddress) {
        // Returns false instead of throwing for a null or empty address. Otherwise the address is
        // resolved to a device, and the core decides whether that device counts as connected.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;

        boolean isDeviceConnected = false;
        if (deviceAddress != null && !deviceAddress.isEmpty()) {
            BluetoothDevice bluetoothDevice = bleCCore.bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (bluetoothDevice != null) {
                isDeviceConnected = bleCCore.isConnected(bluetoothDevice);
            } else {
                DebugLog.logData("BleCommunicationsCore", "Bluetooth device not found");
            }
        } else {
            DebugLog.logData("BleCommunicationsCore", "Device Address Invalid");
        }

        return isDeviceConnected;
    }

    @Override
    public boolean isDeviceConnected(BluetoothDeviceWrapper deviceWrapper) {
        // A null wrapper gives false; no adapter lookup is needed because the wrapper already
        // carries the device.
        if (deviceWrapper == null) {
            return false;
        }

        return bleCore.isConnected(deviceWrapper.getBluetoothDevice());
    }

    @Override
    public List<BluetoothDeviceWrapper> getConnectedDevicesList() {
        // Wraps each device from the core in a new BluetoothDeviceWrapper and keeps the core's
        // order. The returned list is always a fresh one, and it is empty when nothing is
        // connected.
        List<BluetoothDeviceWrapper> deviceWrapperList = new ArrayList<>();

        List<BluetoothDevice> bluetoothDeviceList = bleCore.getConnectedDevices();
        for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
            deviceWrapperList.add(new BluetoothDeviceWrapper(bluetoothDevice));
        }

        return deviceWrapperList;
    }

    @Override
    public List<String> getConnectingDevicesAddressList() {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        Set<String> deviceSet = bleCCore.connectingGatts.keySet();

        // Copies the keys into a new list, so the caller gets a snapshot that later connects and
        // disconnects do not change.
        return new ArrayList<>(deviceSet);
    }


    @Override
    public String getLatestConnectedDeviceAddress() {
        // Returns the last key in the iteration order of connectedGatts' key set, or null when
        // nothing is connected. If the keys iterate as A, B, C, the result is C.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        Set<String> deviceAddressSet = bleCCore.connectedGatts.keySet();

        String deviceAddress = null;
        if (deviceAddressSet.size() != 0) {
            String[] deviceAddressArray = deviceAddressSet.toArray(new String[deviceAddressSet.size()]);
            deviceAddress = deviceAddressArray[deviceAddressArray.length -1];
        }

        return deviceAddress;
    }


    // ---------- ДЕЙСТВИЯ НАСТРОЙКИ ПОЛЬЗОВАТЕЛЯ
    @Override
    public void setAllowOperationsOnUIThread(boolean allowOperationsOnUIThread) {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        // Only stores the flag on the core; the core decides how it affects where operations run.
        bleCCore.useMainThread = allowOperationsOnUIThread;
    }

    @Override
    public void setOnBluetoothCentralListener(BleCentralManagerCallbacks callbacks) {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        // Replaces any earlier listener. RestartNotifier calls this field without a null check, so
        // it must be set before a restart can be reported.
        bleCCore.callbacks = callbacks;
    }

    @Override
    public void setRetryCount(int retryCount) {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        // Sets both the limit and the current counter to the same value. A negative count turns on
        // directConnect: setRetryCount(-1) gives maxRetries -1 and directConnect true, while
        // setRetryCount(3) gives 3 and directConnect false.
        bleCCore.maxRetries = retryCount;
        bleCCore.retryCount = retryCount;

        if (retryCount < 0) {
            bleCCore.directConnect = true;
        } else {
            bleCCore.directConnect = false;
        }
    }

    @Override
    public void setMTUSize(String deviceAddress, int mtuSize) {
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        // Works only on connected links; an unknown or still-connecting address is ignored without
        // a log. The request's boolean result is dropped, and the negotiated size arrives later
        // through onMtuChanged.
        BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);

        if (bluetoothGatt != null) {
            bluetoothGatt.requestMtu(mtuSize);
        }
    }

    @Override
    public void enableNotification(String deviceAddress, UUID serviceUUID,
                                   UUID characteristicUUID) {
        // Checks the adapter, the address, and the connected GATT's service and characteristic. It
        // then writes ENABLE_NOTIFICATION_VALUE through the core's writeDescriptor, which looks
        // these objects up again by UUID, so the local lookups here serve only as checks.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        if (bleCCore.bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        if (!bleCCore.bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
        }

        // getService returns null until services have been discovered, so this succeeds only on a
        // connected link after discovery.
        BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        bleCCore.writeDescriptor(deviceAddress, serviceUUID, characteristicUUID,
                bleCCore.clientConfigUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void enableIndication(String deviceAddress, UUID serviceUUID,
                                 UUID characteristicUUID) {
        // Same checks as enableNotification; the only difference is the value written,
        // ENABLE_INDICATION_VALUE, for which the central must acknowledge each update.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        if (bleCCore.bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        if (!bleCCore.bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
        }

        BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        bleCCore.writeDescriptor(deviceAddress, serviceUUID, characteristicUUID,
                bleCCore.clientConfigUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    @Override
    public void disableNotification(String deviceAddress, UUID serviceUUID,
                                    UUID characteristicUUID) {
        // Same checks again. DISABLE_NOTIFICATION_VALUE clears both the notification and the
        // indication bits, so it also turns off indications enabled by the method above.
        BleCentralCore bleCCore = (BleCentralCore) this.bleCore;
        if (bleCCore.bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        if (!bleCCore.bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
        }

        BluetoothGatt bluetoothGatt = bleCCore.connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        bleCCore.writeDescriptor(deviceAddress, serviceUUID, characteristicUUID,
                bleCCore.clientConfigUuid, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
}
