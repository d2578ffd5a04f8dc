/*
 * Decodes the pause-recording reply into a 32-bit session id at offsets 3 to 6 and a reason byte
 * at 7, followed by an optional file-exists flag and a 32-bit file size. Any field the packet is
 * too short to carry keeps its zero or false default.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 暂停录音响应
 */

public class RecordPauseRsp extends BaseRspPkgBean {

    private long sessionId;
    private int reason;
    private boolean fileExist;
    private long fileSize;

    public RecordPauseRsp(byte[] data) {
        super(data);
        // Packets shorter than 8 bytes are not parsed at all, so session, reason, file flag and
        // size all stay 0 or false.
        if (data.length < 8) {
            return;
        }
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        this.reason = TntBleCommUtils.getInstance().readUInt8(data, 7);
        // A 9- to 12-byte packet sets fileExist but leaves fileSize at 0. Only a packet of 13
        // bytes or more reaches the size at offsets 9 to 12.
        if (data.length >= 9) {
            // True only when the byte is exactly 1.
            fileExist = TntBleCommUtils.getInstance().readUInt8(data, 8) == 1;
            if (data.length >= 13) {
                this.fileSize = TntBleCommUtils.getInstance().readUInt32(data, 9);
            }
        }

    }

    /**
     * 文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 暂停原因 0-成功 1-磁盘满(未插SD卡) 2-超过最大帧数限制 3-开启音频失败 4-暂停功能不可用
     */
    public int getReason() {
        return reason;
    }

    /**
     * 当前session,磁盘满时不返回
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 是否有文件，磁盘满时不返回
     */
    public boolean isFileExist() {
        return fileExist;
    }

    @Override
    public String toString() {
        return "RecordPauseRsp{" +
                "sessionId=" + sessionId +
                ", reason=" + reason +
                ", fileExist=" + fileExist +
                ", fileSize=" + fileSize +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 21;
    }
}
