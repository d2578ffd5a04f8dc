/*
 * Builds command 0x0B (11): the head followed by keepAlive encoded with toBytes4, or the empty
 * head returned as is.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetLongCommand extends BleCommand {

    private long keepAlive;

    public SetLongCommand(long keepAlive){
        this.keepAlive = keepAlive;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] keepAliveBytes = TntBleCommUtils.getInstance().toBytes4(keepAlive);

        payload = pack(payload, keepAliveBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0B;
    }
}
