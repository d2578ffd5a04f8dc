/*
 * Decodes a CloseWiFi response holding one status byte at offset 3. The byte is read
 * unconditionally, so the frame needs at least four bytes.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class CloseWiFiRsp extends BaseRspPkgBean {

    private final int status;

    public CloseWiFiRsp(byte[] bytes) {
        super(bytes);
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Formats with the default locale, and the trailing space is part of the returned text.
        return String.format(Locale.getDefault(), "CloseWiFiRsp{status=%d} ", status);
    }

    @Override
    public int getBleConfirmType() {
        return 0x0D;
    }
}
