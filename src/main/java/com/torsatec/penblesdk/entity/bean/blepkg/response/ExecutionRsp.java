/*
 * Decodes an Execution reply holding a result byte at offset 3 and a status byte at offset 4. Both
 * are read without a length check, so the frame needs at least five bytes.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class ExecutionRsp extends BaseRspPkgBean {

    private final int result;
    private final int status;

    public ExecutionRsp(byte[] bytes) {
        super(bytes);
        result = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 4);
    }

    public int getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Uses the default locale, and the trailing space is part of the returned text.
        return String.format(Locale.getDefault(), "ExecutionRsp{result=%d, status=%d} ", result, status);
    }

    @Override
    public int getBleConfirmType() {
        return 0x0f;
    }
}
