/*
 * Request code 0x0001 carrying a token padded to 32 characters and the creation time in Unix
 * seconds.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeReq extends BasePacket {
    //握手包请求
    private final String token;
    private final int timestamp;
    
    public HandshakeReq(String token) {
        // pad the token with '0' to 32 characters
        if (token.length() < 32) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32 - token.length(); i++) {
                sb.append('0');
            }
            token = token + sb.toString();
        }
        this.token = token;
        // Taken once in the constructor and narrowed to int, so every packing of this object sends
        // the same stamp.
        timestamp = (int)(System.currentTimeMillis() / 1000L);
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("token", this.token);
            json.put("stamp", this.timestamp);
        } catch (JSONException e) {
            TntBleLog.e(tag, e, "HandshakeReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x0001;
    }
}
