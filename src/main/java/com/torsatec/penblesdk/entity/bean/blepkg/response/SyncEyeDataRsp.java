/*
 * Assembles eye data records from several packets. The constructor reads a 32-bit clear count at
 * offset 7 and an entry total at offset 11 and starts an empty list. Each findMoreData call then
 * appends 8-byte records from a later packet, accepted only in sequence, and getFileList returns
 * that same growing list.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.entity.EyeData;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 同步眼部数据回复
 */

public class SyncEyeDataRsp extends BaseRspPkgBean {

    private final int totals;
    private final long clearCount;
    private final ArrayList<EyeData> fileList;

    public SyncEyeDataRsp(byte[] data) {
        super(data);
        this.clearCount = TntBleCommUtils.getInstance().readUInt32(data, 7);
        this.totals = TntBleCommUtils.getInstance().readUInt8(data, 11);
        fileList = new ArrayList<>(this.totals);
    }

    /**
     * 获取剩下数据和获取回复
     */
    public void findMoreData(byte[] data, int doneCount) {
        int start = TntBleCommUtils.getInstance().readUInt8(data, 12);
        int readCount = TntBleCommUtils.getInstance().readUInt8(data, 13);

        // only append when the packet continues exactly where the list ends
        if (start == fileList.size()) {
            int skip = 14;
            int skip2 = data.length - skip;

            // Entries start at offset 14 and take 8 bytes each. A 38-byte packet holds 3 entries,
            // so a readCount of 5 still yields 3, and leftover bytes after the last full entry are
            // ignored.
            int count = Math.min(skip2/8, readCount);

            if (count>0) {
                for (int j=0; j<count; ++j) {
                    // Each record is a 16-bit value added to 1970, two single bytes, then a 32-bit
                    // value, which fills the 8-byte stride.
                    EyeData eyeData = new EyeData(
                            1970 + TntBleCommUtils.getInstance().readUInt16(data, skip),
                            TntBleCommUtils.getInstance().readUInt8(data, skip+2),
                            TntBleCommUtils.getInstance().readUInt8(data, skip+3),
                            TntBleCommUtils.getInstance().readUInt32(data, skip+4)
                    );
                    skip += 8;
                    fileList.add(eyeData);
                }
            }
        }
    }

    public long getClearCount() {
        return clearCount;
    }

    /**
     * 每项总共8个字节
     */
    public ArrayList<EyeData> getFileList() {
        return fileList;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "SyncEyeDataRsp{totals=%d, clearCount=%d, fileListSize=%d, data=%s}",
                totals, clearCount, fileList.size(), fileList.toString());
    }

    @Override
    public int getBleConfirmType() {
        return 11;
    }
}
