// Stand-in of the pen device: the LE scanner shadow that lets a starting scan see the stand-in pens' advertisements.
package standin.pen;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/** Robolectric's scanner replays only results added before a scan; this adds the pens' current advertisements. */
@Implements(BluetoothLeScanner.class)
public class ShadowPenLeScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (PenDevice pen : PenHost.all()) PenHost.deliver(pen, filters, callback);
    }
}
