/*
 * Collects recording markers across frames. The constructor reads the session id at offset 3, the
 * status at 7 and the expected marker count at 8. Each frame passed to findMoreMarking may add a
 * batch of 32-bit values to fileList, and lastCount decides which batch is accepted next.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetRecMarkingRsp extends BaseRspPkgBean {

    private long sessionId;
    private int status;
    private int totals;         // markingList items count
    private ArrayList<Long> fileList;

    /**
     * Index of the next batch findMoreMarking will accept. It starts at 0 and rises by one for
     * each accepted batch.
     */
    private int lastCount = 0;

    public GetRecMarkingRsp(byte[] bytes) {
        super(bytes);
        int start = 3;
        this.sessionId = TntBleCommUtils.getInstance().bytesToUInt32(bytes, start); //4 byte long
        start += 4;
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start);     //1 byte
        start++;
        totals = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start); //1 byte

        fileList = new ArrayList<>(totals);
    }

    public void findMoreMarking(byte[] bytes, int version) {
        int start = 9;
        int lastCountIndex = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start);
        start++;
        int count = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start);
        start++;
        // A frame whose batch index at offset 9 differs from lastCount is ignored entirely.
        // Example: after batches 0 and 1 lastCount is 2, so a resent batch 1 adds nothing.
        if (lastCountIndex == lastCount) {
            lastCount++;
            if (count > 0) {
                // Reads count values starting at offset 11, four bytes each, so a count of 3
                // consumes bytes 11–22.
                for (int i = 0; i < count; i++) {
                    final long timeStart = TntBleCommUtils.getInstance().bytesToUInt32(bytes, start);
                    start += 4;
                    fileList.add(timeStart);
                }
            }
        }
    }

    public ArrayList<Long> getFileList() {
        return fileList;
    }

    public int getLastCount() {
        return lastCount;
    }

    public int getStatus() {
        return status;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetRecMarkingRsp{sessionId=%d,status=%d, markingListSize=%d," +
                "markingList=%s}", sessionId, status, fileList.size(), fileList.toString());
    }

    @Override
    public int getBleConfirmType() {
        return 0x23;
    }
}
