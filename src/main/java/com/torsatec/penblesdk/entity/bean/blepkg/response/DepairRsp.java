/*
 * Decodes a Depair response with an optional status byte at offset 3.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class DepairRsp extends BaseRspPkgBean {

    private int status = 0;

    public DepairRsp(byte[] bytes) {
        super(bytes);
        // Frames of three bytes or fewer leave status at its initial 0.
        if (bytes.length > 3) {
            status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DepairRsp{" +
                "status=" + status +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x05;
    }
}
