/*
 * Decodes an AppFota push response whose layout depends on frame length. The uid is always at
 * offset 3. It is followed by either a 16-bit status in frames under 10 bytes, or an 8-bit status;
 * in frames of at least 12 bytes the status is followed by a version name. All fields are set once
 * in the constructor.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class AppFotaPushRsp extends BaseRspPkgBean {

    private final long uid;
    private final int status;
    private String versionName = "";

    public AppFotaPushRsp(byte[] bytes) {
        super(bytes);
        int index = 3;
        uid = TntBleCommUtils.getInstance().bytesToUInt32(bytes, index);
        index += 4;
        // Example: a 9-byte frame reads status from bytes 7–8 as a uint16. A 10- or 11-byte frame
        // reads only byte 7 and leaves versionName empty.
        if (bytes.length < 10) {
            status = TntBleCommUtils.getInstance().bytesToUInt16(bytes, index);
        } else {
            status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, index);
            index++;
            if (bytes.length >= 12) {
                // The byte at offset 8 becomes the prefix character, decoded with the platform
                // default charset. The number read from offset 9 is zero-padded to four digits, so
                // a value of 12 gives the prefix followed by "0012".
                versionName = new String(bytes, index, 1);
                index++;
                versionName += String.format(Locale.getDefault(), "%04d", TntBleCommUtils.getInstance().bytesToVersionNumber(bytes, index));
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "AppFotaPushRsp{" +
                "uid=" + uid +
                ", status=" + status +
                ", versionName='" + versionName + '\'' +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 0x32;
    }
}
