package app.command;

/**
 * Declares packet type 1 and command id 0x0021, relying on base payload building.
 */
public class PowerCmd extends BleCommand {
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0021;
    }
}
