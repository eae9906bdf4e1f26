/*
 * Runs the scanner against Robolectric's BLE scanner shadow, which is preloaded with three
 * advertising peripherals, and checks callbacks, reported addresses and raw records through a
 * Recorder. setUp resets both scanner singletons, enables the adapter and gets a BleScanner from
 * the factory. The shadow hands out its stored results as soon as a scan starts, applying that
 * scan's filters, so assertions made right after startDeviceScan already see them. The timeout
 * test advances the main looper's clock instead.
 */
package com.mivovio.blecommmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ble.scanner.BleScannerCore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.mivovio.blecommmodule.ScannerModule.interfaces.BleScannerCallback;
import com.mivovio.blecommmodule.ScannerModule.scanner.BleScanner;
import com.mivovio.blecommmodule.ScannerModule.scanner.BleScannerFactory;
import com.mivovio.blecommmodule.ScannerModule.scanner.IBleScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    static final String HEART = "AA:BB:CC:DD:EE:01";
    static final String SCALE = "AA:BB:CC:DD:EE:02";
    static final String LAMP = "AA:BB:CC:DD:EE:03";

    /** Records every callback as one line, and the addresses found. */
    static class Recorder implements BleScannerCallback {
        final List<String> events = new ArrayList<>();
        /**
         * A sorted set, so repeated results for one device count once and arrival order does not
         * matter.
         */
        final TreeSet<String> found = new TreeSet<>();
        final List<byte[]> records = new ArrayList<>();

        @Override public void onScanFailed(int errorCode, String error) { events.add("failed " + errorCode); }
        @Override public void onScanResult(BluetoothDeviceWrapper device, byte[] broadcastData) {
            found.add(device.getBluetoothDevice().getAddress());
            records.add(broadcastData);
        }
        @Override public void onScanTimeout() { events.add("timeout"); }
        @Override public void onStopScan() { events.add("stop"); }
        @Override public void onStartScan() { events.add("start"); }
    }

    BluetoothAdapter adapter;
    IBleScanner scanner;
    Recorder recorder;

    @Before
    public void setUp() {
        BleScanner.instance = null;
        BleScannerCore.instance = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = BleScannerFactory.provideInstance(RuntimeEnvironment.getApplication(), BleScanner.class);
        scanner.setOnBLEScanListener(recorder = new Recorder());
        advertise(HEART, "Heart", 0x180d);
        advertise(SCALE, "Scale", 0x181d);
        advertise(LAMP, "Lamp", 0xffe0);
    }

    /** Plays a peripheral: flags, its complete local name and one 16-bit service UUID. */
    static byte[] advertisement(String name, int service) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // Three bytes of flags, two bytes of name header plus the name, and four bytes for the
        // UUID; for "Heart" that is 3 + 2 + 5 + 4 = 14 bytes.
        byte[] record = new byte[3 + 2 + nameBytes.length + 4];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        // Each length byte counts its type byte plus the data, so a five-byte name gets 6.
        record[3] = (byte) (nameBytes.length + 1); record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        int at = 5 + nameBytes.length;
        // The 16-bit UUID is stored low byte first, so 0x181d becomes 0x1d then 0x18.
        record[at] = 3; record[at + 1] = 0x03; record[at + 2] = (byte) service; record[at + 3] = (byte) (service >> 8);
        return record;
    }

    void advertise(String address, String name, int service) {
        // The bytes go through ScanRecord.parseFromBytes, and the test later compares them with
        // what the listener receives; the RSSI is -60 and the timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement(name, service)), -60, 0));
    }

    ShadowBluetoothLeScanner systemScanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void scanWithoutFiltersReportsEveryDeviceWithItsRecord() {
        scanner.startDeviceScan();
        assertTrue(scanner.isScanning());
        assertEquals(Collections.singletonList("start"), recorder.events);
        assertEquals(new TreeSet<>(Arrays.asList(HEART, SCALE, LAMP)), recorder.found);
        // broadcastData carries the advertisement bytes unchanged.
        assertTrue(recorder.records.stream().anyMatch(r -> Arrays.equals(advertisement("Lamp", 0xffe0), r)));
    }

    @Test
    public void addedFiltersDecideWhichDevicesAreReported() {
        scanner.addFilterDeviceName("Heart");
        scanner.startDeviceScan();
        // Only the device advertising the name Heart passes the single name filter.
        assertEquals(Collections.singleton(HEART), recorder.found);
        scanner.stopDeviceScan();

        scanner.addFilterDeviceMacAddress(LAMP);
        scanner.startDeviceScan();
        // The name filter stays in place, so the address filter adds LAMP instead of replacing
        // HEART.
        assertEquals(new TreeSet<>(Arrays.asList(HEART, LAMP)), recorder.found);
        scanner.stopDeviceScan();

        recorder.found.clear();
        // SCALE matches only the service filter, so a device needs to match just one filter to be
        // reported.
        scanner.addFilterDeviceService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
        scanner.startDeviceScan();
        assertEquals(new TreeSet<>(Arrays.asList(HEART, SCALE, LAMP)), recorder.found);
        // One ScanFilter per entry added: one name, one address and one service.
        assertEquals(3, systemScanner().getActiveScans().get(0).scanFilters().size());
    }

    @Test
    public void stopEndsTheSystemScan() {
        scanner.startDeviceScan();
        scanner.stopDeviceScan();
        assertFalse(scanner.isScanning());
        assertTrue(systemScanner().getActiveScans().isEmpty());

        // BleScanner's own stopScan, below, ends the system scan and reports stop just as
        // stopDeviceScan does.
        scanner.startDeviceScan();
        ((BleScanner) scanner).stopScan();
        assertFalse(scanner.isScanning());
        assertTrue(systemScanner().getActiveScans().isEmpty());
        assertEquals(Arrays.asList("start", "stop", "start", "stop"), recorder.events);
    }

    @Test
    public void scanEndsByItselfAfterTheTimeout() {
        scanner.setTimeoutInMs(5000);
        scanner.startDeviceScan();
        // At 4999 ms the scan still runs; the next millisecond fires the timeout, which ends the
        // system scan and reports timeout rather than stop.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertTrue(scanner.isScanning());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(scanner.isScanning());
        assertTrue(systemScanner().getActiveScans().isEmpty());
        assertEquals(Arrays.asList("start", "timeout"), recorder.events);

        // A scan stopped before its timeout does not time out later.
        scanner.startDeviceScan();
        scanner.stopDeviceScan();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("start", "timeout", "start", "stop"), recorder.events);
    }

    @Test
    public void callbacksGoThroughMainLooperWhenAllowed() {
        scanner.allowOperationsOnMainThread(true);
        scanner.startDeviceScan();
        // With main-thread delivery, both the start callback and the results wait in the main
        // looper until it is idled.
        assertTrue(recorder.events.isEmpty());
        assertTrue(recorder.found.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("start"), recorder.events);
        assertEquals(3, recorder.found.size());
    }

    @Test
    public void failedScanAndBluetoothOffReportScanFailed() {
        scanner.startDeviceScan();
        // A failure delivered to the registered callback clears scanning.
        for (ScanCallback callback : systemScanner().getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES);
        }
        assertFalse(scanner.isScanning());

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, no start is reported and the scan fails at once with
        // SCAN_FAILED_INTERNAL_ERROR.
        scanner.startDeviceScan();
        assertFalse(scanner.isScanning());
        assertEquals(Arrays.asList("start", "failed " + ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES,
                "failed " + ScanCallback.SCAN_FAILED_INTERNAL_ERROR), recorder.events);
    }
}
