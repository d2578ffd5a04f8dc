/*
 * Builds command 28 from the three constructor values. Each is encoded with toBytes4 and appended
 * in constructor order.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetTripleCommand extends BleCommand {

    private long netType; // 网络类型
    private long rFailNum; // 网络重连失败次数
    private long netDelay; // 联网延时

    public SetTripleCommand(long netType, long rFailNum, long netDelay){
        this.netType = netType;
        this.rFailNum = rFailNum;
        this.netDelay = netDelay;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] typeBytes = TntBleCommUtils.getInstance().toBytes4(netType);
        byte[] numBytes = TntBleCommUtils.getInstance().toBytes4(rFailNum);
        byte[] delayBytes = TntBleCommUtils.getInstance().toBytes4(netDelay);

        // The order type, count, delay defines the packet layout; none of the values is
        // range-checked before it is encoded.
        payload = pack(payload, typeBytes, numBytes, delayBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 28;
    }

}
