/*
 * Sends command 0x001A with a start value, an end value and a flag encoded as 1 or 0, in that
 * order.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RangeCmd extends BleCommand {
    private long start;
    private long end;
    private boolean flag = false;
    public RangeCmd(long _start,long _end, boolean _flag){
        start = _start;
        end = _end;
        flag = _flag;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x001A;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        // An empty header is returned as is, and none of the three fields is encoded.
        if (head.length <= 0) return head;
        byte[] strStartTime = TntBleCommUtils.getInstance().longToBytes(start);
        byte[] strEndTime = TntBleCommUtils.getInstance().longToBytes(end);
        byte[] strFlag = TntBleCommUtils.getInstance().intToBytes(flag?1:0);
        return pack(head, strStartTime, strEndTime,strFlag);
    }
}
