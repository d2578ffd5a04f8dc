/*
 * Decodes device state: a 32-bit state code at offset 3, a privacy flag at 7, and, in longer
 * frames, a key flag at 8 and a USB flag at 9. getState maps the raw code to a DeviceStatus
 * through Constants.DeviceStatus.find each time it is called.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetStateRsp extends BaseRspPkgBean {

    private long stateCode;
    private boolean privacyEnable;
    private boolean keyState;
    private boolean usbState;

    public GetStateRsp(byte[] bytes) {
        super(bytes);
        int start = 3;
        stateCode = TntBleCommUtils.getInstance().bytesToUInt32(bytes, start);
        start += 4;
        // Each flag is true only when its byte equals 1.
        privacyEnable = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start) == 1;
        start++;
        // Shorter frames leave the later flags false. An 8-byte frame gives only privacy, 9 bytes
        // add the key state, and 10 or more add the USB state.
        if (bytes.length >= 9) {
            keyState = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start) == 1;
            start++;
            if (bytes.length >= 10) {
                usbState = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start) == 1;
            }
        }
    }

    public Constants.DeviceStatus getState() {
        return Constants.DeviceStatus.find(stateCode);
    }

    public long getStateCode() {
        return stateCode;
    }

    public boolean isKeyState() {
        return keyState;
    }

    public boolean isPrivacyEnable() {
        return privacyEnable;
    }

    public boolean isUsbState() {
        return usbState;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "GetStateRsp{state=%d, privacyEnable=%s, keyState=%s, usbState=%s}",
                stateCode, privacyEnable, keyState, usbState);
    }

    @Override
    public int getBleConfirmType() {
        return 0x03;
    }
}
