/*
 * Reads the privacy mode reply as a single on/off flag from the byte at offset 3.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 隐私模式回复
 */
public class PrivacySetRsp extends BaseRspPkgBean {

    private boolean onOff;

    public PrivacySetRsp(byte[] data) {
        super(data);
        // True only for a byte of exactly 1; 0, 2 or any other value gives false.
        this.onOff = TntBleCommUtils.getInstance().readUInt8(data, 3) == 1;

    }


    public boolean isOnOff() {
        return onOff;
    }

    @Override
    public String toString() {
        return String.format("PrivacySetRsp{onOff=%s}", onOff);
    }

    @Override
    public int getBleConfirmType() {
        return 103;
    }
}
