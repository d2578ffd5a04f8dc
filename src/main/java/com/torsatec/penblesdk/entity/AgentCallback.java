/*
 * Holds the callback interfaces that results come back through: whether a command was written,
 * parsed Bluetooth replies bounded to BaseRspPkgBean, untyped WiFi replies, and firmware push
 * progress, speed, error and finish.
 */
package com.torsatec.penblesdk.entity;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BaseRspPkgBean;

/**
 * 请求与回复的回调
 */
public class AgentCallback {

    /**
     * Private, so only the nested interfaces are ever used.
     */
    private AgentCallback() {
    }

    /**
     * 命令是否已写入设备
     */
    public interface OnRequest {
        void onCallback(boolean written);
    }

    /**
     * 蓝牙回复包，解析失败时为 null
     */
    public interface OnResponse<T extends BaseRspPkgBean> {
        void onCallback(T response);
    }

    /**
     * WiFi 回复包
     */
    public interface OnResponseWifi<T> {
        void onCallback(T response);
    }

    /**
     * 固件推送进度与结果
     */
    public interface BleAgentOtaPushListener {
        void otaPushProgress(double progress);

        void otaPushSpeed(double currentSpeed, double avgSpeed);

        void otaPushError(Constants.OtaPushError error);

        void otaPushFinish();
    }
}
