/*
 * Holds the reply to turning the Wi-Fi feature on or off as one unsigned status byte at offset 3,
 * fixed at construction.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 开启或关闭wifi功能包回复
 */

public class OpenWiFiRsp extends BaseRspPkgBean {

    private final int status;

    public OpenWiFiRsp(byte[] data) {
        super(data);
        // The status is kept raw; nothing here maps it to a meaning.
        status = TntBleCommUtils.getInstance().readUInt8(data, 3);
    }

    /**
     * 请求结果
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"OpenWiFiRsp{status=%d} ",status);
    }

    @Override
    public int getBleConfirmType() {
        return 10;
    }
}
