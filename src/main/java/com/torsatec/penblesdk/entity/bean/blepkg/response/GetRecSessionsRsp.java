/*
 * Collects recording sessions across frames. The constructor reads the expected total from offset
 * 7. Each frame passed to findMoreFiles appends a batch of start and end times as BleFile objects,
 * together with scene and record types when the version carries them.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetRecSessionsRsp extends BaseRspPkgBean {

    private final int totals;
    private final ArrayList<BleFile> fileList;

    public GetRecSessionsRsp(byte[] bytes) {
        super(bytes);
        // Offsets 3–6 are skipped, and totals occupies bytes 7–8.
        int start = 3 + 3 + 1;
        this.totals = TntBleCommUtils.getInstance().bytesToUInt16(bytes, start); //2 byte short
        fileList = new ArrayList<>(totals);

    }

    public void findMoreFiles(byte[] bytes, int version) {
        int start = 9;
        int index = TntBleCommUtils.getInstance().bytesToUInt16(bytes, start); //2 byte short
        // The 16-bit index at offset 9 must equal the number of entries already held. A repeated
        // or skipped frame is therefore ignored and adds nothing.
        if (index == fileList.size()) {
            start += 2; // a uint16_t index
            // Record size depends on version: 8 bytes below version 2, 9 bytes for versions 2–6
            // (adding a record type), and 10 bytes from version 7 (adding a scene type before it).
            // Example: a 31-byte frame at version 7 holds (31 − 11) / 10 = 2 entries, and integer
            // division drops any leftover bytes.
            int count = (bytes.length - start) /
                    ((version >= 2) ? ((version >= 7) ? 10 : 9) : 8);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    final long timeStart = TntBleCommUtils.getInstance().bytesToUInt32(bytes, start);
                    start += 4;                                 //4 byte long
                    final long timeEnd = TntBleCommUtils.getInstance().bytesToUInt32(bytes, start);
                    start += 4;                                 //4 byte long
                    int recordType = 0;
                    int sceneType = 0;
                    // Below version 2 both types stay 0, and versions 2–6 leave sceneType at 0.
                    if (version >= 2) {
                        if (version >= 7) {
                            sceneType = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start); //1 byte
                            start++;
                        }
                        recordType = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start); //1 byte
                        start++;
                    }
                    fileList.add(new BleFile(timeStart, timeEnd, recordType, sceneType));
                }
            }
        }
    }

    public ArrayList<BleFile> getFileList() {
        return fileList;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetRecSessionsRsp{totals=%d, fileListSize=%d}", totals, fileList.size());
    }

    @Override
    public int getBleConfirmType() {
        return 0x1a;
    }
}
