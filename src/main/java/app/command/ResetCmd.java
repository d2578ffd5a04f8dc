package app.command;

/**
 * Declares packet type 1 and command id 0x000F, relying on base payload building.
 */
public class ResetCmd extends BleCommand {
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x000F;
    }
}
