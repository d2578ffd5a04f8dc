/*
 * Request code 0x000e sending a JSON object with the session and scene numbers.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDeleteReq extends BasePacket {
    private long session;
    private int scene;

    public FileDeleteReq(long session, int scene) {
        this.session = session;
        this.scene = scene;
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("session", session);
            json.put("scene", scene);
        } catch (JSONException e) {
            // A put failure is logged, and the JSON is returned with whichever keys were already
            // set.
            TntBleLog.e(tag, e, "FileDeleteReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x000e;
    }
}
