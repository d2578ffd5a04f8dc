/*
 * Declares the contract for an agent that talks to the pen device over Wi-Fi, extending IAgent
 * with Wi-Fi radio control, connection, scanning and device file commands. Unlike the BLE agent,
 * each device request takes only an AgentCallback.OnResponseWifi<T>, with no OnRequest callback.
 * File sync, stop and delete are all keyed by a long sessionId and an int type.
 */
package com.torsatec.penblesdk.core;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.WifiStatus;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileDeleteRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncContentRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncStatusRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncStopRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetDeviceLogRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetFileListRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.SpeedTestRsp;
import com.torsatec.penblesdk.impl.wifi.WifiAgentListener;

import java.util.List;

public interface IWifiAgent extends IAgent {

    void setListener(WifiAgentListener listener);

    boolean isWifiEnabled();

    int getBatteryVoltage();

    int getBatteryLevel();

    boolean isCharging();

    String getDeviceSn();

    BleDevice getCurrBleDevice();

    WifiInfo getCurrWifiInfo();

    /**
     * The method name is kept as written.
     */
    WifiStatus getWifiStatue();

    boolean setWifiEnabled(boolean enabled);

    boolean isWifiConnected();

    boolean isClientConnected();

    void getDeviceLog(boolean clear, AgentCallback.OnResponseWifi<GetDeviceLogRsp> response);

    void getFileList(long ts, boolean includeAll, AgentCallback.OnResponseWifi<GetFileListRsp> response);

    void speedTest(boolean isUpload, int time, AgentCallback.OnResponseWifi<SpeedTestRsp> response);

    /**
     * Takes two callbacks, one for FileSyncStatusRsp replies and one for FileSyncContentRsp
     * content, with start and end positions as ints.
     */
    void fileSyncStart(long sessionId, int type, int startPosition, int endPosition, AgentCallback.OnResponseWifi<FileSyncStatusRsp> response, AgentCallback.OnResponseWifi<FileSyncContentRsp> contentResponse);

    void fileSyncStop(long sessionId, int type, AgentCallback.OnResponseWifi<FileSyncStopRsp> response);

    void fileDelete(long sessionId, int type, AgentCallback.OnResponseWifi<FileDeleteRsp> response);

    /**
     * Three connectWifi overloads exist: this one with ip, password and two serial numbers; one
     * adding a device and an int category; and one taking a BleDevice.
     */
    void connectWifi(String ip, String pwd, String severSn, String clientSn);

    void connectWifi(String device, String ip, String pwd, String severSn, int category);

    boolean disconnect();

    void connectWifi(String device, BleDevice bledev);

    /**
     * The boolean reports whether scanning started; results are read separately through
     * getScanResult.
     */
    boolean scanWifi();

    List<ScanResult> getScanResult();

    void destroy();
}
