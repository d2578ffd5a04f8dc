package app.recorder;

import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Collects the session list (0x1A), which arrives over several packets.
 */
public class RecSessionCache {
    private static volatile RecSessionCache instance;

    private long seqNo;
    private GetRecSessionsRsp response;
    private int portVersion;

    private RecSessionCache() {
    }

    public static RecSessionCache getInstance() {
        if (instance == null) {
            synchronized (RecSessionCache.class) {
                if (instance == null) {
                    instance = new RecSessionCache();
                }
            }
        }
        return instance;
    }

    public void reset(long seqNo, int portVersion) {
        this.seqNo = seqNo;
        this.response = null;
        this.portVersion = portVersion;
    }

    /**
     * Index of the next session to ask for: the number collected so far.
     */
    public long getIndex() {
        return response == null ? 0 : response.getFileList().size();
    }

    public boolean isComplete() {
        return response != null && response.getTotals() == response.getFileList().size();
    }

    /**
     * Packets that do not echo the request timestamp at bytes 3-6 belong to another request and
     * are ignored.
     */
    public void append(byte[] data) {
        long seqNo = TntBleCommUtils.getInstance().bytesToLong(data, 3);
        if (seqNo == this.seqNo) {
            if (response == null) {
                response = new GetRecSessionsRsp(data);
            }
            response.findMoreFiles(data, portVersion);
        }
    }

    public GetRecSessionsRsp getResult() {
        return response;
    }
}
