/*
 * Callback contract for the Wi-Fi side: client connect, disconnect and tips, Wi-Fi link up, down,
 * scan finish and failure, the switch to Bluetooth mode, status transitions and battery updates.
 * Unlike the Bluetooth listener, no method carries a device identifier.
 */
package com.torsatec.penblesdk.impl.wifi;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.WifiStatus;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.TipsRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.WifiCloseRsp;

public interface WifiAgentListener {
    void clientTips(TipsRsp tipsRsp);

    void clientConnected();

    void clientDisconnect();

    void wifiConnected();

    void wifiDisconnected();

    void wifiScanFinish();

    void wifiConnectFail(Constants.ConnectWifiFailed connectWifiFailed);

    void deviceSwitchBtMode(WifiCloseRsp wifiCloseRsp);

    /**
     * wifi状态发生变化
     * @param oldWifiStatus
     * @param newWifiStatus
     */
    void wifiStatusChange(WifiStatus oldWifiStatus, WifiStatus newWifiStatus);

    /**
     * 电池电量更新
     * @param isCharging
     * @param percentage
     * @param eta
     */
    void batteryLevelUpdate(boolean isCharging, int percentage, int eta);
}
