/*
 * Builds command 51: the head, then time through toBytes4 and zone through toBytes1, in that
 * order.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetTimeZoneCommand extends BleCommand {

    private long time;
    private int zone;

    public SetTimeZoneCommand(long time,int zone){
        this.time = time;
        this.zone = zone;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] timeBytes = TntBleCommUtils.getInstance().toBytes4(time);
        // zone is an int, but it goes through toBytes1, a different encoder from the toBytes4 used
        // for time.
        byte[] zoneBytes = TntBleCommUtils.getInstance().toBytes1(zone);

        payload = pack(payload, timeBytes, zoneBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 51;
    }

}
