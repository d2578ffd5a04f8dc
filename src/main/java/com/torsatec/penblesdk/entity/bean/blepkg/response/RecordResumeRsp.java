/*
 * Decodes the resume-recording reply. The session id at offsets 3 to 6, a 32-bit start value at 7
 * to 10 and a status byte at 11 are always read, and an optional scene byte and 32-bit start time
 * follow. The layout matches RecordStartRsp, except that start is passed through unchanged here.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 恢复录音响应
 */
public class RecordResumeRsp extends BaseRspPkgBean {

    private final long sessionId;
    private long start;
    private final int status;
    private int scene = 0;   //场景类型
    private long startTime = 0;  //开始录音时间

    public RecordResumeRsp(byte[] data) {
        super(data);
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        start = TntBleCommUtils.getInstance().readUInt32(data, 7);
        this.status = TntBleCommUtils.getInstance().readUInt8(data, 11);
        // Scene and startTime need offsets 12 through 16, hence the 17-byte minimum. A 12- to
        // 16-byte packet leaves both at 0.
        if (data.length>=17) {
            scene = TntBleCommUtils.getInstance().readUInt8(data, 12);
            startTime = TntBleCommUtils.getInstance().readUInt32(data, 13);
        }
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

    public long getStart() {
        return start;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 恢复录音结果状态 0-成功 1-磁盘满(未插SD卡) 2-已经是停止状态，不可以恢复录音 3-文件系统忙，无法新建文件 4-超出连接上限，无法新建文件 5-其他原因，无法新建文件 6-开启音频失败 7-新建测试文件失败 99-恢复MIC录音功能不可用
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"RecordResumeRsp{sessionId=%d, start=%d, status=%d, scene=%d, startTime=%d}", sessionId, start, status,scene,startTime);
    }

    @Override
    public int getBleConfirmType() {
        return 22;
    }
}
