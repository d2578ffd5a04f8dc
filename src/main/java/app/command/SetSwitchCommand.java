/*
 * Builds command 0x22 (34): the head followed by one switch byte derived from power and encoded
 * with toBytes1; no other field is sent.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetSwitchCommand extends BleCommand {

    private boolean power; // false 发送 1, true 发送 0

    public SetSwitchCommand(boolean power){
        this.power = power;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] powerBytes = TntBleCommUtils.getInstance().toBytes1(!power?1:0);

        payload = pack(payload, powerBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x22;
    }
}
