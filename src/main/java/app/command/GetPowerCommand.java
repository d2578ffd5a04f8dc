/*
 * Head-only packet of type 1 with command id 13; no fields follow.
 */
package app.command;

/**
 * 获取设备状态信息
 */
public class GetPowerCommand extends BleCommand {

    @Override
    public int getPacketType() {
        return  1;
    }

    @Override
    public int getCommandId() {
        return 13;
    }
}
