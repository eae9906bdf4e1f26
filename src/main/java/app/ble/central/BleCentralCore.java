/*
 * Manages BLE central connections to several peripherals, keyed by device address, and turns
 * Android GATT callbacks into calls on one BleCentralManagerCallbacks listener.
 * startConnectionAttempt records the gatt in connectingGatts and arms a ten-second
 * ConnectionTimeoutTask. STATE_CONNECTED moves the gatt to connectedGatts and starts service
 * discovery, whose success hands the services to the listener. A disconnect closes the gatt and
 * clears its per-address entries, then retries on status 133 or reports the loss; a timeout also
 * retries, bounded by retryCount unless directConnect is set. Reads and writes proceed only for
 * addresses in connectedGatts, and useMainThread decides whether most listener calls are posted to
 * the main looper.
 */
package app.ble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import com.mivovio.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;

import app.log.DebugLog;
import app.ble.uuid.GattUuids;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BleCentralCore extends BleGattCallbackBase {

    /**
     * Set lazily by getInstance; being public, static and mutable, any code in the process can
     * read, replace or clear it.
     */
    public static BleCentralCore instance = null;
    /**
     * Bound to the main looper, so every Runnable posted here runs on the main thread: connection
     * timeouts and, when useMainThread is true, most listener calls. removeCallbacks on this
     * handler cancels a timeout that has not fired yet.
     */
    public final Handler mainHandler;
    /**
     * Used only by getConnectedDevices to ask the system which devices are connected.
     */
    public final BluetoothManager bluetoothManager;
    /**
     * Taken from BluetoothAdapter.getDefaultAdapter, not from bluetoothManager. The request
     * methods return early with a log line when it is null or disabled, and retryConnection uses
     * it to turn an address back into a device.
     */
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Compared with each successfully written descriptor in onDescriptorWrite to separate
     * notification and indication setup from other descriptor writes.
     */
    public final UUID clientConfigUuid = GattUuids.CLIENT_CONFIG_UUID;
    /**
     * Application context passed to connectGatt, so the gatts hold it rather than the context
     * given to the constructor.
     */
    public final Context appContext;
    /**
     * Gatts that reached STATE_CONNECTED, keyed by the address string exactly as the device
     * reports it. It is the only map the read and write methods consult. The synchronized wrapper
     * makes each single call atomic, but a containsKey followed by a get, as in the request
     * methods, is still two separate calls.
     */
    public final Map<String, BluetoothGatt> connectedGatts = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Gatts from startConnectionAttempt that are waiting for a state change, keyed by address.
     */
    public final Map<String, BluetoothGatt> connectingGatts = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Pending ConnectionTimeoutTask per address. It is the same object posted to mainHandler, so
     * it can be passed to removeCallbacks when the device connects, when it disconnects, or when
     * connectDevice restarts the attempt.
     */
    public final Map<String, Runnable> connectionTimeouts = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Pending ResetTask per address.
     */
    public final Map<String, Runnable> pendingTasks = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Retries left, shared by all addresses, so retries spent on one device reduce those left for
     * another. retryConnection decrements it after each non-direct retry. Example with maxRetries
     * and retryCount both 3: three status-133 disconnects each retry and leave it at 2, 1, then 0;
     * the fourth reports onDeviceConnectionFailed and resets it to 3. At the default 0 the first
     * 133 fails at once.
     */
    public int retryCount = 0;
    /**
     * Value that retryCount is reset to after a connect, a non-133 disconnect or an exhausted
     * retry sequence. Changing it does not touch retryCount until one of those events happens.
     */
    public int maxRetries = 0;
    /**
     * When true, retryConnection reconnects on every call without checking or decrementing
     * retryCount, and ConnectionTimeoutTask logs every timeout.
     */
    public boolean directConnect;
    /**
     * When true, most listener calls are posted to mainHandler; when false they run on the thread
     * that delivered the GATT callback or called the request method. Descriptor read and write
     * results, service discovery failure and MTU results are called directly either way.
     */
    public boolean useMainThread = false;

    public BleCentralManagerCallbacks callbacks;

    /**
     * The context must provide the Bluetooth system service. The manager comes from the given
     * context, while only its application context is kept for connecting.
     */
    public BleCentralCore(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        appContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static BleCentralCore getInstance(Context context) {
        if (instance == null) instance = new BleCentralCore(context);
        return instance;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // The address string is the key for all four maps, so it must match the form used when the
        // entries were stored.
        String address = gatt.getDevice().getAddress();
        DebugLog.logData("BleCommunicationsCore", "status = " + status
                + "  newState = " + newState + " Device Address = " + address);

        // On connect the shared retry budget is refilled, the timeout is cancelled and dropped,
        // and the gatt moves from connectingGatts to connectedGatts before discovery starts.
        // Requests the listener makes after onDeviceConnectedAndReadyToCommunicate are looked up
        // in connectedGatts, so the entry must already be there.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            retryCount = maxRetries;
            // removeCallbacks receives the same Runnable instance that startConnectionAttempt
            // posted; a different instance would cancel nothing.
            mainHandler.removeCallbacks(Objects.requireNonNull(connectionTimeouts.get(address)));
            connectionTimeouts.remove(address);
            connectingGatts.remove(address);
            connectedGatts.put(address, gatt);
            DebugLog.logData("BleCommunicationsCore", "Device Connected = " + address);
            // The discovery result arrives in onServicesDiscovered, which passes the services to
            // the listener through extractServices.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BluetoothGatt g;
            // The cache is refreshed while the client is still registered, then the gatt is
            // closed: one that had reached the connected state, or one still in connectingGatts.
            if ((g = connectedGatts.get(address)) != null) {
                refreshDeviceCache(g);
                g.close();
            } else if ((g = connectingGatts.get(address)) != null) {
                g.close();
            }
            // The pending reset Runnable and the connection timeout are cancelled before the
            // status is examined, so a timeout cannot fire later and retry an attempt that this
            // event has already ended.
            Runnable resetTask = pendingTasks.get(address);
            if (resetTask != null) {
                mainHandler.removeCallbacks(resetTask);
                pendingTasks.remove(address);
            }
            Runnable task = connectionTimeouts.get(address);
            if (task != null) {
                mainHandler.removeCallbacks(task);
                connectionTimeouts.remove(address);
            }
            // Together with the timeout entry removed above, dropping both entries before the
            // retry means retryConnection's call to connectDevice finds nothing for this address
            // and goes straight to startConnectionAttempt.
            connectedGatts.remove(address);
            connectingGatts.remove(address);
            // Status 133 is the only disconnect that leads to a retry, and the only branch that
            // leaves retryCount untouched so that retryConnection can spend it. Every other branch
            // refills the count.
            if (status == 133) {
                DebugLog.logData("BleCommunicationsCore",
                        "GATT Error Unknown...Retrying Connection = " + address + "attempts = " + retryCount);
                retryConnection(address);
            }
            else if (status == 22) {
                // Statuses 22, 19, 8, GATT_SUCCESS and any code not listed all refill retryCount
                // and report onDeviceDisconnected with the raw status. They differ only in the log
                // line.
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "GATT_CONN_TERMINATE_LOCAL_HOST = " + address);
                notifyDeviceDisconnected(address, status);
            } else if (status == 19) {
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "GATT_CONN_TERMINATE_PEER = " + address);
                notifyDeviceDisconnected(address, status);
            }
            else if (status == 8) {
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "GATT_CONN_TIMEOUT = " + address);
                notifyDeviceDisconnected(address, status);
            }
             else if (status == BluetoothGatt.GATT_SUCCESS) {
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "GATT_DISCONNECT_FROM_USER_SUCCESSFUL = " + address);
                notifyDeviceDisconnected(address, status);
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                // GATT_FAILURE is the one disconnect that does not report onDeviceDisconnected.
                // The listener gets onBluetoothRestart instead, either directly or through a
                // RestartNotifier built with this instance and posted to the main thread.
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "TOO MANY OPEN CONNECTIONS. BLUETOOTH RESET REQUIRED = " + address);
                if (callbacks != null) {
                    if (useMainThread)
                        mainHandler.post(new RestartNotifier(this));
                    else
                        callbacks.onBluetoothRestart();
                }
            } else {
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "Device Disconnected = " + "Code = " + status + " Address = " + address);
                notifyDeviceDisconnected(address, status);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // On success extractServices logs the table and reports the device as ready. On failure
        // the listener alone is told, directly on the callback thread, and the gatt stays in
        // connectedGatts.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog.logData("BleCommunicationsCore", "Services Discovered... Extracting Services and Characteristics");
            extractServices(gatt);
        } else {
            if (callbacks != null) callbacks.onServiceDiscoveryFailed(gatt.getDevice().getAddress(), status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        DebugLog.logData("BleCommunicationsCore", "OnCharacteristicRead = " + characteristic.getUuid());
        // A successful read is reported through onCharacteristicUpdate, the same listener method
        // used for notifications, so the listener cannot tell the two apart by method. A failed
        // status is only logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callbacks != null) {
                // Device, service and value are taken into final locals so the lambda can use
                // them; the characteristic UUID is read from the characteristic object when the
                // lambda runs.
                final BluetoothDevice device = gatt.getDevice();
                final BluetoothGattService service = characteristic.getService();
                final byte[] value = characteristic.getValue();
                if (useMainThread)
                    mainHandler.post(() -> callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value));
                else
                    callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
            }
        } else DebugLog.logData("BleCommunicationsCore", "Characteristic Read Failed = " + status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        DebugLog.logData("BleCommunicationsCore", "OnCharacteristicWrite = " + characteristic.getUuid());
        final BluetoothDevice device = gatt.getDevice();
        final BluetoothGattService service = characteristic.getService();
        // Only successful writes reach the listener here, and a failed status is only logged. A
        // write the stack refuses to start is reported separately, through
        // onCharacteristicWriteFailed from the write methods.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] value = characteristic.getValue();
            if (callbacks != null) {
                if (useMainThread)
                    mainHandler.post(() -> callbacks.onCharacteristicWrite(device.getAddress(), service.getUuid(), characteristic.getUuid(), value));
                else
                    callbacks.onCharacteristicWrite(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
            }
        } else DebugLog.logData("BleCommunicationsCore", "Characteristic Write Failed = " + status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Android delivers this callback only for characteristics registered with
        // setCharacteristicNotification, which onDescriptorWrite does after a successful client
        // configuration write. Unlike reads and writes, there is no status to check.
        super.onCharacteristicChanged(gatt, characteristic);
        DebugLog.logData("BleCommunicationsCore", "OnCharacteristicChanged = " + characteristic.getUuid());
        if (callbacks != null) {
            final BluetoothDevice device = gatt.getDevice();
            final BluetoothGattService service = characteristic.getService();
            final byte[] value = characteristic.getValue();
            if (useMainThread)
                mainHandler.post(() -> callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value));
            else
                callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        DebugLog.logData("BleCommunicationsCore", "OnDescriptorRead");
        // Descriptor reads go to the listener directly on the callback thread, even when
        // useMainThread is true; a failed status is only logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callbacks != null) {
                String deviceAddress = gatt.getDevice().getAddress();
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                BluetoothGattService service = characteristic.getService();
                final byte[] value = descriptor.getValue();
                callbacks.onDescriptorUpdate(deviceAddress, service.getUuid(), characteristic.getUuid(), descriptor.getUuid(), value);
            }
        } else DebugLog.logData("BleCommunicationsCore", "Descriptor Read Failed = " + status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        DebugLog.logData("BleCommunicationsCore", "onDescriptorWrite");
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothGattService service = characteristic.getService();
        String deviceAddress = gatt.getDevice().getAddress();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // For the client configuration descriptor, the remote side has already accepted the
            // value, and only then is local delivery switched with setCharacteristicNotification.
            // The listener learns whether that local step succeeded. Both enable values turn local
            // delivery on and the disable value turns it off. A value that matches none of the
            // three constants produces no listener call.
            if (descriptor.getUuid().equals(clientConfigUuid)) {
                final byte[] value = descriptor.getValue();
                if (java.util.Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    if (gatt.setCharacteristicNotification(characteristic, true)) {
                        if (callbacks != null) callbacks.onNotificationEnabled(deviceAddress, service.getUuid(), characteristic.getUuid());
                    } else {
                        if (callbacks != null) callbacks.onEnablingNotificationFailed(deviceAddress, service.getUuid(), characteristic.getUuid());
                    }
                } else if (java.util.Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    if (gatt.setCharacteristicNotification(characteristic, true)) {
                        if (callbacks != null) callbacks.onIndicationsEnabled(deviceAddress, service.getUuid(), characteristic.getUuid());
                    } else if (callbacks != null) callbacks.onEnablingIndicationFailed(deviceAddress, service.getUuid(), characteristic.getUuid());
                } else if (java.util.Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    if (gatt.setCharacteristicNotification(characteristic, false)) {
                        if (callbacks != null) callbacks.onNotificationDisabled(deviceAddress, service.getUuid(), characteristic.getUuid());
                    } else {
                        if (callbacks != null) callbacks.onDisablingNotificationFailed(deviceAddress, service.getUuid(), characteristic.getUuid());
                    }
                }
            } else {
                // Any other descriptor is reported through the generic onDescriptorWrite, with the
                // value the descriptor object now holds.
                if (callbacks != null) callbacks.onDescriptorWrite(deviceAddress, service.getUuid(), characteristic.getUuid(), descriptor.getUuid(), descriptor.getValue());
            }
        } else DebugLog.logData("BleCommunicationsCore", "Descriptor Write Failed = " + status);
    }

    /**
     * Needs API 26, as the annotation declares, because PHY updates exist only from that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);

        DebugLog.logData("BleCommunicationsCore", "Phy update => txPhy = " + txPhy
                + " rxPhy = " + rxPhy);

        // Only when both directions report 2M is 1M requested for both; mixed cases such as 2M
        // transmit with 1M receive are left alone. The result of the request arrives as another
        // onPhyUpdate, which makes no further request unless both sides are 2M again.
        if (txPhy == BluetoothDevice.PHY_LE_2M && rxPhy == BluetoothDevice.PHY_LE_2M)
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        DebugLog.logData("BleCommunicationsCore", "MTU Size = " + mtu + " Status = " + status);

        String address = gatt.getDevice().getAddress();
        // Cancels the reset Runnable stored for this address in pendingTasks, if there is one; the
        // map entry itself is not removed.
        mainHandler.removeCallbacks(pendingTasks.get(address));

        // The MTU result goes to the listener directly, whatever useMainThread is, and the status
        // is passed through unchanged.
        if (callbacks != null)
            callbacks.onMTUSet(address, mtu, status);
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        // A null device only produces a log line and no listener call.
        if (device != null) {
            String deviceAddress = device.getAddress();
            // An entry for this address in any of the three maps means an earlier attempt may
            // still be live, and the system's connected list decides what happens. If the device
            // is on that list, nothing is done. If it is not, the connectedGatts entry is dropped,
            // a pending attempt's timeout is cancelled and its gatt closed, and a new attempt
            // starts, whose entries replace the old ones in the other two maps.
            if(connectedGatts.containsKey(deviceAddress) || connectionTimeouts.containsKey(deviceAddress) ||
                    connectingGatts.containsKey(deviceAddress)){
                // Devices on the system list are matched to the address ignoring case, while the
                // three maps are keyed by the exact address string.
                List<BluetoothDevice> connectedDevices = getConnectedDevices();
                boolean isExists = false;
                for (BluetoothDevice d : connectedDevices) {
                    if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                        isExists = true;
                        break;
                    }
                }

                if(!isExists) {
                    connectedGatts.remove(deviceAddress);
                    mainHandler.removeCallbacks(connectionTimeouts.get(deviceAddress));
                    BluetoothGatt pending = connectingGatts.get(deviceAddress);
                    if (pending != null) pending.close();
                    startConnectionAttempt(device);
                } else {
                    DebugLog.logData("BleCommunicationsCore", "Device is not found");
                }
            }else startConnectionAttempt(device);
        } else {
            DebugLog.logData("BleCommunicationsCore", "Device is not found");
        }
    }

    /**
     * Writes data to a characteristic of a connected device and chooses the write type from the
     * characteristic's properties. An accepted write is answered later through
     * onCharacteristicWrite; a write the stack refuses to start is reported at once through
     * onCharacteristicWriteFailed with code 192.
     */
    @Override
    public void writeCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] data) {

        // The guards run in this order. The first that fails returns after a log line, with no
        // listener call.
        if (bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter is null");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth is Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service UUID is null");
            return;
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic UUID is null");
            return;
        }

        if (data == null) {
            DebugLog.logData("BleCommunicationsCore", "Data is null");
            return;
        }

        // An address missing from connectedGatts, including one still connecting, makes the method
        // return with no log line and no callback.
        if (connectedGatts.containsKey(deviceAddress)) {
            BluetoothGatt g = connectedGatts.get(deviceAddress);
            if (g == null) {
                DebugLog.logData("BleCommunicationsCore", "BluetoothGatt is null");
                return;
            }

            BluetoothGattService service = g.getService(serviceUUID);
            if (service == null) {
                DebugLog.logData("BleCommunicationsCore", "Service is null");
                return;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
                return;
            }

            characteristic.setValue(data);

            // A write request wins when both flags are set. For example, properties 0x0C
            // (PROPERTY_WRITE 0x08 plus PROPERTY_WRITE_NO_RESPONSE 0x04) give WRITE_TYPE_DEFAULT,
            // while 0x04 alone gives WRITE_TYPE_NO_RESPONSE. With neither flag set, the
            // characteristic keeps whatever write type it already had.
            int properties = characteristic.getProperties();
            int writeRequest = properties & BluetoothGattCharacteristic.PROPERTY_WRITE;
            int writeCommand = properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

            if (writeRequest > 0 && writeCommand > 0) {
                DebugLog.logData("BleCommunicationsCore", "Write Request and Write Command = " + characteristic.getUuid().toString());
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else if (writeRequest > 0) {
                DebugLog.logData("BleCommunicationsCore", "Write Request = " + characteristic.getUuid().toString());
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else if (writeCommand > 0) {
                DebugLog.logData("BleCommunicationsCore", "Write Command = " + characteristic.getUuid().toString());
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }

            // False means the stack did not start the request and no onCharacteristicWrite will
            // follow for it, so the failure is reported here instead, posted to the main thread
            // when useMainThread is true.
            boolean writingToBle = g.writeCharacteristic(characteristic);
            if (!writingToBle) {
                if (useMainThread)
                    mainHandler.post(() -> {
                        if (callbacks != null)
                            callbacks.onCharacteristicWriteFailed(deviceAddress, service.getUuid(), characteristic.getUuid(), data, 192);
                    });
                else {
                    if (callbacks != null)
                        callbacks.onCharacteristicWriteFailed(deviceAddress, service.getUuid(), characteristic.getUuid(), data, 192);
                }
            }
        }
    }

    /**
     * Uses the same guards and lookup as writeCharacteristic, but applies the caller's writeType
     * as given, without checking it against the characteristic's properties.
     */
    @Override
    public void writeCharacteristicWithType(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType) {

        if (bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter is null");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth is Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service UUID is null");
            return;
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic UUID is null");
            return;
        }

        if (data == null) {
            DebugLog.logData("BleCommunicationsCore", "Data is null");
            return;
        }

        if (connectedGatts.containsKey(deviceAddress)) {
            BluetoothGatt g = connectedGatts.get(deviceAddress);
            if (g == null) {
                DebugLog.logData("BleCommunicationsCore", "BluetoothGatt is null");
                return;
            }

            BluetoothGattService service = g.getService(serviceUUID);
            if (service == null) {
                DebugLog.logData("BleCommunicationsCore", "Service is null");
                return;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
                return;
            }

            characteristic.setValue(data);
            characteristic.setWriteType(writeType);

            boolean writingToBle = g.writeCharacteristic(characteristic);
            if (!writingToBle) {
                if (useMainThread)
                    mainHandler.post(() -> {
                        if (callbacks != null)
                            callbacks.onCharacteristicWriteFailed(deviceAddress, service.getUuid(), characteristic.getUuid(), data, 192);
                    });
                else {
                    if (callbacks != null)
                        callbacks.onCharacteristicWriteFailed(deviceAddress, service.getUuid(), characteristic.getUuid(), data, 192);
                }
            }
        }
    }

    /**
     * Has no data guard. A started read is answered in onCharacteristicRead as an
     * onCharacteristicUpdate; a read the stack refuses to start is reported through
     * onCharacteristicReadFailed with code 192.
     */
    @Override
    public void readCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID) {

        if (bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter is null");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth is Disabled");
            return;
        }

        if (deviceAddress == null || deviceAddress.isEmpty()) {
            DebugLog.logData("BleCommunicationsCore", "Invalid Device Address");
            return;
        }

        if (serviceUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Service UUID is null");
            return;
        }

        if (characteristicUUID == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic UUID is null");
            return;
        }

        // An address not in connectedGatts returns silently, as in the write methods.
        if (connectedGatts.containsKey(deviceAddress)) {
            BluetoothGatt g = connectedGatts.get(deviceAddress);
            if (g == null) {
                DebugLog.logData("BleCommunicationsCore", "BluetoothGatt is null");
                return;
            }

            BluetoothGattService service = g.getService(serviceUUID);
            if (service == null) {
                DebugLog.logData("BleCommunicationsCore", "Service is null");
                return;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
                return;
            }

            boolean readingFromBle = g.readCharacteristic(characteristic);
            if (!readingFromBle) {
                if (useMainThread)
                    mainHandler.post(() -> {
                        if (callbacks != null)
                            callbacks.onCharacteristicReadFailed(deviceAddress, service.getUuid(),
                                    characteristic.getUuid(), 192);
                    });
                else if (callbacks != null)
                    callbacks.onCharacteristicReadFailed(deviceAddress, service.getUuid(),
                            characteristic.getUuid(), 192);
            }
        }
    }

    /**
     * Writes a descriptor on a connected device. Unlike the characteristic methods, it has no
     * containsKey step and reports a refused write only in the log, never to the listener. An
     * accepted write is answered in onDescriptorWrite; for the client configuration descriptor,
     * that is where local notification delivery is switched on or off.
     */
    @Override
    public void writeDescriptor(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] data) {

        if (bluetoothAdapter == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Adapter is null");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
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

        if (data == null) {
            DebugLog.logData("BleCommunicationsCore", "Data is null");
            return;
        }

        // An address with no entry gives null here and returns after a log line.
        BluetoothGatt g = connectedGatts.get(deviceAddress);
        if (g == null) {
            DebugLog.logData("BleCommunicationsCore", "Bluetooth Gatt is null");
            return;
        }

        BluetoothGattService service = g.getService(serviceUUID);
        if (service == null) {
            DebugLog.logData("BleCommunicationsCore", "Service is null");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            DebugLog.logData("BleCommunicationsCore", "Characteristic is null");
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            DebugLog.logData("BleCommunicationsCore", "Descriptor is null");
            return;
        }

        descriptor.setValue(data);
        boolean writeDescriptor = g.writeDescriptor(descriptor);
        if (!writeDescriptor)
            DebugLog.logData("BleCommunicationsCore", "Cannot write Descriptor");
    }

    /**
     * Asks the system list, not the maps, so a device the system reports counts as connected even
     * without an entry in connectedGatts. The device must be non-null, because its address is read
     * in the loop. Addresses are compared ignoring case.
     */
    @Override
    public boolean isConnected(BluetoothDevice device) {
        boolean connect = false;
        List<BluetoothDevice> connectedDevices = getConnectedDevices();
        for (BluetoothDevice d : connectedDevices) {
            if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                connect = true;
                break;
            }
        }
        return connect;
    }

    /**
     * Queries the system with BluetoothProfile.GATT_SERVER. Both connectDevice and isConnected
     * depend on this list.
     */
    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }

    /**
     * Reports a disconnect with its raw status, posted to the main thread when useMainThread is
     * true. It does nothing while no listener is set.
     */
    public final void notifyDeviceDisconnected(String address, int status) {
        if (callbacks != null)
            if (useMainThread)
                mainHandler.post(() -> callbacks.onDeviceDisconnected(address, status));
            else
                callbacks.onDeviceDisconnected(address, status);
    }

    /**
     * Called after a status-133 disconnect and from ConnectionTimeoutTask. In direct mode every
     * call reconnects. Otherwise it either spends one retry or, with none left, reports
     * onDeviceConnectionFailed.
     */
    public final void retryConnection(String address) {
        DebugLog.logData("BleCommunicationsCore", "Working Retry Count = " + retryCount);
        if (directConnect) {
            BluetoothDevice device;
            if ((device = bluetoothAdapter.getRemoteDevice(address)) != null) {
                connectDevice(device);
            }
        } else {
            // On exhaustion the count is refilled before the listener is told, so the next connect
            // sequence starts with a full budget. The listener hears onDeviceConnectionFailed, not
            // onDeviceDisconnected.
            if (retryCount < 1) {
                retryCount = maxRetries;
                DebugLog.logData("BleCommunicationsCore", "Device Connection Failed. Exhausted all retry counts = " + address);
                // A timed-out attempt leaves its entries behind for the retry; with none left, drop them.
                connectingGatts.remove(address);
                connectionTimeouts.remove(address);
                if (callbacks != null)
                    if (useMainThread)
                        mainHandler.post(() -> callbacks.onDeviceConnectionFailed(address));
                    else
                        callbacks.onDeviceConnectionFailed(address);
            } else {
                BluetoothDevice device;
                if ((device = bluetoothAdapter.getRemoteDevice(address)) != null) {
                    // connectDevice runs before the decrement. The counter therefore drops only
                    // after the new attempt has been started.
                    connectDevice(device);
                    retryCount--;
                }
            }
        }
    }

    /**
     * Opens a gatt with autoConnect false and this object as the callback. From API 23 the LE
     * transport is requested explicitly. Both map entries are written after connectGatt returns
     * and replace any earlier entries for the address without closing their gatts, which is why
     * connectDevice closes a pending gatt first. The timeout fires after 10,000 ms unless
     * onConnectionStateChange or connectDevice cancels it.
     */
    public final void startConnectionAttempt(BluetoothDevice device) {
        BluetoothGatt bluetoothGatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            bluetoothGatt = device.connectGatt(appContext, false, this, BluetoothDevice.TRANSPORT_LE);
        else
            bluetoothGatt = device.connectGatt(appContext, false, this);

        ConnectionTimeoutTask task = new ConnectionTimeoutTask(this, bluetoothGatt);
        connectionTimeouts.put(device.getAddress(), task);
        connectingGatts.put(device.getAddress(), bluetoothGatt);
        mainHandler.postDelayed(task, 10000);
    }

    /**
     * Only asks the stack to disconnect. Closing the gatt and clearing the maps are left to the
     * disconnect branch of onConnectionStateChange or, on a timeout, to ConnectionTimeoutTask.
     */
    public final void disconnectGatt(BluetoothGatt g) {
        if (g != null) {
            g.disconnect();
        } else {
            DebugLog.logData("BleCommunicationsCore", "No device Found");
        }
    }

    // Clears the cached GATT database through the hidden refresh() method
    public final void refreshDeviceCache(BluetoothGatt gatt){
        // Any failure in the reflective lookup or call is caught and printed, so callers go on to
        // close the gatt either way; the value returned by refresh is ignored.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            refreshMethod.invoke(gatt);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs every service, characteristic property and descriptor, then reports the device as ready
     * with the list it iterated. A null gatt does nothing, with no listener call.
     */
    public final void extractServices(BluetoothGatt gatt) {
        if (gatt != null) {
            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            for (BluetoothGattService s : bluetoothGattServices) {
                DebugLog.logData("BleCommunicationsCore", "Service UUID = " + s.getUuid().toString());
                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = s.getCharacteristics();
                for (BluetoothGattCharacteristic c : bluetoothGattCharacteristics) {
                    DebugLog.logData("BleCommunicationsCore", "Characteristic UUID = " + c.getUuid().toString());
                    int properties = c.getProperties();

                    // Indication is checked first. Notification is logged only for characteristics
                    // that cannot indicate, so a characteristic with both flags logs just
                    // indication.
                    int supportIndication = properties & BluetoothGattCharacteristic.PROPERTY_INDICATE;
                    if (supportIndication > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Indication = " + c.getUuid().toString());
                    else {
                        int supportNotification = properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                        if (supportNotification > 0)
                            DebugLog.logData("BleCommunicationsCore", "Supports NOTIFICATION = " + c.getUuid().toString());
                    }
                    int supportBroadcast = properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST;
                    if (supportBroadcast > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Broadcasts = " + c.getUuid().toString());

                    int extendedProperties = properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
                    if (extendedProperties > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Extended Properties = " + c.getUuid().toString());

                    int readType = properties & BluetoothGattCharacteristic.PROPERTY_READ;
                    if (readType > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Read Property = " + c.getUuid().toString());

                    int writeRequest = properties & BluetoothGattCharacteristic.PROPERTY_WRITE;
                    if (writeRequest > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Write Property (Write Request) = " + c.getUuid().toString());

                    int signedWrite = properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
                    if (signedWrite > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Signed Write Property = " + c.getUuid().toString());

                    int writeCommand = properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                    if (writeCommand > 0)
                        DebugLog.logData("BleCommunicationsCore", "Supports Write No Response = " + c.getUuid().toString());

                    List<BluetoothGattDescriptor> bluetoothGattDescriptors = c.getDescriptors();

                    for (BluetoothGattDescriptor d : bluetoothGattDescriptors) {
                        DebugLog.logData("BleCommunicationsCore", "Descriptor UUID = " + d.getUuid().toString());
                    }
                }
            }

            // The listener receives the same list object iterated above. This callback marks the
            // end of a connect sequence; from then on the request methods find the gatt in
            // connectedGatts.
            if (callbacks != null) {
                final String address = gatt.getDevice().getAddress();
                if (useMainThread)
                    mainHandler.post(() -> {
                        callbacks.onDeviceConnectedAndReadyToCommunicate(address, bluetoothGattServices);
                    });
                else
                    callbacks.onDeviceConnectedAndReadyToCommunicate(address, bluetoothGattServices);
            }
        }
    }

    /**
     * Runs on the main thread 10,000 ms after startConnectionAttempt unless cancelled through
     * connectionTimeouts. Each instance holds the gatt of one attempt, and owner gives it the
     * shared retry state and the helpers it calls.
     */
    public static class ConnectionTimeoutTask implements Runnable{

        public final BleCentralCore owner;

        public BluetoothGatt gatt;

        public ConnectionTimeoutTask(BleCentralCore owner, BluetoothGatt gatt){
            this.owner = owner;
            this.gatt = gatt;
        }

        @Override
        public void run() {
            // The timeout is logged in direct mode or when retries remain. With retryCount at 0,
            // the retry call below reports failure without this log line.
            if (owner.directConnect)
                DebugLog.logData("BleCommunicationsCore", "Connection Timeout = " + gatt.getDevice().getAddress());
            else
            if (owner.retryCount >= 1)
                DebugLog.logData("BleCommunicationsCore", "Connection Timeout = " + gatt.getDevice().getAddress());

            // The address is taken before close so it is still available for the retry. The task
            // does not remove its own entries from connectionTimeouts or connectingGatts. So the
            // retry's connectDevice finds the address and checks the system's connected list; with
            // the device absent, it calls startConnectionAttempt, which overwrites both entries.
            String address = gatt.getDevice().getAddress();
            owner.disconnectGatt(gatt);
            // The cache is refreshed between disconnect and close, the same order the disconnect
            // branch of onConnectionStateChange uses for connected gatts.
            owner.refreshDeviceCache(gatt);
            gatt.close();
            gatt = null;
            // Uses the address saved before close; the retry follows the path described above,
            // including the budget check when directConnect is false.
            owner.retryConnection(address);
        }
    }

    public static class ResetTask implements Runnable{

        @Override
        public void run() {
            throw null;
        }
    }

}
