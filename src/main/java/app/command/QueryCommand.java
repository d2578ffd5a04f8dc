/*
 * Head-only packet of type 1 with command id 9; no fields follow.
 */
package app.command;

/**
 * 查询设备状态信息
 */
public class QueryCommand extends BleCommand {
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 9;
    }
}
