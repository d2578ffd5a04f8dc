/*
 * Request code 0x0003 with an empty JSON body, packed as a 10-byte frame.
 */
package app.request;

import org.json.JSONObject;

public class PingReq extends BasePacket {
    //ping包请求
    public PingReq() {

    }

    @Override
    public JSONObject getPkgJson() {
        return new JSONObject();
    }

    @Override
    public int getCmdCode() {
        return 0x0003;
    }
}
