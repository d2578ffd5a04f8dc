/*
 * Callback contract through which the Bluetooth side reports events. These cover scan results,
 * handshake and connection progress, battery, charging, signal strength, motor and MTU changes,
 * and the typed response objects for state, storage, record start and stop, FOTA push and
 * Bluetooth-close commands. Apart from the two scan callbacks, every method takes the device's
 * snNumber string as its first argument, so one listener can serve several devices.
 */
package com.torsatec.penblesdk.impl.ble;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BtCloseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;

public interface BleAgentListener {

    /**
     * 设备扫描失败
     *
     * @param code 失败原因
     */
    void scanFail(Constants.ScanFailed code);

    void scanBleDeviceReceiver(BleDevice bleDevice);

    void handshakeWaitSure(String snNumber, long delSecond);

    /**
     * The reason arrives as a Constants.ConnectBleFailed value rather than a code number.
     */
    void bleConnectFail(String snNumber, Constants.ConnectBleFailed code);

    void batteryLevelUpdate(String snNumber, int batterly);


    void chargingStatusChange(String snNumber, boolean isCharging);


    void rssiChange(String snNumber, int rssi);

    void motorStatus(String snNumber, int status);

    void deviceStatusRsp(String snNumber, GetStateRsp getStateRsp);

    void deviceFotaResult(String snNumber, AppFotaPushRsp appFotaPushRsp);

    void deviceOpStorageRsp(String snNumber, StorageRsp storageRsp);

    void deviceOpRecordStart(String snNumber, RecordStartRsp recordStartRsp);

    void deviceOpRecordStop(String snNumber, RecordStopRsp recordStopRsp);

    void deviceSwitchWifiMode(String snNumber, BtCloseRsp btCloseRsp);

    void btStatusChange(String snNumber, BluetoothStatus bluetoothStatus);


    void sendMoreFailDisconnect(String snNumber);

    /**
     * The MTU comes with a success flag, so an implementation should check isSuccess before
     * relying on mtu.
     */
    void mtuChange(String snNumber, int mtu, boolean isSuccess);
}
