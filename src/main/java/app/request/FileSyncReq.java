/*
 * Request code 0x000c sending a session, a scene and a start-to-end range, all as JSON numbers.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSyncReq extends BasePacket {
    //文件同步请求---请求设备传输某个时间段的文件传输链路
    private long session;
    private int scene;
    private int start;
    private int end;

    public FileSyncReq(long session, int scene, int start, int end) {
        this.session = session;
        this.scene = scene;
        this.start = start;
        this.end = end;
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("session", session);
            json.put("scene", scene);
            // start and end are ints here, while session is a long.
            json.put("start", start);
            json.put("end", end);
        } catch (JSONException e) {
            // On failure the partial JSON is still returned, so the packet goes out without the
            // missing keys.
            TntBleLog.e(tag, e, "FileSyncReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x000c;
    }
}
