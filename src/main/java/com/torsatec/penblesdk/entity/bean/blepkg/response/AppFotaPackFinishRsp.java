/*
 * Decodes an AppFota pack-finish response. It reads a 32-bit uid at offset 3 and, when the frame
 * is longer than seven bytes, a one-byte status at offset 7. Both values are read once in the
 * constructor and returned by the getters.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AppFotaPackFinishRsp extends BaseRspPkgBean {

    private long uid;
    private int status;

    public AppFotaPackFinishRsp(byte[] bytes) {
        super(bytes);
        int index = 3;
        uid = TntBleCommUtils.getInstance().bytesToUInt32(bytes, index);
        index += 4;
        // Status is optional. A frame of exactly seven bytes leaves it at its default of 0.
        if (bytes.length > index) {
            status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, index);
        }
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "AppFotaPackFinishRsp{" +
                "uid=" + uid +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x33;
    }
}
