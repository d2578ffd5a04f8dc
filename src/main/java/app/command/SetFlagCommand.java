/*
 * Builds command 5: the head followed by one byte from toBytes1, 1 when flag is true and 0 when
 * false.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetFlagCommand extends BleCommand {

    private boolean flag;

    public SetFlagCommand(boolean flag){
        this.flag = flag;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] flagBytes = TntBleCommUtils.getInstance().toBytes1(flag?1:0);

        // The result is the head plus the flag byte; an empty head has already been returned
        // above.
        payload = pack(payload, flagBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 5;
    }

}
