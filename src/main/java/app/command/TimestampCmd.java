/*
 * Sends command 0x0023 with a caller-supplied timestamp, encoded through longToBytes after the
 * header.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class TimestampCmd extends BleCommand {
    private long timestamp;
    public TimestampCmd(long _timestamp){
        timestamp = _timestamp;
    }
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0023;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        // An empty header is returned unchanged, without encoding the timestamp.
        if (head.length <= 0) return head;
        byte[] strStamp = TntBleCommUtils.getInstance().longToBytes(timestamp);
        return pack(head, strStamp);
    }
}
