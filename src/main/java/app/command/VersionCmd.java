package app.command;

/**
 * Declares packet type 1 and command id 0x0002, relying on base payload building.
 */
public class VersionCmd extends BleCommand {
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0002;
    }
}
