/*
 * Reply to the clear command; it carries no payload, so only the base class header check applies.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

/**
 * 清除用眼数据回复(0x0C)
 */
public class ClearEyeDataRsp extends BaseRspPkgBean {

    public ClearEyeDataRsp(byte[] data) {
        super(data);
    }

    @Override
    public String toString() {
        return "ClearEyeDataRsp{}";
    }

    @Override
    public int getBleConfirmType() {
        return 0x0C;
    }
}
