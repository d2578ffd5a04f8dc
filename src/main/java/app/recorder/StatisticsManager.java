package app.recorder;

import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncStatFileRsp;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import ble.model.DeviceStatistics;

/**
 * Uploads the usage statistics the pen sends after the time sync (0x3D). Each record is
 * [version u8] followed by the user counters of DeviceStatistics.UserStatItem as u32 values, in
 * the order they are declared there, the two count arrays left out.
 */
public class StatisticsManager {
    private static volatile StatisticsManager instance;

    private String serialNumber;

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    public void begin(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sends one record to the server. A reply that ends the exchange, or holds no record, uploads
     * nothing and returns false.
     */
    public boolean upload(SyncStatFileRsp rsp) {
        byte[] data = rsp.getData();
        if (rsp.getReason() >= 0 || data.length < 1 + 20 * 4) {
            return false;
        }
        TntBleCommUtils utils = TntBleCommUtils.getInstance();
        long[] v = new long[20];
        for (int i = 0; i < v.length; i++) {
            v[i] = utils.readUInt32(data, 1 + i * 4);
        }
        DeviceStatistics.UserStatItem item = new DeviceStatistics.UserStatItem();
        item.setRtRecCnt((int) v[0]);
        item.setOffRecCnt((int) v[1]);
        item.setRecTotalDuration(v[2]);
        item.setLowPowerOffCnt((int) v[3]);
        item.setUDiskCnt((int) v[4]);
        item.setEarphoneCnt((int) v[5]);
        item.setRecUploadCnt((int) v[6]);
        item.setVoicePlayCnt((int) v[7]);
        item.setVoicePlayDuration(v[8]);
        item.setAppClearFsCnt((int) v[9]);
        item.setFotaCnt((int) v[10]);
        item.setMp3PlayCnt((int) v[11]);
        item.setMp3PlayDuration(v[12]);
        item.setRereadCnt((int) v[13]);
        item.setCollectCnt((int) v[14]);
        item.setAutoRecCnt((int) v[15]);
        item.setUnbindCnt((int) v[16]);
        item.setAcceleratePlayCnt((int) v[17]);
        item.setDeceleratePlayCnt((int) v[18]);
        item.setAutoPowerOffCnt((int) v[19]);
        DeviceStatistics statistics = new DeviceStatistics();
        statistics.setSerialNumber(serialNumber);
        statistics.setVersion(utils.readUInt8(data, 0));
        statistics.setRtcDay(rsp.getDate());
        statistics.setUserItem(item);
        return AuthManager.getInstance().saveOperation(statistics.toJson());
    }
}
