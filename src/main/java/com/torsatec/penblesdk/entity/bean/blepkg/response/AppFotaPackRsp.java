/*
 * Parses the device's request for a slice of the firmware file: three unsigned 32-bit fields after
 * the three-byte header, kept as long so values above Integer.MAX_VALUE stay positive.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 设备请求固件数据范围(0x34)：[uid u32][start u32][end u32，0 表示到文件尾]
 */
public class AppFotaPackRsp extends BaseRspPkgBean {

    private final long uid;
    private final long start;
    private final long end;

    /**
     * Fields sit at offsets 3, 7 and 11, so the packet is expected to hold at least 15 bytes; the
     * base constructor checks only for 3.
     */
    public AppFotaPackRsp(byte[] bytes) {
        super(bytes);
        uid = TntBleCommUtils.getInstance().readUInt32(bytes, 3);
        start = TntBleCommUtils.getInstance().readUInt32(bytes, 7);
        end = TntBleCommUtils.getInstance().readUInt32(bytes, 11);
    }

    public long getUid() {
        return uid;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "AppFotaPackRsp{uid=%d, start=%d, end=%d}", uid, start, end);
    }

    @Override
    public int getBleConfirmType() {
        return 0x34;
    }
}
