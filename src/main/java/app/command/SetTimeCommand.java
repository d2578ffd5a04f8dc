/*
 * Builds command 0x1F (31): the head followed by localTime encoded with toBytes4.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetTimeCommand extends BleCommand {

    /**
     * Set once in the constructor and sent as given, with no unit or zone conversion here.
     */
    private final long localTime;

    public SetTimeCommand(long time){
        this.localTime = time;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] localTimeBytes = TntBleCommUtils.getInstance().toBytes4(localTime);

        payload = pack(payload, localTimeBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x1F;
    }
}
