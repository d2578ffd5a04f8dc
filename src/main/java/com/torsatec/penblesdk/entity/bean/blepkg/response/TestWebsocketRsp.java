/*
 * Holds the result of the WebSocket test as one unsigned status byte at offset 3, set in the
 * constructor and exposed through getStatus and toString.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 测试WebSocket回复
 */

public class TestWebsocketRsp extends BaseRspPkgBean {

    private int status;

    public TestWebsocketRsp(byte[] data) {
        super(data);
        this.status = TntBleCommUtils.getInstance().readUInt8(data, 3);
    }

    /**
     * 测试结果状态
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"TestWebsocketRsp{status=%d}",status);
    }

    @Override
    public int getBleConfirmType() {
        return 18;
    }
}
