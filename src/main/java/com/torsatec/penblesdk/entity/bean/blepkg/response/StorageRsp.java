/*
 * Reads the storage capacity reply as two unsigned 64-bit values, free space at offsets 3 to 10
 * and total space at 11 to 18, plus an optional 64-bit recording duration.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 存储容量应答包(0x0006)
 */
public class StorageRsp extends BaseRspPkgBean {

    private long free;
    private long total;
    private long duration;

    public StorageRsp(byte[] data) {
        super(data);
        free = TntBleCommUtils.getInstance().readUInt64(data, 3);
        total = TntBleCommUtils.getInstance().readUInt64(data, 11);
        // Duration occupies offsets 19 to 26, so it needs at least 27 bytes. A packet of 19 to 26
        // bytes leaves it at 0.
        if (data.length>=27) duration = TntBleCommUtils.getInstance().readUInt64(data, 19);
    }

    /**
     * 录音时长 单位:秒
     */
    public long getDuration() {
        return duration;
    }
    /**
     * 剩余空间，单位是byte。
     */
    public long getFree() {
        return free;
    }

    /**
     * 总空间，单位是byte。
     */
    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "StorageRsp{" +
                "free=" + free +
                ", total=" + total +
                ", duration=" + duration +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 6;
    }
}
