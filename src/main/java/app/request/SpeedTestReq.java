/*
 * Request code 0x0064 sending an operate flag and a pack size as JSON.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestReq extends BasePacket {
    //设备测速请求
    private int operate;
    private int packSize;

    public SpeedTestReq(boolean operate, int packSize) {
        // operate becomes 1 or 0, and packSize goes out as given under the key pack_size. For
        // example, true with 512 sends operate 1 and pack_size 512.
        this.operate = operate?1:0;
        this.packSize = packSize;
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("operate", operate);
            json.put("pack_size",packSize);
        } catch (JSONException e) {
            TntBleLog.e(tag, e, "SpeedTestReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x0064;
    }
}
