/*
 * Decodes an ssn string from offsets 3–58. In frames longer than 59 bytes it also builds a version
 * name from the character at offset 59 and a four-digit number read at offset 60.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetSsnRsp extends BaseRspPkgBean {

    private final String ssn;
    /**
     * Stays null when the frame has 59 bytes or fewer.
     */
    private String versionName;

    public GetSsnRsp(byte[] bytes) {
        super(bytes);

        int len = 59;
        int start = 3;
        // The text ends at the first zero byte, and a zero at offset 3 makes the full 56-byte
        // field be used instead.
        for (int i = start; i < len; i++) {
            if (bytes[i] == 0) {
                len = i;
                break;
            }
        }
        if (len == start) len = 59;
        ssn = new String(bytes, start, len - start);

        if (bytes.length > 59) {
            versionName = new String(bytes, 59, 1);
            versionName += String.format(Locale.getDefault(), "%04d", TntBleCommUtils.getInstance().bytesToVersionNumber(bytes, 60));
        }
    }

    public String getSsn() {
        return ssn;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "GetSsnRsp{" +
                "ssn='" + ssn + '\'' +
                ", versionName='" + versionName + '\'' +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x02;
    }
}
