/*
 * Wraps the reply to a motor control command as one unsigned result byte read from offset 3 and
 * exposed through getResult and toString.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 电机控制指令响应
 */

public class MotorCmdRsp extends BaseRspPkgBean {

    private final int result;

    public MotorCmdRsp(byte[] data) {
        super(data);
        // The byte is stored as a raw 0 to 255 value with no mapping.
        result = TntBleCommUtils.getInstance().readUInt8(data, 3);
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"MotorCmdRsp{result=%d}", result);
    }

    @Override
    public int getBleConfirmType() {
        return 16;
    }
}
