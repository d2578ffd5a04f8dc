/*
 * Command 0x0012 of packet type 1 whose payload is exactly the header from packHead.
 */
package app.command;

public class HeaderOnlyCmd extends BleCommand {
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0012;
    }

    @Override
    public byte[] buildPayload() {
        return packHead();
    }
}
