/*
 * Decodes the start-recording reply from fixed fields up to offset 11 and optional scene and
 * start-time fields from 12 to 16, then clamps small start values to zero. Every field is set
 * once, in the constructor.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 开始录音回复
 */
public class RecordStartRsp extends BaseRspPkgBean {

    private final long sessionId;
    private long start;
    private final int status;
    private int scene = 0;   //场景类型
    private long startTime = 0;  //开始录音时间

    public RecordStartRsp(byte[] data) {
        super(data);
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        start = TntBleCommUtils.getInstance().readUInt32(data, 7);
        this.status = TntBleCommUtils.getInstance().readUInt8(data, 11);
        // Both optional fields are read together, so any packet under 17 bytes, even a 13-byte
        // one, keeps scene and startTime at 0.
        if (data.length>=17) {
            scene = TntBleCommUtils.getInstance().readUInt8(data, 12);
            startTime = TntBleCommUtils.getInstance().readUInt32(data, 13);
        }

        // This runs after parsing, so getStart and toString see the clamped value: a raw start of
        // 8000 becomes 0, while 8001 is kept.
        if (start<=8000) start = 0;
    }

    public int getScene() {
        return scene;
    }

    /**
     * 前会话ID
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 返回旧文件session录音结束时间 秒为单位
     */
    public long getStart() {
        return start;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 开始录音请求结果状态 0-成功 1-磁盘满(未插SD卡) 2-内存不足 3-文件系统忙，无法新建文件 4-超出连接上限，无法新建文件 5-其他原因，无法新建文件 6-暂停录音功能不可用 7-新建测试文件失败 99-开始MIC录音功能不可用 100-不在空闲状态 101-OGG初始化失败 102-已经在录音,还没收到蓝牙端停止录音或关机指令
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"RecordStartRsp{sessionId=%d, start=%d, status=%d, scene=%d, startTime=%d}", sessionId, start, status,scene,startTime);
    }

    @Override
    public int getBleConfirmType() {
        return 20;
    }
}
