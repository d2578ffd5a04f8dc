/*
 * Decodes a ClearRecordFile response carrying an optional status byte at offset 3.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class ClearRecordFileRsp extends BaseRspPkgBean {

    private int status = 0;

    public ClearRecordFileRsp(byte[] bytes) {
        super(bytes);
        // A frame of three bytes or fewer carries no status, so status keeps its initial 0 and the
        // getter returns 0.
        if (bytes.length >= 4) {
            status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ClearRecordFileRsp{" +
                "status=" + status +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x68;
    }
}
