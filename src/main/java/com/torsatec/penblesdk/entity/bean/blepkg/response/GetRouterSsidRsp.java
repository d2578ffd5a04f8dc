/*
 * Decodes a router SSID from a fixed field at offsets 3–35, followed by a status byte at offset
 * 36.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetRouterSsidRsp extends BaseRspPkgBean {

    private String ssid;
    private int status;

    public GetRouterSsidRsp(byte[] bytes) {
        super(bytes);
        int len = 36;
        int start = 3;
        // The SSID ends at the first zero byte, or uses the full 33 bytes when no zero is found.
        // Example: "ab" followed by a zero at offset 5 gives ssid "ab".
        for (int i = start; i < len; i++) {
            if (bytes[i] == 0) {
                len = i;
                break;
            }
        }
        // A zero at offset 3 resets the end to 36, so the whole field is decoded instead of no
        // text.
        if (len == start) len = 36;
        ssid = new String(bytes, start, len - start);
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, 36);
    }

    public String getSsid() {
        return ssid;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetRouterSsidRsp{ssid=%s, status=%d}", ssid, status);
    }

    @Override
    public int getBleConfirmType() {
        return 0x0f;
    }
}
