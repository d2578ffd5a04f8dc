/*
 * Manages one Android BLE central session: scanning, connecting to a device by address, and
 * sending GATT reads and writes one at a time through a queue. After connect(), the GATT callback
 * drives a fixed setup sequence. On link-up it starts a polling loop on an executor and requests
 * the MTU. The first successful MTU result triggers service discovery, and only a successful
 * discovery announces CONNECTED. Callers enqueue operations; the loop hands each to
 * executeRequest, and the matching GATT completion calls onRequestFinished, which clears
 * currentRequest so the next can go. Operations that expect a reply also sit in pendingResponses,
 * where incoming notifications are matched by command code. resetConnection tears all of this down
 * and is reached from the disconnected-state callback, adapter power-off and destroy().
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import app.recorder.HexUtils;
import app.recorder.TaskRunner;

import ble.model.GattOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fields are touched from three sides: caller threads, the loop thread and GATT callbacks.
 * sendData and executeRequest synchronize on this instance, and pendingResponses has its own lock.
 */
public class BleOperation {

    //region STATIC_FINAL
    private final static String LOGTAG = "BluetoothLeOperation";
    //endregion

    //region CallBack
    private Context context;
    /**
     * Default system adapter, which may be null on hardware without Bluetooth. Several methods
     * return false when it is null, and destroy() clears it.
     */
    private BluetoothAdapter adapter;
    /**
     * Receives scan, status, data, battery and RSSI events. It is set through setListener, which
     * also registers or unregisters the adapter state receiver.
     */
    private StatusListener listener = null;
    private BtStateReceiver stateReceiver = null;
    /**
     * Set by a successful startScan and cleared by a successful stopScan, so isScanning reads its
     * presence as "scan running".
     */
    private BluetoothLeScanner scanner = null;
    private ScanResultCallback scanCallback = null;
    /**
     * Filters passed to every startScan; an empty list scans without filtering.
     */
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Every scan uses low-latency mode.
     */
    private final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    //endregion

    //region ConnectionRegion
    private BluetoothGatt gatt;
    /**
     * A new callback object is created on each connect(), and resetConnection drops it.
     */
    private BleOperation.GattCallback gattCallback;
    /**
     * Holds raw integers from three sources: BluetoothStatus values, adapter state broadcasts and
     * GATT newState values. All are mapped back through BluetoothStatus.findStatus. NONE means no
     * connection activity, and getCurrentStatus then falls back to the adapter state.
     */
    private int connectionState = BluetoothStatus.NONE.getStatus();
    /**
     * True from the link-up branch of onConnectionStateChange until resetConnection. isConnected
     * also requires gatt to be non-null.
     */
    private boolean connected = false;
    /**
     * When set, disconnect() skips the DISCONNECTING notice. The disconnected callback then
     * answers any operation pending under code 5, resets the connection and clears this flag
     * without telling the listener.
     */
    boolean connectFailDisconnect = false;
    //endregion

    //region notifyRegion
    private int mtu = 255;
    /**
     * Marks that the first MTU result of this connection has been handled. That first result gates
     * service discovery; later results go to the listener.
     */
    private boolean mtuExchanged = false;
    /**
     * Runs loopTask. It is created at each link-up, and resetConnection shuts it down, which is
     * what makes the loop return.
     */
    private ExecutorService executor;
    /**
     * Operations waiting to be sent. The loop takes from it only while connected and while no
     * request is in flight.
     */
    private final LinkedBlockingQueue<GattOperation> requestQueue = new LinkedBlockingQueue<>();
    /**
     * Operations still waiting for a reply notification, matched by the command codes in
     * getValues(). Scans that remove entries hold synchronized(pendingResponses), because the
     * wrapper only locks single calls.
     */
    private final List<GattOperation> pendingResponses = Collections.synchronizedList(new LinkedList<>());
    /**
     * The single operation in flight; while it is non-null the loop takes nothing new. It is
     * volatile because the loop thread, the GATT callback thread and executeRequest all read and
     * write it.
     */
    private volatile GattOperation currentRequest;
    /**
     * Counts consecutive non-success completions. Any success resets it, and so does any incoming
     * characteristic change.
     */
    private int sendFailCount = 0;
    /**
     * Once sendFailCount exceeds this value, both queues are cleared and the link is dropped. With
     * the default of 5, that happens on the sixth failure in a row.
     */
    private int maxFailCount = 5;
    /**
     * Counts status-133 retries. Only resetConnection clears it.
     */
    private int reconnectCount = 0;
    //endregion

