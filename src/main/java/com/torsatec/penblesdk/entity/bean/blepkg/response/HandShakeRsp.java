/*
 * Parses the handshake reply into a status byte, a 16-bit port version and a timezone byte. It
 * then fills optional capability fields at offsets 7 to 11, each only if the packet reaches that
 * byte, so a shorter packet leaves the later fields at their initial defaults. Getters and
 * toString only read the stored fields.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 握手结果包<br>
 * 设备状态及版本协商
 */
public class HandShakeRsp extends BaseRspPkgBean {

    private final int port_version;
    private final int status;
    private final int timezone;
    /**
     * Defaults to 1 when the packet has fewer than 9 bytes. timezoneMin and the three flags
     * likewise keep 0 or false when their byte is absent.
     */
    private int audioChannel = 1;
    private int timezoneMin = 0;
    private boolean noNsAgc = false;
    private boolean supportWifi = false;
    private boolean oggAudio = false;

    public HandShakeRsp(byte[] data) {
        super(data);
        status = TntBleCommUtils.getInstance().readUInt8(data, 3);
        port_version = TntBleCommUtils.getInstance().readUInt16(data, 4);
        timezone = TntBleCommUtils.getInstance().readUInt8(data, 6);
        // Each nested check guards the next offset. A 10-byte packet sets timezoneMin,
        // audioChannel and supportWifi, while noNsAgc and oggAudio stay false.
        if (data.length >= 8) {
            timezoneMin = TntBleCommUtils.getInstance().readUInt8(data, 7);
            if (data.length >= 9) {
                audioChannel = TntBleCommUtils.getInstance().readUInt8(data, 8);
                if (data.length >= 10) {
                    // These flags are true only when the byte is exactly 1, so a value of 2 reads
                    // as false.
                    supportWifi = TntBleCommUtils.getInstance().readUInt8(data, 9) == 1;
                    if (data.length >= 11) {
                        noNsAgc = TntBleCommUtils.getInstance().readUInt8(data, 10) == 1;
                        if (data.length >= 12) {
                            oggAudio = TntBleCommUtils.getInstance().readUInt8(data, 11) == 1;
                        }
                    }
                }
            }
        }
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getPortVersion() {
        return port_version;
    }

    public int getStatus() {
        return status;
    }

    public int getTimezone() {
        return timezone;
    }

    public int getTimezoneMin() {
        return timezoneMin;
    }

    public boolean isNoNsAgc() {
        return noNsAgc;
    }

    public boolean isOggAudio() {
        return oggAudio;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    @Override
    public String toString() {
        return String.format(tag+"{status=%d, portVersion=%d, timezone=%d, timezoneMin=%d, " +
                        "audioChannel=%d, supportWifi=%s, noNsAgc=%s, isOggAudio=%s}",
                status, port_version, timezone, timezoneMin, audioChannel, supportWifi, noNsAgc, oggAudio);
    }

    @Override
    public int getBleConfirmType() {
        // Fixed type code for this reply kind; each response class shown returns a different
        // constant.
        return 1;
    }
}
