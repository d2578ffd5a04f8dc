/*
 * Builds command 23: the head plus appVol encoded with toBytes1.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetValueCommand extends BleCommand {

    private int appVol; // APP音量大小

    public SetValueCommand(int appVol){
        this.appVol = appVol;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if (payload.length <= 0) return payload;
        // appVol is passed through without a range check.
        byte[] vol = TntBleCommUtils.getInstance().toBytes1(appVol);
        payload = pack(payload, vol);
        return payload;
    }

    @Override
    public int getPacketType() {
        return  1;
    }

    @Override
    public int getCommandId() {
        return 23;
    }

}
