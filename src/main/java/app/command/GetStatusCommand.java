/*
 * Head-only packet of type 1 with command id 30; no fields follow.
 */
package app.command;

/**
 * 获取运行状态
 */
public class GetStatusCommand extends BleCommand {

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 30;
    }
}
