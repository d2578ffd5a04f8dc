/*
 * Builds command 0x000F. Its body is a mode, followed by an extra parameter only when the mode is
 * 2.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class ModeParamCmd extends BleCommand {
    /**
     * The only constructor overwrites these defaults, so they never reach a payload.
     */
    private int mode = 1;
    private int param = 0;
    public ModeParamCmd(int _mode,int _param){
        mode = _mode;
        param = _param;
    }
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x000F;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        if (head.length <= 0) return head;
        byte[] strMode = TntBleCommUtils.getInstance().intToBytes(mode);

        // mode 2 carries an extra parameter
        if(mode == 2) {
            byte[] strParam = TntBleCommUtils.getInstance().intToBytes(param);
            return pack(head, strMode, strParam);
        } else {
            // Any mode other than 2 drops param; for example, mode 1 with param 5 packs only the
            // header and the mode.
            return pack(head, strMode);
        }
    }
}
