package app.recorder;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

/**
 * Turns an advertisement into a BleDevice. The pen puts its identity in the manufacturer-specific
 * data; the company id is the manufacturer code and the data is, little-endian:
 * [projectCode u32][versionType char][versionCode u16][portVersion u8][bindInfo u8][serial number, ASCII].
 * Fields the data does not hold stay 0 or empty.
 */
public class ScanResultConverter {

    private ScanResultConverter() {
    }

    public static BleDevice toBleDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = record != null ? record.getDeviceName() : null;
        if (name == null && device != null) {
            name = device.getName();
        }
        int manufacturerCode = 0;
        long projectCode = 0;
        String versionType = "";
        int versionCode = 0;
        int portVersion = 0;
        int bindInfo = 0;
        String serialNumber = "";
        SparseArray<byte[]> data = record != null ? record.getManufacturerSpecificData() : null;
        if (data != null && data.size() > 0) {
            manufacturerCode = data.keyAt(0);
            byte[] bytes = data.valueAt(0);
            TntBleCommUtils utils = TntBleCommUtils.getInstance();
            if (bytes != null && bytes.length >= 9) {
                projectCode = utils.readUInt32(bytes, 0);
                versionType = new String(bytes, 4, 1, StandardCharsets.US_ASCII);
                versionCode = utils.readUInt16(bytes, 5);
                portVersion = utils.readUInt8(bytes, 7);
                bindInfo = utils.readUInt8(bytes, 8);
                serialNumber = new String(bytes, 9, bytes.length - 9, StandardCharsets.US_ASCII).trim();
            }
        }
        return new BleDevice(name, device != null ? device.getAddress() : null, result.getRssi(),
                manufacturerCode, projectCode, versionType, versionCode, serialNumber, bindInfo, portVersion);
    }
}
