/*
 * Builds the payload that writes one websocket setting. After a non-empty packHead result, it
 * appends sub-command 2, the type ordinal and the content zero-padded to a width the type picks.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.request;

import app.command.BleCommand;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Arrays;

public class SetWebsocketReq extends BleCommand {
    private GetWebsocketReq.Type type;
    private String content;

    public SetWebsocketReq(GetWebsocketReq.Type type, String content) {
        this.type = type;
        this.content = content;
    }

    @Override
    public byte[] buildPayload() {
        byte[] result = packHead();
        if (result.length <= 0) {
            return result;
        }

        byte[] subCmd = TntBleCommUtils.getInstance().intToByte(2);
        byte[] typeBytes = TntBleCommUtils.getInstance().intToByte(type.ordinal());
        // The limits count bytes in the default charset, not characters, so multi-byte text hits
        // them sooner.
        byte[] contentBytes = content.getBytes();
        byte[] byteArray;
        switch (type) {
            case url:
                // A url fills at most 63 of its 64 bytes, so at least one zero always follows it;
                // for example, 10 url bytes are followed by 54 zeros.
                if (contentBytes.length > 63) {
                    throw new IllegalArgumentException("url length must be < 64");
                }
                byteArray = new byte[64];
                break;
            case serToken:
            case devToken:
                // A token may fill all 16 bytes, leaving no zero after it.
                if (contentBytes.length > 16) {
                    throw new IllegalArgumentException("token length must be <= 16");
                }
                byteArray = new byte[16];
                break;
            default:
                // Only unknown reaches here, after the head was already built.
                throw new IllegalArgumentException("websocket type must be url/serToken/devToken");
        }
        Arrays.fill(byteArray, (byte) 0);
        System.arraycopy(contentBytes, 0, byteArray, 0, contentBytes.length);

        return pack(result, subCmd, typeBytes, byteArray);
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x11;
    }
}
