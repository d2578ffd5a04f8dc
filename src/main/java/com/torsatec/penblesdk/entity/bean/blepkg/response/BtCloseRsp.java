/*
 * Decodes a BtClose response holding one status byte at offset 3, read without a length check.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class BtCloseRsp extends BaseRspPkgBean {

    private int status;

    public BtCloseRsp(byte[] bytes) {
        super(bytes);
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // tag is inherited from the superclass, so the text is that tag followed by the status in
        // braces.
        return String.format(tag + "{status=%d}", status);
    }

    @Override
    public int getBleConfirmType() {
        return 0x0a;
    }

}
