/*
 * Sends command 0x0067 carrying one flag after the header, encoded as 1 for true and 0 for false.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class FlagCmd extends BleCommand {
    private boolean updFlag;
    public FlagCmd(boolean _updFlag){
        updFlag = _updFlag;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0067;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        // An empty header is returned unchanged, so no field is packed without one.
        if (head.length <= 0) return head;
        byte[] strFlag = TntBleCommUtils.getInstance().intToBytes(updFlag?1:0);
        return pack(head, strFlag);
    }
}
