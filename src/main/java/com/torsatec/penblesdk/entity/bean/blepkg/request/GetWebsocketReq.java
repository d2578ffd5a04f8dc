/*
 * Builds the payload by taking the inherited packHead result and, when it is non-empty, appending
 * the sub-command and type values through pack.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.request;

import app.command.BleCommand;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Asks the device for one websocket setting. Sub-command 1 is followed by the type ordinal, under
 * command 0x11, which SetWebsocketReq shares.
 */
public class GetWebsocketReq extends BleCommand {

    /**
     * Ordinals are sent as the type value (unknown 0, url 1, serToken 2, devToken 3), so
     * reordering constants changes the encoding for both requests.
     */
    public enum Type {
        unknown,
        url,
        serToken,
        devToken,
    }

    private Type type;

    public GetWebsocketReq(Type type) {
        this.type = type;
    }

    @Override
    public byte[] buildPayload() {
        byte[] result = packHead();
        // An empty head returns before the type check, so an unknown type raises no exception on
        // that path.
        if (result.length <= 0) {
            return result;
        }

        byte[] subCmd = TntBleCommUtils.getInstance().intToByte(1);
        byte[] typeBytes = TntBleCommUtils.getInstance().intToByte(type.ordinal());

        if (type == Type.unknown) {
            throw new IllegalArgumentException("websocket type must be url/serToken/devToken");
        }

        return pack(result, subCmd, typeBytes);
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
