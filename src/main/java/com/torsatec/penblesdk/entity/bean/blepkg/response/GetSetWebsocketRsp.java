/*
 * Decodes a websocket setting reply. The byte at offset 3 selects which setting the content holds,
 * and the following bytes hold the text, cut at the first zero byte.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.entity.bean.blepkg.request.GetWebsocketReq;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetSetWebsocketRsp extends BaseRspPkgBean {

    private String content;
    private GetWebsocketReq.Type type;

    public GetSetWebsocketRsp(byte[] bytes) {
        super(bytes);
        int start = 3;
        int status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, start);
        int len;
        // Code 1 reads a 64-byte field, and codes 2 and 3 read 16 bytes. Any other code also reads
        // 16 bytes but leaves type null.
        switch (status) {
            case 1:// url
                type = GetWebsocketReq.Type.url;
                len = 64;
                break;
            case 2:// serToken
                type = GetWebsocketReq.Type.serToken;
                len = 16;
                break;
            case 3:// devToken
                type = GetWebsocketReq.Type.devToken;
                len = 16;
                break;
            default:
                len = 16;
                break;
        }

        start++;
        // len becomes the exclusive end offset, for example 4 + 64 = 68 for a url.
        len += start;
        int end = len;
        for (int i = start; i < len; i++) {
            if (bytes[i] == 0) {
                end = i;
                break;
            }
        }
        // A zero directly at offset 4 makes end the field's full end rather than producing no
        // text.
        if (end == start) end = len;
        content = new String(bytes, start, end - start);
    }

    public String getContent() {
        return content;
    }

    public GetWebsocketReq.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // The type is printed as its ordinal, or as null when no code matched.
        return String.format(Locale.getDefault(), "GetSetWebsocketRsp{type=%d, content=%s}", type == null ? null : type.ordinal(), content);
    }

    @Override
    public int getBleConfirmType() {
        return 0x11;
    }
}