    public BleOperation(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Listens for adapter power-state broadcasts. setListener calls this whenever a non-null
     * listener is set.
     */
    private void registerStateReceiver() {
        this.stateReceiver = new BtStateReceiver();
        IntentFilter actions = new IntentFilter();
        actions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(this.stateReceiver, actions);
    }

    /**
     * Exceptions from unregistering are swallowed, so calling this for a receiver that is already
     * gone does not throw. The field is cleared either way.
     */
    private void unregisterStateReceiver() {
        if (this.stateReceiver != null) {
            try {
                this.context.unregisterReceiver(this.stateReceiver);
            } catch (Exception ex) {
            }
            this.stateReceiver = null;
        }
    }

    /**
     * Reports true between a successful startScan and a successful stopScan.
     */
    boolean isScanning() {
        return this.adapter != null && this.scanner != null;
    }

    /**
     * Requires both an adapter and the system BLE feature flag.
     */
    boolean isBleSupported() {
        return this.adapter != null && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns every connection field to its starting state. It asks for a disconnect, closes the
     * GATT client and shuts down the executor so loopTask exits. Queued, pending and in-flight
     * operations are dropped without calling their callbacks. disconnect() must run first, because
     * it needs gatt and connected still set. mtu is kept.
     */
    void resetConnection() {
        disconnect();
        if (gatt != null)
            gatt.close();
        if (executor != null)
            executor.shutdown();
        sendFailCount = 0;
        reconnectCount = 0;
        executor = null;
        connected = false;
        gatt = null;
        gattCallback = null;
        mtuExchanged = false;
        requestQueue.clear();
        pendingResponses.clear();
        currentRequest = null;
        connectionState = BluetoothStatus.NONE.getStatus();
    }

    /**
     * Both priority requests call gatt directly, so they need a GATT client created by connect().
     */
    public void requestHighPriority() {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    public void requestLowPowerConnection() {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    /**
     * Returns false in five cases: no adapter, a scan already active, BLE unsupported, no scanner
     * available (for example, with the adapter off), or startScan throwing. In the last case the
     * scanner is cleared so a later call can try again. Results arrive in ScanResultCallback.
     */
    boolean startScan() {
        if (this.adapter == null || this.scanner != null) {
            return false;
        }
        if (!this.isBleSupported()) {
            return false;
        }
        this.scanner = this.adapter.getBluetoothLeScanner();
        if (this.scanner == null) {
            return false;
        }
        this.scanCallback = new ScanResultCallback();
        this.logInfo("startScanBLE");
        try {
            this.scanner.startScan(this.scanFilters, this.scanSettings, this.scanCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.scanner = null;
            return false;
        }
        return true;
    }

    /**
     * If stopScan throws, the scanner and callback stay set. isScanning then still reports true,
     * and startScan refuses to start until stopScan succeeds.
     */
    boolean stopScan() {
        if (this.scanner == null) {
            return false;
        }
        this.logInfo("stopScanBLE");
        try {
            this.scanner.stopScan(this.scanCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        this.scanCallback = null;
        this.scanner = null;
        return true;
    }

    /**
     * The value arrives later in onReadRemoteRssi. The return value only says whether the request
     * was accepted.
     */
    boolean readRemoteRssi() {
        if (!this.isConnected()) {
            return false;
        }
        this.logInfo("start readRemoteRssi");
        return this.gatt.readRemoteRssi();
    }

    /**
     * Called only from the first successful MTU result. The outcome arrives in
     * onServicesDiscovered.
     */
    private boolean discoverServices() {
        if (!this.isConnected()) {
            return false;
        }
        this.logInfo("start discoverServices");
        return this.gatt.discoverServices();
    }

    private BluetoothStatus getConnectionStatus() {
        return BluetoothStatus.findStatus(this.connectionState);
    }

    boolean enableAdapter() {
        return this.adapter != null && this.adapter.enable();
    }

    /**
     * Returns null unless both gatt and the connected flag are set.
     */
    BluetoothDevice getConnectedDevice() {
        if (!this.isConnected()) {
            return null;
        }
        return this.gatt.getDevice();
    }

    int getMaxFailCount() {
        return this.maxFailCount;
    }

    /**
     * While connectionState is NONE, this reports the adapter's power state instead, or NONE if
     * there is no adapter.
     */
    public BluetoothStatus getCurrentStatus() {
        if (this.connectionState == BluetoothStatus.NONE.getStatus()) {
            return this.adapter != null ? BluetoothStatus.findStatus(this.adapter.getState()) : BluetoothStatus.NONE;
        }
        return this.getConnectionStatus();
    }

    public boolean isConnected() {
        return this.gatt != null && this.connected;
    }

    boolean isBluetoothEnabled() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    /**
     * Zero or negative input falls back to 5. For example, setMaxFailCount(0) stores 5 and
     * setMaxFailCount(3) stores 3.
     */
    void setMaxFailCount(int failCount) {
        this.maxFailCount = failCount <= 0 ? 5 : failCount;
    }

    /**
     * Returns true without acting when the adapter is already off.
     */
    boolean disableAdapter() {
        return this.adapter != null && (!this.adapter.isEnabled() || this.adapter.disable());
    }

    /**
     * Acts only when connected and not already DISCONNECTING. This only starts the disconnect;
     * teardown happens later in onConnectionStateChange.
     */
    void disconnect() {
        if (this.isConnected()) {
            if (this.getConnectionStatus() != BluetoothStatus.DISCONNECTING) {
                // With connectFailDisconnect set, the state stays as it was, so a repeated call
                // issues gatt.disconnect() again.
                if (!this.connectFailDisconnect) {
                    this.connectionState = BluetoothStatus.DISCONNECTING.getStatus();
                    if (this.listener != null) {
                        this.listener.onStatusChanged(BluetoothStatus.DISCONNECTING);
                    }
                }
                this.logInfo("start disconnect");
                this.gatt.disconnect();
            }
        }
    }

    /**
     * The listener is cleared first, so the disconnect inside resetConnection sends no notice.
     * Afterwards adapter and context are null, so this object cannot connect again.
     */
    void destroy() {
        this.logInfo("--- onDestroy ---");
        this.listener = null;
        this.resetConnection();
        this.unregisterStateReceiver();
        this.adapter = null;
        this.context = null;

    }

    /**
     * The MTU in use (255 until the exchange reports another), sent in handshake one.
     */
    int getDefaultValue() {
        return mtu;
    }

    /**
     * The result arrives in onMtuChanged. The return value only says whether the request was
     * accepted.
     */
    boolean requestMtu(int mtu) {
        if (!this.isConnected()) {
            return false;
        }
        this.logInfo("start requestMtu " + mtu);
        return this.gatt.requestMtu(mtu);
    }

    /**
     * Setting a listener also starts tracking the adapter state; setting null stops it.
     */
    void setListener(StatusListener listener) {
        this.listener = listener;
        if (listener != null) {
            this.registerStateReceiver();
        } else {
            this.unregisterStateReceiver();
        }
    }

    private void logInfo(String message) {
        TntBleLog.i(LOGTAG, message);
    }

    boolean removeScanFilter(ScanFilter filter) {
        return this.scanFilters.remove(filter);
    }

    /**
     * Returns the client configuration descriptor with its current value untouched.
     * prepareDescriptor, by contrast, writes enable or disable bytes into it.
     */
    private BluetoothGattDescriptor getClientConfigDescriptor(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattCharacteristic ch = this.findCharacteristic(serviceUUID, characteristicUUID);
        if (ch == null) {
            return null;
        }
        return ch.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
    }

    private void logWarn(String message) {
        TntBleLog.w(LOGTAG, message);
    }

    void clearScanFilters() {
        this.scanFilters.clear();
    }

    boolean addScanFilter(ScanFilter filter) {
        return this.scanFilters.add(filter);
    }

    //region ConnectionLogic
    void connect(String address) {
        // Empty addresses and an existing live session are rejected with only a log line. The
        // outcome of the attempt arrives in GattCallback.onConnectionStateChange.
        if (TextUtils.isEmpty(address)) {
            this.logWarn("not connect mac isEmpty");
            return;
        }
        if (this.isConnected()) {
            this.logWarn("wifiConnected,not connect:" + address);
            return;
        }
        // Any previous GATT client is closed before a new one is opened, and close failures are
        // ignored.
        if (this.gatt != null) {
            try {
                this.gatt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.gatt = null;
        }
        if (this.gattCallback != null) {
            this.gattCallback = null;
        }
        final BluetoothDevice conBtDevice = this.adapter.getRemoteDevice(address);
        this.logInfo("start connect conBtDevice name:" + conBtDevice.getName() + " mac:" + conBtDevice.getAddress());
        this.gattCallback = new BleOperation.GattCallback();
        // autoConnect is false, so this is a direct connection attempt to this one device.
        this.gatt = conBtDevice.connectGatt(this.context, false, this.gattCallback);
        // CONNECTING is announced only when not already in that state. The status-133 retry sets
        // CONNECTING before calling here, so a retry does not repeat the notice.
        if (this.gatt != null && this.connectionState != BluetoothStatus.CONNECTING.getStatus()) {
            this.connectionState = BluetoothStatus.CONNECTING.getStatus();
            if (this.listener != null) {
                this.listener.onStatusChanged(BluetoothStatus.CONNECTING);
            }
        }
    }

    //endregion

    //region BLEOperation

    boolean enableNotification(ByteArrayHandler resultCallback) {
        // Two effects. The local notification flag on the WIFI_WRITE_UUID characteristic is set
        // now, while the descriptor write is queued for the loop. Returns false when the
        // characteristic or its descriptor is not found.
        GattOperation bean = new GattOperation(GattOperation.OperationType.DescriptorWrite, BleUuids.PEN_SERVICE_UUID, BleUuids.WIFI_WRITE_UUID, true, resultCallback, null);
        bean.setStartTime(System.currentTimeMillis());
        boolean success = this.requestQueue.add(bean);
        BluetoothGattDescriptor descriptor = this.prepareDescriptor(bean.getServiceUuid(), bean.getCharacteristicUuid(), true);
        if (descriptor == null) {
            return false;
        }
        return this.gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true) && success;
    }

    private void logError(String message) {
        TntBleLog.e(LOGTAG, message);
    }

    /**
     * Drops every pending operation whose code list contains the given code. It walks backwards so
     * removals do not shift indexes still to be visited. Removed operations get no callback.
     */
    public void removePendingResponses(int compareValare) {
        synchronized (this.pendingResponses) {
            for (int i = this.pendingResponses.size() - 1; i >= 0; i--) {
                int[] callStr = this.pendingResponses.get(i).getValues();
                if (this.containsCode(callStr, compareValare)) {
                    this.pendingResponses.remove(i);

                    TntBleLog.i(LOGTAG, "removeResponseBean:" + Arrays.toString(callStr));
                }
            }
        }
    }

    /**
     * Queues a characteristic write to WIFI_NOTIFY_UUID; the write itself happens later on the
     * loop thread. Replies arrive as notifications on WIFI_WRITE_UUID. When response is non-null,
     * they are matched to this operation through the codes in cmd.
     */
    public synchronized boolean sendData(int[] cmd, byte[] btArray, ByteArrayHandler resultCallback, BytesReceiver response) {
        TntBleLog.d(LOGTAG, "sendData:" + TntBleCommUtils.getInstance().toHex(btArray));
        return this.enqueueWrite(BleUuids.PEN_SERVICE_UUID, BleUuids.WIFI_NOTIFY_UUID, cmd, btArray, resultCallback, response);
    }

    /**
     * Stamps the start time that isTimedOut measures from. An operation with a response receiver
     * goes into both lists, so its reply can still be matched after the write completes.
     */
    private boolean enqueueWrite(UUID serviceUUID, UUID characteristicUUID, int[] cmd, byte[] btArray, ByteArrayHandler resultCallback, BytesReceiver response) {
        GattOperation bean = new GattOperation(GattOperation.OperationType.CharacteristicWrite, cmd, serviceUUID, characteristicUUID, btArray, resultCallback, response);
        bean.setStartTime(System.currentTimeMillis());
        boolean success = this.requestQueue.add(bean);
        if (response != null) {
            return success && this.pendingResponses.add(bean);
        }
        return success;
    }

    /**
     * Returns null when there is no GATT client, when the service is not among those discovered,
     * or when the characteristic is absent.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        if (this.gatt == null) {
            return null;
        }
        BluetoothGattService service = this.gatt.getService(serviceUUID);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUUID);
    }

    /**
     * Built like enqueueWrite, but the operation has no payload, and the value comes back through
     * the read completion.
     */
    private boolean enqueueRead(UUID serviceUUID, UUID characteristicUUID, int[] cmd, ByteArrayHandler resultCallback, BytesReceiver response) {
        GattOperation request = new GattOperation(GattOperation.OperationType.CharacteristicRead, cmd, serviceUUID, characteristicUUID, null, resultCallback, response);
        request.setStartTime(System.currentTimeMillis());
        boolean success = this.requestQueue.add(request);
        if (response != null) {
            return success && this.pendingResponses.add(request);
        }
        return success;
    }

    /**
     * If the characteristic supports indication, indication is enabled even when notify is also
     * supported. This only sets the value on the descriptor object; nothing reaches the device
     * here.
     */
    private BluetoothGattDescriptor prepareDescriptor(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        BluetoothGattCharacteristic ch = this.findCharacteristic(serviceUUID, characteristicUUID);
        if (ch == null) {
            return null;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            return null;
        }
        int prop = ch.getProperties();
        boolean indicate = (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
        if (enable) {
            descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return descriptor;
    }

    /**
     * Follows the same steps as enableNotification, for the battery level characteristic, and can
     * disable as well as enable.
     */
    boolean setNotification(boolean enable, ByteArrayHandler resultCallback) {
        GattOperation bean = new GattOperation(GattOperation.OperationType.DescriptorWrite, BleUuids.BATTERY_SERVICE_UUID, BleUuids.BATTERY_LEVEL_UUID, enable, resultCallback, null);
        bean.setStartTime(System.currentTimeMillis());
        boolean success = this.requestQueue.add(bean);
        BluetoothGattDescriptor descriptor = this.prepareDescriptor(bean.getServiceUuid(), bean.getCharacteristicUuid(), enable);
        if (descriptor == null) {
            return false;
        }
        return this.gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable) && success;
    }

    boolean enableBatteryNotification(ByteArrayHandler resultCallback) {
        // Queues a one-off read of the battery level characteristic, not a descriptor write. With
        // no response receiver, it never enters pendingResponses.
        return this.enqueueRead(BleUuids.BATTERY_SERVICE_UUID, BleUuids.BATTERY_LEVEL_UUID, new int[]{-1}, resultCallback, null);
    }

    /**
     * Writes at once on the caller's thread, bypassing the queue, currentRequest and the failure
     * counter.
     */
    public boolean writeData(byte[] btArray) {
        BluetoothGattCharacteristic characteristic = this.findCharacteristic(BleUuids.PEN_SERVICE_UUID, BleUuids.WIFI_NOTIFY_UUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(btArray);
        this.logCharacteristic("CharacteristicWrite", characteristic);
        return this.gatt.writeCharacteristic(characteristic);
    }
    //endregion

    //region BleLoop

    private final Runnable loopTask = new Runnable() {
        // Polls every 30 ms and runs at most one GATT operation at a time, because Android rejects
        // a new read or write while one is outstanding.
        public void run() {
            // The outer loop restarts the inner one after any exception. The inner loop returns
            // once the executor is null or shut down.
            while (true) {
                try {
                    while (!(executor == null || executor.isShutdown())) {
                        if (!isConnected() || requestQueue.isEmpty()) {
                            Thread.sleep(30L);
                            continue;
                        }
                        // The next operation is taken only after onRequestFinished has cleared
                        // currentRequest.
                        if (currentRequest == null) {
                            GattOperation operation = requestQueue.take();
                            // False means nothing was sent. If the request was still recorded as
                            // current, it stays there until the timeout check finishes it.
                            if (!executeRequest(operation)) {
                                Thread.sleep(30L);
                            }

                            continue;
                        }
                        // A request with no matching GATT callback before its timeout is finished
                        // with status -98. That counts as a failure and frees the slot.
                        if (currentRequest.isTimedOut()) {
                            onRequestFinished((byte[]) null, -98);
                        }

                        Thread.sleep(30L);
                    }

                    return;
                } catch (Exception ex) {
                    TntBleLog.e(LOGTAG, ex);
                }
            }
        }
    };

    /**
     * Records the request as in flight, then issues the matching GATT call. If Android refuses the
     * call, the request is finished at once with status -99.
     */
    private synchronized boolean executeRequest(GattOperation request) {
        if (isConnected() && request != null) {
            currentRequest = request;
            TntBleLog.i(LOGTAG, HexUtils.toHex(currentRequest.getPayload()) + "-checkRequest-" + Arrays.toString(currentRequest.getValues()));
            switch (request.getType()) {
                case CharacteristicWrite: {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(request.getServiceUuid(), request.getCharacteristicUuid());
                    // Target missing: findPendingRequest runs for each command code, trimming
                    // duplicate pending entries but keeping one. currentRequest stays set, so the
                    // timeout path finishes this request.
                    if (bluetoothGattCharacteristic == null) {
                        int[] values = request.getValues();
                        for (int cmd : values) {
                            findPendingRequest(cmd);
                        }
                        return false;
                    }
                    bluetoothGattCharacteristic.setValue(request.getPayload());
                    logCharacteristic("CharacteristicWrite", bluetoothGattCharacteristic);
                    if (!gatt.writeCharacteristic(bluetoothGattCharacteristic)) {
                        onRequestFinished((byte[]) null, -99);
                    }
                    return true;
                }
                case CharacteristicRead:
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(request.getServiceUuid(), request.getCharacteristicUuid());
                    if (bluetoothGattCharacteristic == null) {
                        int[] values = request.getValues();
                        for (int cmd : values) {
                            findPendingRequest(cmd);
                        }
                        return false;
                    }
                    logCharacteristic("CharacteristicRead", bluetoothGattCharacteristic);
                    if (!gatt.readCharacteristic(bluetoothGattCharacteristic)) {
                        onRequestFinished((byte[]) null, -99);
                    }
                    return true;
                case DescriptorRead:
                    BluetoothGattDescriptor bluetoothGattDescriptor = getClientConfigDescriptor(request.getServiceUuid(), request.getCharacteristicUuid());
                    if (bluetoothGattDescriptor == null) {
                        int[] values = request.getValues();
                        for (int cmd : values) {
                            findPendingRequest(cmd);
                        }
                        return false;
                    }
                    logDescriptor("DescriptorRead", bluetoothGattDescriptor);
                    if (!gatt.readDescriptor(bluetoothGattDescriptor)) {
                        onRequestFinished((byte[]) null, -99);
                    }
                    return true;
                case DescriptorWrite: {
                    BluetoothGattDescriptor bluetoothGattDescriptor1;
                    // When isSent() is true, the descriptor gets enable bytes from
                    // prepareDescriptor. Otherwise its value is replaced with the operation's
                    // payload.
                    if (request.isSent()) {
                        bluetoothGattDescriptor1 = prepareDescriptor(request.getServiceUuid(), request.getCharacteristicUuid(), request.isSent());
                    } else {
                        bluetoothGattDescriptor1 = getClientConfigDescriptor(request.getServiceUuid(), request.getCharacteristicUuid());
                    }
                    if (bluetoothGattDescriptor1 == null) {
                        int[] values = request.getValues();
                        for (int cmd : values) {
                            findPendingRequest(cmd);
                        }
                        return false;
                    }
                    if (!request.isSent())
                        bluetoothGattDescriptor1.setValue(request.getPayload());
                    logDescriptor("DescriptorWrite", bluetoothGattDescriptor1);
                    if (!gatt.writeDescriptor(bluetoothGattDescriptor1)) {
                        onRequestFinished((byte[]) null, -99);
                    }
                    return true;
                }
                // An unhandled type clears the slot at once without calling any callback.
                default:
                    currentRequest = null;
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Finishes the in-flight operation: counts failures, passes bytes and status to its
     * ByteArrayHandler, then clears currentRequest. Example with maxFailCount 5: five failures in
     * a row leave sendFailCount at 5 and nothing more happens. The sixth makes it 6, which exceeds
     * 5, so both queues are emptied, the link is dropped and onConnectionLost fires. That sixth
     * callback still runs.
     */
    private void onRequestFinished(byte[] bytes, int status) {
        // Completions arriving after a reset find no request and are ignored.
        if (currentRequest == null)
            return;
        ByteArrayHandler resultCallback = currentRequest.getStatistics();

        TntBleLog.i(LOGTAG, HexUtils.toHex(currentRequest.getPayload()) + "-callBackRequest:" + Arrays.toString(currentRequest.getValues()) + " status:" + status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            ++sendFailCount;
            TntBleLog.i(LOGTAG, "sendFailCount:" + sendFailCount);
            if (sendFailCount > maxFailCount) {
                requestQueue.clear();
                pendingResponses.clear();
                if (isConnected()) {
                    // This calls gatt.disconnect() directly rather than disconnect(), so no
                    // DISCONNECTING notice is sent. Cleanup follows in onConnectionStateChange.
                    gatt.disconnect();
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                }
            }
        } else sendFailCount = 0;
        if (resultCallback != null) {
            resultCallback.onBytes(bytes, status);
        }
        currentRequest = null;
    }
    //endregion

    //region BLE Receiver
    public interface StatusListener {
        /**
         * Fires when consecutive failures pass maxFailCount, before the disconnect has completed.
         */
        void onConnectionLost();

        void onScanFailed2(int errorCode);

        void onMtuChanged2(int mtu, int status);

        void onScanResult2(ScanResult result);

        void onStatusChanged(BluetoothStatus status);

        /**
         * Receives type-1 packets whose command code matches no pending operation.
         */
        void onDataReceived(byte[] data);

        void onBatteryLevel(int level);

        void onRssiRead(int rssi, int status);
    }

    /**
     * Individual results go to the listener; batch results are only logged.
     */
    private class ScanResultCallback extends ScanCallback {
        private ScanResultCallback() {
        }

        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            logInfo("onBatchScanResults: " + Arrays.deepToString(results.toArray()));
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logError("onScanFailed. errorCode: " + errorCode);
            if (listener != null)
                listener.onScanFailed2(errorCode);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (listener != null)
                listener.onScanResult2(result);
        }
    }

    private class BtStateReceiver extends BroadcastReceiver {
        private BtStateReceiver() {
        }

        /**
         * Writes the adapter state straight into connectionState, replacing any connection status.
         * The listener hears the new state before a reset, which happens only when the adapter
         * turns OFF.
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 is used when the broadcast carries no state extra.
                    final int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    BleOperation.this.connectionState = status;
                    final BluetoothStatus status2 = BluetoothStatus.findStatus(status);
                    BleOperation.this.logInfo("BtStatusReceiver: " + status2.toString());
                    if (BleOperation.this.listener != null)
                        BleOperation.this.listener.onStatusChanged(status2);
                    if (status2 == BluetoothStatus.OFF) {
                        BleOperation.this.resetConnection();
                    }
                }
            }
        }
    }

    //endregion

    //region LoggerMethod
    private void logCharacteristic(String desc, BluetoothGattCharacteristic characteristic) {
        // Hex formatting happens only when debug output is enabled.
        if (TntBleLog.printLog && TntBleLog.logLevel <= Log.DEBUG) {
            TntBleLog.d(LOGTAG, characteristic.getUuid() + " " + desc + " Arrays_value: " + HexUtils.toHex(characteristic.getValue()));
        }
    }


    private void logDescriptor(String desc, BluetoothGattDescriptor descriptor) {
        if (TntBleLog.printLog && TntBleLog.logLevel <= Log.DEBUG) {
            TntBleLog.d(LOGTAG, (descriptor.getCharacteristic().getUuid() + "(" + descriptor.getUuid() + ") " + desc + " Arrays_value: " + HexUtils.toHex(descriptor.getValue())));
        }
    }

    //endregion

    private boolean containsCode(int cmd[], int compareArr) {
        // Linear scan; an empty code array never matches.
        for (int c : cmd) {
            if (c == compareArr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the most recently added pending operation with the given code and removes older
     * entries with the same code; the returned one stays. Example: entries [A(3), B(7), C(3)]
     * searched for 3 are scanned from C backwards. C is returned and A removed, leaving [B, C].
     */
    private GattOperation findPendingRequest(int compareValare) {
        GattOperation res = null;
        synchronized (pendingResponses) {
            for (int i = pendingResponses.size() - 1; i >= 0; i--) {
                int[] cmd = pendingResponses.get(i).getValues();
                if (containsCode(cmd, compareValare)) {
                    if (res == null) {
                        res = pendingResponses.get(i);
                    } else {
                        pendingResponses.remove(i);
                    }
                }
            }
        }
        return res;
    }

    /**
     * The read, write and descriptor completions finish currentRequest only if it has not timed
     * out and targets the same characteristic UUID.
     */
    public class GattCallback extends BluetoothGattCallback {

        private void notifyBatteryLevel(BluetoothGattCharacteristic dataSource) {
            BleOperation.this.listener.onBatteryLevel(dataSource.getIntValue(17, 0));
        }

        private void notifyData(byte[] data) {
            BleOperation.this.listener.onDataReceived(data);
        }

        private static void invokeCallback(BytesReceiver response, byte[] responseForCmd) {
            response.onBytes(responseForCmd);
        }

        /**
         * Any notification resets sendFailCount. Battery level changes go to the listener on a
         * background task. On WIFI_WRITE_UUID the first byte selects the route. Type 1 carries a
         * 16-bit command code matched against pendingResponses. Types 2 and 4 go to the operations
         * pending under codes 29 and 101. Anything else is dropped.
         */
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BleOperation.this.logCharacteristic("onCharacteristicChanged-Thread:" + Thread.currentThread().getName(), characteristic);
            BleOperation.this.sendFailCount = 0;
            if (BleUuids.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                if (BleOperation.this.listener != null) {
                    TaskRunner.runAsync(() -> this.notifyBatteryLevel(characteristic), "batteryLevelUpdate");
                }
            } else {
                byte[] responseForCmd = characteristic.getValue();
                if (!BleUuids.WIFI_WRITE_UUID.equals(characteristic.getUuid()) || responseForCmd == null || responseForCmd.length <= 0) {
                    TntBleLog.i(LOGTAG, "characteristic value == null");
                    return;
                }

                int pktType = TntBleCommUtils.getInstance().readUInt8(responseForCmd, 0);
                switch (pktType) {
                    case 1:
                        // The command code is read as unsigned 16 bits starting at offset 1.
                        int cmdBean = TntBleCommUtils.getInstance().readUInt16(responseForCmd, 1);
                        GattOperation resource = null;

                        TntBleLog.i(LOGTAG, "cmd type:" + cmdBean);
                        resource = findPendingRequest(cmdBean);
                        // Unmatched replies count as unsolicited data and reach onDataReceived on
                        // a background task.
                        if (resource == null) {
                            if (BleOperation.this.listener != null) {
                                TaskRunner.runAsync(() -> this.notifyData(responseForCmd), "bleNotify");

                            }
                            return;
                        } else {
                            // These commands stay registered for further responses
                            if (cmdBean != 0x0B && cmdBean != 0x13 && cmdBean != 0x1A && cmdBean != 0x1C && cmdBean != 0x23 && cmdBean != 0x32 && cmdBean != 0x34 && cmdBean != 0x3D) {
                                // Every code not in that list gets one reply only: its entry is
                                // removed when the first reply arrives.
                                pendingResponses.remove(resource);
                            }
                            BytesReceiver response = resource.getResponse();
                            if (response != null) {
                                TntBleLog.i(LOGTAG, "onCallback: " + cmdBean);
                                // Codes in this list, which also includes 0x14, are delivered on
                                // the callback thread, in arrival order. Other codes are
                                // dispatched through TaskRunner.runAsync.
                                if (cmdBean != 0x0B && cmdBean != 0x1A && cmdBean != 0x1C && cmdBean != 0x23 && cmdBean != 0x32 && cmdBean != 0x34  && cmdBean != 0x3D && cmdBean != 0x13 && cmdBean != 0x14  ) {
                                    TaskRunner.runAsync(() -> invokeCallback(response, responseForCmd), cmdBean + "-onCallback");
                                } else {
                                    response.onBytes(responseForCmd);
                                }
                            }
                            return;
                        }
                    case 2:
                        // findPendingRequest keeps the entry it returns, so every type-2 packet
                        // reaches the same receiver until it is removed elsewhere.
                        GattOperation resource2 = findPendingRequest(29);
                        if (resource2 != null) {
                            BytesReceiver response = resource2.getResponse();
                            if (response != null) {
                                response.onBytes(responseForCmd);
                            }
                        } else {
                            BleOperation.this.logWarn("File Sync Callback is Null");
                        }
                        return;
                    case 3:
                    default:
                        return;
                    case 4:
                        // Type-4 packets are handled the same way, through the operation pending
                        // under code 101.
                        GattOperation fileSyncRequestBean = findPendingRequest(101);
                        if (fileSyncRequestBean != null) {
                            BytesReceiver response = fileSyncRequestBean.getResponse();
                            if (response != null) {
                                response.onBytes(responseForCmd);
                            }
                        } else {
                            BleOperation.this.logWarn("Ble Rate Test Callback is Null");
                        }
                        return;
                }
            }
        }

        /**
         * Completions are ignored once the request has timed out, because the loop has already
         * finished it. They are also ignored when they belong to another characteristic.
         */
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicRead(gatt, characteristic, status);
            BleOperation.this.logCharacteristic("onCharacteristicRead: " + status, characteristic);
            if (currentRequest != null && !currentRequest.isTimedOut() && Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                onRequestFinished(characteristic.getValue(), status);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleOperation.this.logCharacteristic("onCharacteristicWrite: " + status, characteristic);
            if (currentRequest != null && !currentRequest.isTimedOut() && Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                onRequestFinished(characteristic.getValue(), status);
            }
        }

        /**
         * Repeated reports of the same state are ignored. newState 2 starts the loop, sets
         * connected and requests the MTU, then returns before the listener hears anything;
         * CONNECTED is announced later from onServicesDiscovered. newState 0 resets the
         * connection. Other states are only forwarded.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            final BluetoothStatus newStatus = BluetoothStatus.findStatus(newState);
            BleOperation.this.logInfo("onConnectionStateChange:" + "errorCode: " + status + " newState: " + newStatus + " isConnectFailUseDisConnect:" + connectFailDisconnect);
            if (BleOperation.this.connectionState == newState) {
                return;
            }
            BleOperation.this.connectionState = newState;
            switch (newState) {
                case 0:
                    // With connectFailDisconnect set, the operation pending under code 5 gets an
                    // empty reply, and the connection is reset with no listener notice.
                    if (connectFailDisconnect) {
                        GattOperation depairBleRequestBean = findPendingRequest(5);
                        if (depairBleRequestBean != null) {
                            android.util.Log.i("BluetoothLeOperation", "depair bleRequestBean != null");
                            BytesReceiver response = depairBleRequestBean.getResponse();
                            if (response != null) {
                                android.util.Log.i("BluetoothLeOperation", "depair response != null");
                                response.onBytes(new byte[]{});
                            }
                        } else {
                            android.util.Log.i("BluetoothLeOperation", "depair bleRequestBean == null");
                        }
                        resetConnection();
                        connectFailDisconnect = false;
                        return;
                    }

                    // GATT error 133: retry connecting up to five times
                    if (status == 133) {
                        // Each retry sets CONNECTING, so connect() skips its notice, and returns
                        // before the listener hears the disconnect. The sixth consecutive 133
                        // falls through to the reset below, which clears reconnectCount.
                        reconnectCount++;
                        logWarn("reconnectBleCount:" + reconnectCount);
                        if (reconnectCount <= 5) {
                            if (BleOperation.this.gatt != null) {
                                BleOperation.this.connectionState = BluetoothStatus.CONNECTING.getStatus();
                                BleOperation.this.connect(BleOperation.this.gatt.getDevice().getAddress());
                                return;
                            } else {
                                logWarn("bluetoothGatt is null");
                            }
                        }
                    } else {
                        // Any other disconnect also answers a pending code-5 operation with an
                        // empty array before the reset.
                        GattOperation depairBleRequestBean = findPendingRequest(5);
                        if (depairBleRequestBean != null) {
                            android.util.Log.i("BluetoothLeOperation", "depair bleRequestBean != null");
                            BytesReceiver response = depairBleRequestBean.getResponse();
                            if (response != null) {
                                android.util.Log.i("BluetoothLeOperation", "depair response != null");
                                response.onBytes(new byte[]{});
                            }
                        } else {
                            android.util.Log.i("BluetoothLeOperation", "depair bleRequestBean == null");
                        }
                    }

                    // After the reset, the listener is told the new state below.
                    resetConnection();
                    break;
                case 1:
                default:
                    break;
                case 2:
                    // A fresh executor is made for each connection, and the loop starts before
                    // connected is set. The loop waits while isConnected is false.
                    BleOperation.this.executor = TaskRunner.newExecutor("ble-loops");
                    BleOperation.this.executor.execute(BleOperation.this.loopTask);
                    BleOperation.this.connected = true;
                    // If the MTU request cannot even be sent, the connection is abandoned.
                    if (!BleOperation.this.requestMtu(BleOperation.this.mtu)) {
                        BleOperation.this.disconnect();
                    }
                    return;
            }
            if (BleOperation.this.listener != null) {
                BleOperation.this.listener.onStatusChanged(newStatus);
            }
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            BleOperation.this.logDescriptor("onDescriptorRead: " + status, descriptor);

            if (currentRequest != null && !currentRequest.isTimedOut() && Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                onRequestFinished(descriptor.getValue(), status);
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleOperation.this.logDescriptor("onDescriptorWrite: " + status, descriptor);

            if (currentRequest != null && !currentRequest.isTimedOut() && Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                onRequestFinished(descriptor.getValue(), status);
            }
        }

        /**
         * The first result after link-up decides setup: failure disconnects, and success sets
         * mtuExchanged and starts service discovery. Later results only update mtu on success and
         * are forwarded to the listener.
         */
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BleOperation.this.logInfo("" + mtu + " status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                BleOperation.this.mtu = mtu;
            if (!BleOperation.this.mtuExchanged) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    BleOperation.this.disconnect();
                    return;
                }
                BleOperation.this.mtuExchanged = true;
                if (!BleOperation.this.discoverServices()) {
                    BleOperation.this.disconnect();
                }
            } else if (BleOperation.this.listener != null) {
                BleOperation.this.listener.onMtuChanged2(mtu, status);
            }
        }

        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            BleOperation.this.logInfo("" + txPhy + "" + rxPhy + " status:" + status);
        }

        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            BleOperation.this.logInfo("" + txPhy + "" + rxPhy + " status:" + status);
        }

        /**
         * Forwarded whatever the status, so listeners should check it before using rssi.
         */
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            BleOperation.this.logInfo("onReadRemoteRssi: " + rssi + " status: " + status);
            if (BleOperation.this.listener != null) {
                BleOperation.this.listener.onRssiRead(rssi, status);
            }
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            BleOperation.this.logInfo("onReliableWriteCompleted: " + status);
        }


        /**
         * Final setup step. The loop has been running since link-up, but findCharacteristic finds
         * nothing until discovery succeeds. A failure here disconnects instead of announcing
         * CONNECTED.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BleOperation.this.logInfo("onServicesDiscovered status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleOperation.this.disconnect();
            } else {
                BleOperation.this.connectionState = BluetoothStatus.CONNECTED.getStatus();
                if (BleOperation.this.listener != null) {
                    BleOperation.this.listener.onStatusChanged(BluetoothStatus.CONNECTED);
                }
            }
        }

    }
    //endregion
}
