/*
 * Parses the reply that ends a file transfer into a 32-bit session id at offsets 3 to 6 and a
 * 16-bit CRC at offsets 7 to 8.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncFileTailRsp extends BaseRspPkgBean {
    private long sessionId;
    private int crc;

    public SyncFileTailRsp(byte[] data) {
        super(data);
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        // The CRC is kept as received; no checksum is computed or compared here.
        this.crc = TntBleCommUtils.getInstance().readUInt16(data, 7);
    }

    public int getCrc() {
        return crc;
    }

    public long getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"SyncFileTailRsp{sessionId=%d, crc=%d}", sessionId, crc);
    }

    @Override
    public int getBleConfirmType() {
        return 29;
    }
}
