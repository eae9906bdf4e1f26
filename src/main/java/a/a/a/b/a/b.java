package a.a.a.b.a;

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
 * service filters, stops it on request or after the timeout p, and reports to the listener e.
 */
public class b {

    public static b q = null;

    public BleScannerCallback e;
    /** Whether a scan is running. */
    public boolean g = false;
    /** When true, callbacks are posted to the main looper, as useMainThread does in BleCentralCore. */
    public boolean h = false;
    public final List<String> l = new ArrayList<>();
    public final List<String> m = new ArrayList<>();
    public final List<UUID> n = new ArrayList<>();
    /** Scan timeout in ms; zero or less scans until stopped. */
    public long p = 0;

    public final Handler i = new Handler(Looper.getMainLooper());
    public final Runnable k = () -> {
        d();
        c(() -> e.onScanTimeout());
    };
    public final ScanCallback j = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDeviceWrapper device = new BluetoothDeviceWrapper(result.getDevice());
            byte[] broadcastData = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            c(() -> e.onScanResult(device, broadcastData));
        }

        @Override
        public void onScanFailed(int errorCode) {
            i.removeCallbacks(k);
            g = false;
            c(() -> e.onScanFailed(errorCode, "Scan failed, error code = " + errorCode));
        }
    };

    /**
     * The first call creates the instance; later calls return it and ignore their context.
     */
    public static synchronized b a(Context context) {
        if (q == null) q = new b();
        return q;
    }

    /** Starts a scan; with no filter added, every device is reported. */
    public void f() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            c(() -> e.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, "Bluetooth is not enabled"));
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : l) filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        for (String address : m) filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        for (UUID uuid : n) filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());

        g = true;
        c(() -> e.onStartScan());
        if (p > 0) i.postDelayed(k, p);
        adapter.getBluetoothLeScanner().startScan(filters.isEmpty() ? null : filters,
                new ScanSettings.Builder().build(), j);
    }

    /** Stops the scan and reports onStopScan. */
    public void g() {
        d();
        c(() -> e.onStopScan());
    }

    /** Stops the system's scan and cancels a pending timeout. */
    public void d() {
        i.removeCallbacks(k);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The system refuses to stop a scan while Bluetooth is off; the scan has ended then anyway.
        if (adapter != null && adapter.isEnabled()) adapter.getBluetoothLeScanner().stopScan(j);
        g = false;
    }

    /** Delivers one callback to the listener, if there is one. */
    public void c(Runnable callback) {
        if (e == null) return;
        if (h) i.post(callback);
        else callback.run();
    }
}
