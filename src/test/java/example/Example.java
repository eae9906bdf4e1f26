/*
 * Drives a BLE client library end to end against Robolectric's simulated Bluetooth stack. Two fake
 * peripherals advertise, a scanner filtered by name reports a device, and the central manager
 * connects, writes, reads, enables notifications and disconnects. Each callback only prints a
 * line, so the test passes as long as nothing throws. The scan callback stores the address in
 * found, and every later central call uses that address. The peripheral's side, its GATT service
 * and one notification, is played by hand through the shadows once connect has created the gatt
 * object.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.mivovio.blecommmodule.BluetoothDeviceWrapper;
import com.mivovio.blecommmodule.Centralmodule.centralManager.BleCentralManagerFactory;
import com.mivovio.blecommmodule.Centralmodule.centralManager.IBleCentralManager;
import com.mivovio.blecommmodule.Centralmodule.interfaces.BleCentralManagerCallbacks;
import com.mivovio.blecommmodule.ScannerModule.interfaces.BleScannerCallback;
import com.mivovio.blecommmodule.ScannerModule.scanner.BleScanner;
import com.mivovio.blecommmodule.ScannerModule.scanner.BleScannerFactory;
import com.mivovio.blecommmodule.ScannerModule.scanner.IBleScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * An app's side of a conversation with a thermometer: scan for it by name, connect, write, read,
 * get one notification, disconnect. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The same SERVICE and TEMPERATURE pair addresses every write, read and notification request
     * below.
     */
    static final UUID SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    static final UUID TEMPERATURE = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Address of the last device reported by onScanResult; it stays null if no result arrives
     * before connect reads it.
     */
    String found;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Robolectric's shadows play the Bluetooth stack and two advertising peripherals.
        shadowOf(adapter).setEnabled(true);
        // Both devices are queued as scan results and differ only in address and name.
        advertise(adapter, "AA:BB:CC:00:00:01", "Lamp");
        advertise(adapter, "AA:BB:CC:00:00:02", "Thermo");

        IBleScanner scanner = BleScannerFactory.provideInstance(context, BleScanner.class);
        scanner.setOnBLEScanListener(new BleScannerCallback() {
            @Override public void onScanFailed(int errorCode, String error) { print("scan failed: " + error); }
            @Override public void onScanResult(BluetoothDeviceWrapper device, byte[] broadcastData) {
                found = device.getBluetoothDevice().getAddress();
                print("scan result: " + found + ", " + broadcastData.length + " bytes of advertisement");
            }
            @Override public void onScanTimeout() { print("scan timed out"); }
            @Override public void onStopScan() { print("scan stopped"); }
            @Override public void onStartScan() { print("scan started"); }
        });
        // The filter is added before startDeviceScan so it applies for the whole scan.
        scanner.addFilterDeviceName("Thermo");
        scanner.startDeviceScan();
        scanner.stopDeviceScan();

        IBleCentralManager central = BleCentralManagerFactory.provideInstance(context);
        central.setOnBluetoothCentralListener(new BleCentralManagerCallbacks() {
            @Override public void onDeviceDisconnected(String address, int status) { print("disconnected: " + address + ", status " + status); }
            @Override public void onDeviceConnectionFailed(String address) { print("connection failed: " + address); }
            @Override public void onDeviceConnectedAndReadyToCommunicate(String address, List<BluetoothGattService> services) {
                print("ready: " + address + ", " + services.size() + " service(s)");
            }
            @Override public void onCharacteristicWrite(String address, UUID s, UUID c, byte[] data) { print("written: " + text(data)); }
            @Override public void onCharacteristicUpdate(String address, UUID s, UUID c, byte[] data) { print("value: " + text(data)); }
            @Override public void onNotificationEnabled(String address, UUID s, UUID c) { print("notifications on"); }
        });
        central.connect(found);

        // The thermometer accepts the connection and offers its service.
        BluetoothGattCharacteristic temperature = new BluetoothGattCharacteristic(TEMPERATURE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        temperature.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(temperature);
        // Takes the first gatt object the shadow recorded for this device, which connect is
        // expected to have created; if there is none, get(0) throws IndexOutOfBoundsException.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(found)).getBluetoothGatts().get(0);
        // The service and notification permission are set on the shadow before notifyConnection,
        // so both are in place when the connection is reported to the central.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(temperature);
        shadowOf(gatt).notifyConnection(found);

        // These requests come after the connection is reported; values are UTF-8 text so the
        // callbacks can print them through text().
        central.sendData(found, SERVICE, TEMPERATURE, "21.5".getBytes(StandardCharsets.UTF_8));
        central.readData(found, SERVICE, TEMPERATURE);
        central.enableNotification(found, SERVICE, TEMPERATURE);

        // The thermometer notifies a new temperature.
        byte[] changed = "22.0".getBytes(StandardCharsets.UTF_8);
        // The stored value is updated first so it matches the bytes passed to
        // onCharacteristicChanged. That method is called directly on the callback the central
        // registered with the gatt, as the stack would do on a notification.
        temperature.setValue(changed);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, temperature, changed);

        central.disconnect(found);
    }

    /** An advertisement that carries only the device's complete local name. */
    static void advertise(BluetoothAdapter adapter, String address, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        // The length byte counts the type byte plus the name: "Thermo" is 6 UTF-8 bytes, so record
        // is 8 bytes long and record[0] is 7.
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        // The result carries an RSSI of -60 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0));
    }

    /**
     * Decodes with the same charset used to encode the written and notified values, so the bytes
     * of "21.5" print back as 21.5.
     */
    static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    static void print(String line) {
        // The prefix marks the example's lines among other test output.
        System.out.println("[example] " + line);
    }
}
