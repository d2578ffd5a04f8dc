/*
 * Type 1, command id 12; buildPayload returns only the 3-byte head from packHead.
 */
package app.command;

public class GetStateCommand extends BleCommand {

    @Override
    public byte[] buildPayload() {
        return packHead();
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 12;
    }
}
