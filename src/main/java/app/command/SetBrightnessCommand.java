/*
 * Builds command 14: the head and a set-type byte. For set type 2 a fade-on byte follows, and when
 * fade-on is 1 the fade-out and fade-in times follow too, each converted from a percentage by
 * fromPercent.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetBrightnessCommand extends BleCommand {

    private int setType = 1;
    private int fadeOn = 0;
    private int fadeOut = 0;
    private int fadeIn = 0;

    public SetBrightnessCommand(int setType,int fadeOn,int fadeOut,int fadeIn){
        this.setType = setType;
        this.fadeOn = fadeOn;
        this.fadeOut = fadeOut;
        this.fadeIn = fadeIn;
    }


    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        if(payload.length<=0) return payload;

        byte[] typeBytes = TntBleCommUtils.getInstance().toBytes1(setType);

        if (setType==2) {
            byte[] fadeBytes = TntBleCommUtils.getInstance().toBytes1(fadeOn);
            if(fadeOn==1){
                // fadeOut is packed before fadeIn; swapping them changes the packet layout.
                byte[] outBytes = TntBleCommUtils.getInstance().toBytes4(fromPercent(fadeOut));
                byte[] inBytes = TntBleCommUtils.getInstance().toBytes4(fromPercent(fadeIn));
                payload = pack(payload, typeBytes, fadeBytes, outBytes,inBytes);
                return payload;
            }
            // With fade-on other than 1, only the type and fade-on bytes are sent.
            payload = pack(payload, typeBytes, fadeBytes);
        }else {
            payload = pack(payload, typeBytes);
            return payload;
        }
        return payload;
    }


    // 百分比 -> 渐变时间
    public  static  int fromPercent(int level) {
        return (100 - level) * 35 << 6;
    }

    // 渐变时间 -> 百分比
    public  static  int toPercent(int fadeTime) {
        return 100 -((fadeTime >>6)/35);
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 14;
    }

}
