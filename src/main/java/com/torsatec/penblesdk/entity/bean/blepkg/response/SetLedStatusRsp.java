/*
 * Holds the reply to the shutdown LED setting as one boolean derived from the byte at offset 3 and
 * exposed through isOnOff.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 关机led状态设置回复
 */

public class SetLedStatusRsp extends BaseRspPkgBean {

    //true 开 ,false 关
    private boolean onOff;

    public SetLedStatusRsp(byte[] data) {
        super(data);
        this.onOff = TntBleCommUtils.getInstance().readUInt8(data, 3) != 1;
    }

    public boolean isOnOff() {
        return onOff;
    }

    @Override
    public String toString() {
        return String.format("GetLedStatusRsp{onOff=%s}", onOff);
    }

    @Override
    public int getBleConfirmType() {
        return 34;
    }
}
