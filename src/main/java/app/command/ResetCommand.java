/*
 * Head-only packet of type 1 with command id 102, built by an empty constructor.
 */
package app.command;

/**
 * 设备重置命令
 */
public class ResetCommand extends BleCommand {

    public ResetCommand(){
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 102;
    }
}
