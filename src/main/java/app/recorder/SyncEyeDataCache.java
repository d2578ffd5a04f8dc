/*
 * Assembles a multi-packet eye-data sync response. reset stamps the current time in seconds, and
 * append keeps only packets whose value at byte offset 3 equals that stamp, so the request sent to
 * the device must carry getTimestamp() and follow reset. The response is complete when its file
 * list reaches the announced total.
 */
package app.recorder;

import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncEyeDataRsp;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncEyeDataCache {
    private static volatile SyncEyeDataCache instance;

    private SyncEyeDataRsp response;
    private long timestamp;
    private int syncStart;

    private SyncEyeDataCache() {
    }

    public static SyncEyeDataCache getInstance() {
        if (instance == null) {
            synchronized (SyncEyeDataCache.class) {
                if (instance == null) {
                    instance = new SyncEyeDataCache();
                }
            }
        }
        return instance;
    }

    public SyncEyeDataRsp getResult() {
        return response;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return response != null && response.getTotals() == response.getFileList().size();
    }

    public void reset(int syncStart) {
        this.timestamp = System.currentTimeMillis() / 1000;
        this.response = null;
        this.syncStart = syncStart;
    }

    public void append(byte[] data) {
        long seqNo = TntBleCommUtils.getInstance().bytesToLong(data, 3);
        if (seqNo == getTimestamp()) {
            // The first matching packet creates the response and is also parsed by findMoreData
            // with the syncStart given to reset.
            if (response == null) {
                response = new SyncEyeDataRsp(data);
            }
            response.findMoreData(data, syncStart);
        }
    }

}
