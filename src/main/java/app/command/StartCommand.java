/*
 * Head-only packet of type 1 with command id 104; no fields follow.
 */
package app.command;

/**
 * 语音任务开始
 */
public class StartCommand extends BleCommand {

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 104;
    }
}
