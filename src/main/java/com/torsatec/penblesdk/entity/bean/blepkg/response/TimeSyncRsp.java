/*
 * Parses the time sync reply and its optional flag telling whether statistics wait on the device.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 时间同步回复(0x04)
 */
public class TimeSyncRsp extends BaseRspPkgBean {

    /**
     * Stays false for a bare 3-byte reply, so a reply without the flag byte reads as having no
     * statistics.
     */
    private boolean hasStatistics = false;

    /**
     * The optional byte 3 is 1 when the device holds statistics to upload.
     */
    public TimeSyncRsp(byte[] data) {
        super(data);
        if (data.length >= 4) {
            // Only the value 1 counts; any other byte gives false.
            hasStatistics = TntBleCommUtils.getInstance().readUInt8(data, 3) == 1;
        }
    }

    public boolean isHasStatistics() {
        return hasStatistics;
    }

    @Override
    public String toString() {
        return "TimeSyncRsp{hasStatistics=" + hasStatistics + '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x04;
    }
}
