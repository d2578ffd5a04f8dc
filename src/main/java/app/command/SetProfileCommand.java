/*
 * Builds command 50 from a time, two prefixed numeric strings, a timestamp and an int. They are
 * appended in the order time, syn, pri, timestamp, local.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetProfileCommand extends BleCommand {

    private final long time; // 时间
    private final String syn;
    private final String pri;
    private final long timestamp; // 时间戳
    private final int local;

    public SetProfileCommand(long time,String syn, String pri,long timestamp,int local){
        this.time = time;
        this.syn = syn;
        this.pri = pri;
        this.timestamp = timestamp;
        this.local = local;
    }


    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        // Defaults used when a string is null or shorter than two characters: one zero byte for
        // the prefix and {0,0,0} for the number.
        byte[] sb=new byte[]{0}, tb=new byte[]{0,0,0};
        byte[] se=new byte[]{0}, te=new byte[]{0,0,0};

        // 首字符单独编码，其余部分按数字编码
        if(syn!=null && syn.length()>1){
           // Example: syn "A123" gives the default-charset bytes of "A" and toBytes3(123); a
           // non-numeric tail makes Integer.valueOf throw NumberFormatException.
           sb = syn.substring(0,1).getBytes();
           tb = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(syn.substring(1)));
        }

        // pri follows the same rule; a one-character string such as "B" keeps the defaults, so its
        // character is not sent.
        if(pri!=null && pri.length()>1){
            se = pri.substring(0,1).getBytes();
            te = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(pri.substring(1)));
        }

        byte[] timeBytes = TntBleCommUtils.getInstance().toBytes4(time);
        byte[] timestampBytes = TntBleCommUtils.getInstance().toBytes4(timestamp);
        byte[] localBytes = TntBleCommUtils.getInstance().toBytes2(local);


        payload = pack(payload, timeBytes, sb, tb, se, te,timestampBytes,localBytes);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 50;
    }

}
