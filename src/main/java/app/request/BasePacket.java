/*
 * Base for JSON requests: packBytes asks the subclass for its JSON and command code. It then
 * prefixes the JSON bytes with an 8-byte header holding the total length, protocol version,
 * command code and JSON length.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import app.recorder.HexUtils;
import wifi.WifiAgentImpl;

import org.json.JSONObject;

public abstract class BasePacket {
    public String tag = getClass().getSimpleName();

    public abstract JSONObject getPkgJson();
    public abstract int getCmdCode();
    /**
     * Read from WifiAgentImpl.pduVersion when the object is built, not when it is packed.
     */
    private int protocolVersion = WifiAgentImpl.pduVersion;

    public byte[] concat(byte[]... arrays) {
        return HexUtils.concat(arrays);
    }

    public byte[] packBytes() {
        byte[] byPkgJson;
        byte[] head = new byte[0];
        JSONObject json = this.getPkgJson();
        // getPkgJson must return a non-null object, and the bytes use the default charset.
        byPkgJson = json.toString().getBytes();
        int pkgLength = byPkgJson.length;

        try {
            head = new byte[8];
            int pos = 0;
            // Example: PingReq's "{}" is 2 bytes, so the total is 10.
            int realPkgLength = 8 + pkgLength;  //整包长的 len=帧尾坐标+1
            pos = TntBleCommUtils.getInstance().putPacketLength(head, pos, realPkgLength);
            pos = TntBleCommUtils.getInstance().putByte(head, pos, protocolVersion);
            pos = TntBleCommUtils.getInstance().putShort(head, pos, this.getCmdCode());
            pos = TntBleCommUtils.getInstance().putShort(head, pos, pkgLength); //JSON长短
        } catch (Exception e) {
            // If writing fails, the partly filled header is still concatenated and returned.
            TntBleLog.e(tag+"- packHead : ", e);
        }
        return concat(head, byPkgJson);
    }

    public byte[] toBytes() {
        return this.packBytes();
    }
}
