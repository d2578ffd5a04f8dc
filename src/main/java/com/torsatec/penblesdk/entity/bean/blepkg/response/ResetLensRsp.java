/*
 * Carries the reply to the camera angle adjustment as one status code at offset 3. It is read
 * through readUInt8OrDefault with 0 as the fallback argument, rather than through the plain reader
 * the sibling classes use.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 *摄像头夹角调整回复
 */

public class ResetLensRsp extends BaseRspPkgBean {

    private final int status;

    public ResetLensRsp(byte[] data) {
        super(data);
        this.status = TntBleCommUtils.getInstance().readUInt8OrDefault(data, 3, 0L);
    }

    /**
     * status:0-成功，1-正在使用，2-未初始化
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"ResetLensRsp{status=%d}",status);
    }

    @Override
    public int getBleConfirmType() {
        return 13;
    }
}
