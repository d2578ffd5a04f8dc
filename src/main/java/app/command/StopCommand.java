/*
 * Head-only packet of type 1 with command id 105; no fields follow.
 */
package app.command;

/**
 * 语音任务停止
 */
public class StopCommand extends BleCommand {

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 105;
    }
}
