package com.torsatec.penblesdk;

import androidx.annotation.NonNull;

import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;

/**
 * 蓝牙硬件代理监听器
 */
public interface BleAgentListener {

    /**
     * 扫描到Ble设备时回调该方法
     *
     * @param device 扫描到的设备信息
     */
    void scanBaleDeviceReceiver(@NonNull BleDevice device);

    /**
     * 开启蓝牙扫描动作失败时，回调该方法
     *
     * @param reason 失败的原因
     */
    void scanFail(@NonNull Constants.ScanFailed reason);

    /**
     * 蓝牙开启或关闭时回调该方法
     *
     * @param newStatus 蓝牙硬件开启状态
     */
    void btStatusChange(@NonNull BluetoothStatus newStatus);

    /**
     * 手用蓝牙BLE连接失败时回调该方法
     *
     * @param reason 失败的原因
     */
    void bleConnectFail(@NonNull Constants.ConnectBleFailed reason);

    /**
     * 连接后发送信令给硬件操作时，回调该方法
     *
     * @param rsp 回调响应的实体
     */

    void deviceOpRecordStart(@NonNull RecordStartRsp rsp);

    /**
     * 连接后发送信令给硬件操作时，回调该方法
     *
     * @param rsp 回调响应的实体
     */
    void deviceOpRecordStop(@NonNull RecordStopRsp rsp);

    /**
     * 连接后发送信令给硬件操作时，回调该方法
     *
     * @param rsp 回调响应的实体
     */
    void deviceOpStorageRsp(@NonNull StorageRsp rsp);


    /**
     * 连接后发送信令获取硬件实时状态时，回调该方法
     *
     * @param rsp 回调响应的实体
     */
    void deviceStatusRsp(@NonNull GetStateRsp rsp);

    /**
     * 硬件广播FotaProgress时，回调该方法
     *
     * @param rsp 硬件响应的实体
     */
    void deviceFotaResult(@NonNull AppFotaPushRsp rsp);

    /**
     * 与硬件MTU修改生效时，回调该方法
     *
     * @param newMtu 新的MTU数据
     * @param isOk   修改是否生效
     */
    void mtuChange(int newMtu, boolean isOk);

    /**
     * 多次发送失败而断开连接时，回调该方法
     */
    void sendMoreFailDisconnect();

    /**
     * 握手等待确认时，回调该方法
     */
    void handshakeWaitSure(long max);

    /**
     * 通过打开与硬件的RSSI订阅后，硬件上报新的RSSI时回调该方法
     *
     * @param rssi rssi新的值
     */
    void rssiChange(int rssi);

    /**
     * 硬件电量改变,电池电量
     *
     * @param newLevel 电量变化的新值
     */
    void batteryLevelUpdate(int newLevel);

    /**
     * 硬件充电状态发生改变时，回调该方法
     *
     * @param isCharging true为处于充电状态，否则为false
     */
    void chargingStatusChange(boolean isCharging);

}
