/*
 * Parses the reply that opens a file transfer into a 32-bit session id at offsets 3 to 6 and a
 * status byte at offset 7, whose codes are listed on getStatus.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 传输文件开始回复
 */

public class SyncFileHeadRsp extends BaseRspPkgBean {

    private long sessionId;
    private int status;

    public SyncFileHeadRsp(byte[] data) {
        super(data);
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        // Only bytes up to offset 7 are read; anything after them is ignored.
        this.status = TntBleCommUtils.getInstance().readUInt8(data, 7);
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * 状态码<br>
     * 0：成功<br>
     * 1：用户拒绝<br>
     * 2：SD卡未插入<br>
     * 3：其他错误
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"SyncFileHeadRsp{sessionId=%d, status=%d}",sessionId,status);
    }

    @Override
    public int getBleConfirmType() {
        return 28;
    }
}
