/*
 * Builds command 22: the head plus timestamp encoded with toBytes4, or only the head when
 * timestamp is negative.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 设置时间戳
 */
public class SetTimestampCommand extends BleCommand {

    private long timestamp;

    public SetTimestampCommand(long timestamp){
        this.timestamp = timestamp;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();

        // Example: a timestamp of -1 skips this block and sends the bare head, while 0 and above
        // are appended.
        if(timestamp>=0) {
            if(payload.length<=0) return payload;
            byte[] timeBytes = TntBleCommUtils.getInstance().toBytes4(timestamp);
            payload = pack(payload, timeBytes);
        }
        return payload;
    }

    @Override
    public int getPacketType() {
        return  1;
    }

    @Override
    public int getCommandId() {
        return 22;
    }
}
