/*
 * Builds command 101: the head plus one mode value encoded with toBytes1.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 设置模式
 */
public class SetModeCommand extends BleCommand {

    private int mode;

    public SetModeCommand(int mode){
        this.mode = mode;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        // mode is passed through as given; no range check is made here.
        byte[] modeBytes = TntBleCommUtils.getInstance().toBytes1(mode);
        payload = pack(payload, modeBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 101;
    }
}
