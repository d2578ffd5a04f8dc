/*
 * Assembles a multi-packet recording-marking response for one request. reset stores the expected
 * sequence number and start index; append reads a value at byte offset 3 of each packet and drops
 * packets where it differs, so replies to earlier requests are ignored. isComplete compares the
 * announced total with the count parsed so far.
 */
package app.recorder;

import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecMarkingRsp;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecMarkingCache {
    private static volatile RecMarkingCache instance;

    private long seqNo;
    private GetRecMarkingRsp response;
    private int startIndex;

    private RecMarkingCache() {
    }

    public static RecMarkingCache getInstance() {
        if (instance == null) {
            synchronized (RecMarkingCache.class) {
                if (instance == null) {
                    instance = new RecMarkingCache();
                }
            }
        }
        return instance;
    }

    public void reset(long seqNo, int startIndex) {
        this.seqNo = seqNo;
        this.response = null;
        this.startIndex = startIndex;
    }

    public boolean isComplete() {
        return response != null && response.getTotals() == response.getLastCount();
    }

    public void append(byte[] data) {
        long seqNo = TntBleCommUtils.getInstance().bytesToLong(data, 3);
        if (seqNo == this.seqNo) {
            // The first matching packet both creates the response and is parsed by
            // findMoreMarking.
            if (response == null) {
                response = new GetRecMarkingRsp(data);
            }
            response.findMoreMarking(data, startIndex);
        }
    }

    public GetRecMarkingRsp getResult() {
        return response;
    }
}
