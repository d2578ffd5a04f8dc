/*
 * Reads a 16-bit setting type at offset 3 and a 32-bit value at offset 5. When the type equals the
 * DEGREE code, the same four value bytes are read again as two signed 16-bit degrees, left then
 * right, so value and the degrees describe the same bytes.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 获得笔端的公共设置项
 */
public class CommonSettingsRsp extends BaseRspPkgBean {

    private final int type;
    private final long value;
    private int leftDegree;
    private int rightDegree;

    public CommonSettingsRsp(byte[] bytes) {
        super(bytes);
        type = TntBleCommUtils.getInstance().bytesToUInt16(bytes, 3);
        value = TntBleCommUtils.getInstance().bytesToUInt32(bytes, 5);
        // For any other type, leftDegree and rightDegree remain 0.
        if (type == Constants.CommonSettings.SettingType.DEGREE.getCode()) {
            leftDegree = readShort(bytes, 5);
            rightDegree = readShort(bytes, 7);
        }
    }

    /**
     * Builds a little-endian signed 16-bit value. b[index] is the low byte, masked so it stays
     * unsigned, and b[index+1] is the high byte, whose sign carries into the result. Example:
     * bytes 0xF6, 0xFF give 0xFFF6, which casts to -10.
     */
    private short readShort(byte[] b, int index) {
        return (short) (((b[index + 1] << 8) | b[index + 0] & 0xff));
    }

    public int getLeftDegree() {
        return leftDegree;
    }

    public int getRightDegree() {
        return rightDegree;
    }

    public int getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CommonSettingsRsp{" +
                "type=" + type +
                ", value=" + value +
                ", leftDegree=" + leftDegree +
                ", rightDegree=" + rightDegree +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x08;
    }
}
