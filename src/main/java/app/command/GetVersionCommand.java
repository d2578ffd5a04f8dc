/*
 * Head-only packet of type 1 with command id 7; no fields follow.
 */
package app.command;

/**
 * 获取软件版本
 */
public class GetVersionCommand extends BleCommand {
    @Override
    public int getPacketType() {
        return  1;
    }

    @Override
    public int getCommandId() {
        return 7;
    }
}
