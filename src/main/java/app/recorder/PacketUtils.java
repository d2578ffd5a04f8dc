package app.recorder;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Helpers for WiFi frames: [total length u24][pdu version u8][command u16][json length u16]...
 */
public class PacketUtils {

    private PacketUtils() {
    }

    public static int getCmd(byte[] frame) {
        return TntBleCommUtils.getInstance().readUInt16(frame, 4);
    }
}
