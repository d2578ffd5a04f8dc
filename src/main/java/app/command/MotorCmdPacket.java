/*
 * Sends command 0x0010 with a motor index, followed by the bytes of a MotorCmd object.
 */
package app.command;

import com.torsatec.penblesdk.entity.bean.blepkg.request.MotorCmd;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class MotorCmdPacket extends BleCommand {
    private int idx;
    private MotorCmd cmdMotor;

    public MotorCmdPacket(int _idx,MotorCmd _cmd){
        idx = _idx;
        cmdMotor = _cmd;
    }
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0010;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        // With an empty header nothing else is built, and cmdMotor is not touched.
        if (head.length <= 0)
            return head;

        byte[] motor_idx = TntBleCommUtils.getInstance().intToBytes(idx);
        // cmdMotor must be non-null here, because its getBytes is called whenever a header exists.
        byte[] motorCmd = cmdMotor.getBytes();
        return pack(head, motor_idx, motorCmd);
    }
}
