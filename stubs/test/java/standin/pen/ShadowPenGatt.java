// Stand-in of the pen device: the GATT shadow that connects the app's BluetoothGatt to a stand-in pen (PenHost) and answers through its callback.
package standin.pen;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * For a device address that PenHost knows, every GATT call the SDK makes reaches the pen, and the
 * callbacks come back on the pen's thread as a real stack delivers them (write ack before answer).
 * Other addresses keep Robolectric's behaviour.
 */
@Implements(BluetoothGatt.class)
public class ShadowPenGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt real;
    private PenDevice pen;
    private BluetoothGattCallback cb;
    private BluetoothGattService service;
    private volatile boolean up;
    private PenDevice.Link link;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        PenDevice p = PenHost.find(real.getDevice().getAddress());
        if (p == null || callback == null || pen != null) return;
        pen = p;
        cb = callback;
        service = new BluetoothGattService(PenDevice.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(PenDevice.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        service.addCharacteristic(characteristic(PenDevice.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false));
        BluetoothGattService battery = new BluetoothGattService(PenDevice.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(PenDevice.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        addDiscoverableService(service);
        addDiscoverableService(battery);
        link = (uuid, value) -> {
            if (!up) return;
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            c.setValue(value);
            cb.onCharacteristicChanged(real, c, value);
        };
        p.setLink(link);
        p.postDelayed(() -> {
            up = true;
            cb.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, 2);
        }, 100);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) c.addDescriptor(new BluetoothGattDescriptor(PenDevice.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (pen == null) {
            super.disconnect();
        } else if (up) {
            up = false;
            pen.disconnected(link);
            pen.post(() -> cb.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, 0));
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (pen != null && up) {
            up = false;
            pen.disconnected(link);
        }
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        if (pen == null) return super.requestMtu(mtu);
        int granted = Math.min(mtu, 517);
        pen.onMtu(granted);
        pen.post(() -> cb.onMtuChanged(real, granted, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (pen == null) return super.discoverServices();
        pen.post(ShadowPenGatt.super::discoverServices);
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return pen != null || super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (pen == null) return super.writeDescriptor(descriptor);
        // The descriptor write is acknowledged with success, but nothing is passed to the pen. On
        // a real stack the write goes to the remote device, so a subscription takes effect only
        // once that write is done. Here the pen's notifications flow through the link from the
        // moment the connection is up.
        pen.post(() -> cb.onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (pen == null) return super.writeDescriptor(descriptor, value);
        descriptor.setValue(value);
        return writeDescriptor(descriptor) ? 0 : 201;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (pen == null) return super.readCharacteristic(characteristic);
        byte[] value = pen.onRead(characteristic.getUuid());
        if (value == null) return false;
        pen.post(() -> {
            characteristic.setValue(value);
            cb.onCharacteristicRead(real, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // This stub accepts any number of overlapping writes and reads. It acknowledges each one
        // separately. A real BluetoothGatt allows only one outstanding operation at a time, and
        // refuses a new one while another is pending.
        if (pen == null) return super.writeCharacteristic(characteristic);
        if (!up) return false;
        byte[] value = characteristic.getValue();
        pen.post(() -> cb.onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS));
        pen.onWrite(characteristic.getUuid(), value);
        return true;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (pen == null) return super.writeCharacteristic(characteristic, value, writeType);
        characteristic.setValue(value);
        return writeCharacteristic(characteristic) ? 0 : 201;
    }
}
