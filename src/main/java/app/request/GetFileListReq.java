/*
 * Request code 0x000b sending uid, start and a single flag as JSON numbers.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileListReq extends BasePacket {
    private long uid;
    private long start;
    private int single;

    public GetFileListReq(long uid, long start, boolean single) {
        this.uid = uid;
        this.start = start;
        // true becomes 1 and false becomes 0, so the JSON carries "single":1 rather than a
        // boolean.
        this.single = single?1:0;
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("uid", uid);
            json.put("start", start);
            json.put("single", single);
        } catch (JSONException e) {
            // Keys put before a failure remain in the returned object.
            TntBleLog.e(tag, e, "GetFileListReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x000b;
    }
}
