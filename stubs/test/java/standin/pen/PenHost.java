// Stand-in of the pen device: the registry of stand-in pens the Robolectric Bluetooth shadows (ShadowPenGatt, ShadowPenLeScanner) host.
package standin.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Pens in radio range: scans see their advertisements, connectGatt to their address reaches them. */
public final class PenHost {
    private static final Map<String, PenDevice> PENS = new ConcurrentHashMap<>();

    private PenHost() {
    }

    /** Puts a pen in range of a phone with BLE; a scan running now sees it at once, later scans when they start. */
    public static PenDevice add(PenDevice pen) {
        PENS.put(pen.mac.toUpperCase(), pen);
        hasBle();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner s = Shadow.extract(scanner);
            for (ShadowBluetoothLeScanner.ScanParams p : s.getActiveScans()) deliver(pen, p.scanFilters(), p.scanCallback());
        }
        return pen;
    }

    /** The phone has BLE hardware (Robolectric's package manager lacks the feature by default). */
    public static void hasBle() {
        Context c = RuntimeEnvironment.getApplication();
        ((ShadowPackageManager) Shadow.extract(c.getPackageManager())).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Bluetooth switched on. */
    public static void bluetoothOn() {
        hasBle();
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
    }

    /** Takes every pen out of range and stops it. */
    public static void clear() {
        for (PenDevice p : PENS.values()) p.shutdown();
        PENS.clear();
    }

    static PenDevice find(String address) {
        return address == null ? null : PENS.get(address.toUpperCase());
    }

    static Collection<PenDevice> all() {
        return new ArrayList<>(PENS.values());
    }

    /** The scan result Android's stack would build from the pen's advertisement. */
    public static ScanResult scanResult(PenDevice pen) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pen.mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(pen.name);
        try {
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) pen.advertisement());
            return new ScanResult(device, record, -52, SystemClock.elapsedRealtimeNanos());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void deliver(PenDevice pen, List<ScanFilter> filters, android.bluetooth.le.ScanCallback callback) {
        if (callback == null) return;
        ScanResult r = scanResult(pen);
        boolean match = filters == null || filters.isEmpty();
        if (!match) for (ScanFilter f : filters) match |= f.matches(r);
        if (match) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }
}
