/*
 * Sends command 0x003D with a single numeric value after the header.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class IntValueCmd extends BleCommand {
    private int value;
    public IntValueCmd(int _value){
        value = _value;
    }
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x003D;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        if (head.length <= 0) return head;
        // The int value is widened to long and encoded through longToBytes rather than intToBytes.
        byte[] strValue = TntBleCommUtils.getInstance().longToBytes(value);
        return pack(head, strValue);
    }
}
