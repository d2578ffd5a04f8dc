/*
 * Sends command 0x0015 with a time value, or only the header when the time is negative.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class OptionalTimeCmd extends BleCommand {
    private long time;
    public OptionalTimeCmd(long _time){
        time = _time;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0015;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        // a negative time sends the header only
        if(time>=0) {
            // Reached only for time >= 0, and an empty header still short-circuits. For example,
            // time 0 packs the header plus one encoded zero.
            if (head.length <= 0) return head;
            byte[] strTime = TntBleCommUtils.getInstance().longToBytes(time);
            return pack(head, strTime);
        }else{
            return head;
        }
    }
}
