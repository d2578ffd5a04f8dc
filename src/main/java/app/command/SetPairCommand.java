/*
 * Builds command 20 from two ints: the head, then key and then reset, each encoded with toBytes1.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetPairCommand extends BleCommand{

    private int key;
    private int reset;

    public SetPairCommand(int key,int reset){
        this.key = key;
        this.reset = reset;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] keyBytes = TntBleCommUtils.getInstance().toBytes1(key);
        byte[] resetBytes = TntBleCommUtils.getInstance().toBytes1(reset);

        // key must come before reset; swapping the pack arguments changes the packet layout.
        payload = pack(payload, keyBytes, resetBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 20;
    }
}
