/*
 * Parses one statistics reply into date, signed reason, total, index and the trailing record
 * bytes, after the base class has checked the header.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 统计数据回复(0x3D)：[date u32][reason i8][total u16][index u16][statistics record]
 */
public class SyncStatFileRsp extends BaseRspPkgBean {

    private final int date;
    private final int reason;
    private final int total;
    private final int index;
    private final byte[] data;

    /**
     * reason is signed: -1 means a record follows, 0 and above end the exchange for the date.
     */
    public SyncStatFileRsp(byte[] bytes) {
        super(bytes);
        date = (int) TntBleCommUtils.getInstance().readUInt32(bytes, 3);
        // Casting the unsigned value back to byte restores its sign, so 0xFF read as 255 becomes
        // -1.
        reason = (byte) TntBleCommUtils.getInstance().readUInt8(bytes, 7);
        total = TntBleCommUtils.getInstance().readUInt16(bytes, 8);
        index = TntBleCommUtils.getInstance().readUInt16(bytes, 10);
        // Everything from byte 12 on is the record; Math.max keeps the length at zero for a packet
        // of 12 bytes or fewer.
        data = new byte[Math.max(0, bytes.length - 12)];
        // Copies from the end, which for a packet of 12 or more bytes is offset 12; a zero-length
        // copy does nothing.
        System.arraycopy(bytes, bytes.length - data.length, data, 0, data.length);
    }

    public int getDate() {
        return date;
    }

    public int getReason() {
        return reason;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to it show in this object.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "SyncStatFileRsp{date=%d, reason=%d, total=%d, index=%d, dataLen=%d}",
                date, reason, total, index, data.length);
    }

    @Override
    public int getBleConfirmType() {
        return 0x3D;
    }
}
