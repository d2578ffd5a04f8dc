/*
 * Decodes the stop-recording reply into a session id, a reason byte, and an optional file-exists
 * flag and file size, using the same offsets as RecordPauseRsp. Unlike that class it has no early
 * return, so the session id at offsets 3 to 6 and the reason at 7 are always read.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 停止录音回复
 */
public class RecordStopRsp extends BaseRspPkgBean {

    private long sessionId;
    private int reason;
    private boolean fileExist;
    private long fileSize;

    public RecordStopRsp(byte[] data) {
        super(data);
        this.sessionId = TntBleCommUtils.getInstance().readUInt32(data, 3);
        this.reason = TntBleCommUtils.getInstance().readUInt8(data, 7);
        // fileExist needs byte 8 and fileSize needs bytes 9 to 12. A 9-byte packet yields the flag
        // with a size of 0.
        if (data.length>=9) {
            fileExist = TntBleCommUtils.getInstance().readUInt8(data, 8)==1;
            if (data.length>=13) {
                this.fileSize = TntBleCommUtils.getInstance().readUInt32(data, 9);
            }
        }
    }

    /**
     * 返回当前文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 停止原因 0-成功 1-对应session已经是停止状态，不可以停止 2-入参错误
     */
    public int getReason() {
        return reason;
    }

    /**
     * 前会话ID，出错时不返回，下同
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 返回是否有文件
     */
    public boolean isFileExist() {
        return fileExist;
    }

    @Override
    public String toString() {
        return "RecordStopRsp{" +
                "sessionId=" + sessionId +
                ", reason=" + reason +
                ", fileExist=" + fileExist +
                ", fileSize=" + fileSize +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 23;
    }
}
