/*
 * Decodes an LED-status reply from the single byte at offset 3.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class GetLedStatusRsp extends BaseRspPkgBean {

    private boolean onOff;  // 判断led是否为打开状态
    public GetLedStatusRsp(byte[] bytes) {
        super(bytes);
        // onOff is true for every byte value except 1, and a value of 1 yields false.
        onOff = TntBleCommUtils.getInstance().bytesToUInt8(bytes,3) != 1;
    }

    public boolean isOnOff() {
        return onOff;
    }

    @Override
    public String toString() {
        return String.format("GetLedStatusRsp{onOff=%s}",onOff);
    }

    @Override
    public int getBleConfirmType() {
        return 0x21;
    }
}
