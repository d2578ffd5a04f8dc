package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 删除录音文件回复(0x1F)
 */
public class SyncRecFileDelRsp extends BaseRspPkgBean {

    private long sessionId = -1;
    private int status = -1;

    /**
     * From port version 7 the reply is [session id u32][status u8], like the data packets that
     * carry the session id from version 7. Older devices reply with the status byte alone.
     */
    public SyncRecFileDelRsp(byte[] data, int portVersion) {
        super(data);
        int index = 3;
        if (portVersion >= 7 && data.length >= index + 4) {
            sessionId = TntBleCommUtils.getInstance().readUInt32(data, index);
            index += 4;
        }
        if (data.length > index) {
            status = TntBleCommUtils.getInstance().readUInt8(data, index);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "SyncRecFileDelRsp{sessionId=%d, status=%d}", sessionId, status);
    }

    @Override
    public int getBleConfirmType() {
        return 0x1F;
    }
}
