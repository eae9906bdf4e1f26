/*
 * Runs one BLE scan through the default adapter's system scanner. startScan turns each added name,
 * address and service into its own ScanFilter. It then sets scanning, reports onStartScan, arms
 * timeoutTask on the main handler when timeoutInMs is positive, and starts the system scan with
 * scanCallback. Results and failures return through scanCallback, and stopScan, timeoutTask and
 * onScanFailed all cancel the pending timeout and clear scanning. Every listener call goes through
 * deliver, which runs it at once or posts it to the main looper.
 */
package app.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.mivovio.blecommmodule.BluetoothDeviceWrapper;
import com.mivovio.blecommmodule.ScannerModule.interfaces.BleScannerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The scanner behind BleScanner: runs the system's BLE scan with the added name, address and
 * service filters, stops it on request or after timeoutInMs, and reports to the listener.
 */
public class BleScannerCore {

    /**
     * Shared singleton set by getInstance; tests reset it to null to start fresh.
     */
    public static BleScannerCore instance = null;

    public BleScannerCallback listener;
    /** Whether a scan is running. */
    public boolean scanning = false;
    /** When true, callbacks are posted to the main looper, as useMainThread does in BleCentralCore. */
    public boolean useMainThread = false;
    /**
     * Entries are never removed here, so every scan uses all entries added so far.
     */
    public final List<String> deviceNames = new ArrayList<>();
    public final List<String> deviceMacAddresses = new ArrayList<>();
    public final List<UUID> serviceUuids = new ArrayList<>();
    /** Scan timeout in ms; zero or less scans until stopped. */
    public long timeoutInMs = 0;

    /**
     * Bound to the main looper, so timeoutTask and posted callbacks always run on the main thread,
     * whichever thread started the scan.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ends the scan as stopScan does, but reports onScanTimeout instead of onStopScan.
     */
    public final Runnable timeoutTask = () -> {
        stopSystemScan();
        deliver(() -> listener.onScanTimeout());
    };
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDeviceWrapper device = new BluetoothDeviceWrapper(result.getDevice());
            // A result without a scan record reaches the listener with null broadcastData.
            byte[] broadcastData = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            deliver(() -> listener.onScanResult(device, broadcastData));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Cancels the timeout so a failed scan does not also report onScanTimeout later.
            mainHandler.removeCallbacks(timeoutTask);
            scanning = false;
            deliver(() -> listener.onScanFailed(errorCode, "Scan failed, error code = " + errorCode));
        }
    };

    /**
     * The first call creates the instance; later calls return it and ignore their context.
     */
    public static synchronized BleScannerCore getInstance(Context context) {
        if (instance == null) instance = new BleScannerCore();
        return instance;
    }

    /** Starts a scan; with no filter added, every device is reported. */
    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, the failure is reported with
        // SCAN_FAILED_INTERNAL_ERROR and scanning stays false.
        if (adapter == null || !adapter.isEnabled()) {
            deliver(() -> listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, "Bluetooth is not enabled"));
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : deviceNames) filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        for (String address : deviceMacAddresses) filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        for (UUID uuid : serviceUuids) filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());

        // Set and reported before the system scan starts, so results delivered during startScan
        // come after onStartScan.
        scanning = true;
        deliver(() -> listener.onStartScan());
        // A timeout of 5000 fires 5000 ms later on the main looper unless stopSystemScan or
        // onScanFailed removes it first.
        if (timeoutInMs > 0) mainHandler.postDelayed(timeoutTask, timeoutInMs);
        // An empty filter list is passed as null, and the settings are the builder defaults.
        adapter.getBluetoothLeScanner().startScan(filters.isEmpty() ? null : filters,
                new ScanSettings.Builder().build(), scanCallback);
    }

    /** Stops the scan and reports onStopScan. */
    public void stopScan() {
        stopSystemScan();
        deliver(() -> listener.onStopScan());
    }

    /** Stops the system's scan and cancels a pending timeout. */
    public void stopSystemScan() {
        mainHandler.removeCallbacks(timeoutTask);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The system refuses to stop a scan while Bluetooth is off; the scan has ended then anyway.
        if (adapter != null && adapter.isEnabled()) adapter.getBluetoothLeScanner().stopScan(scanCallback);
        // Cleared even when the adapter is off and no stop call was made.
        scanning = false;
    }

    /** Delivers one callback to the listener, if there is one. */
    public void deliver(Runnable callback) {
        // Without a listener the event is dropped, not kept for a listener set later.
        if (listener == null) return;
        // A posted callback runs on a later main-looper turn and reads listener only then.
        if (useMainThread) mainHandler.post(callback);
        else callback.run();
    }
}
