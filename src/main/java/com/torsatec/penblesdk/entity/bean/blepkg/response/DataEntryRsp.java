/*
 * Decodes a DataEntry reply with a result byte at offset 3 and a status byte at offset 4. Two
 * 32-bit degree values at offsets 5 and 9 are read only when result is 0. The raw degrees are
 * stored as they arrive and converted through SetBrightnessCommand.toPercent each time a getter or
 * toString reads them.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import app.command.SetBrightnessCommand;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class DataEntryRsp extends BaseRspPkgBean {

    private final int result;
    private final int status;
    private final int leftDegree;
    private final int rightDegree;

    public DataEntryRsp(byte[] bytes) {
        super(bytes);
        result = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 4);
        // A nonzero result skips the degree reads, so such frames may end after offset 4. Both
        // degrees are then 0.
        if (result == 0) {
            // The unsigned 32-bit read is cast to int, so values above Integer.MAX_VALUE become
            // negative before conversion.
            leftDegree = (int) TntBleCommUtils.getInstance().bytesToUInt32(bytes, 5);
            rightDegree = (int) TntBleCommUtils.getInstance().bytesToUInt32(bytes, 9);
        } else {
            leftDegree = 0;
            rightDegree = 0;
        }
    }

    public int getLeftDegree() {
        return SetBrightnessCommand.toPercent(leftDegree);
    }

    public int getResult() {
        return result;
    }

    public int getRightDegree() {
        return SetBrightnessCommand.toPercent(rightDegree);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "DataEntryRsp{result=%d, status=%d, leftDegree=%d, rightDegree=%d}",
                result, status, SetBrightnessCommand.toPercent(leftDegree), SetBrightnessCommand.toPercent(rightDegree));
    }

    @Override
    public int getBleConfirmType() {
        return 0x0e;
    }

}
