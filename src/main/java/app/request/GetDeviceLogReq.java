/*
 * Request code 0x0065 whose JSON holds one operate field.
 */
package app.request;

import com.torsatec.penblesdk.utils.TntBleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceLogReq extends BasePacket {
    private int operate;

    public GetDeviceLogReq(boolean operate) {
        // The boolean is stored as 1 or 0 so the JSON field is numeric; for example, true sends
        // operate 1.
        this.operate = operate?1:0;
    }

    @Override
    public JSONObject getPkgJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("operate", operate);
        } catch (JSONException e) {
            TntBleLog.e(tag, e, "GetDeviceLogReq.getPkgJson");
        }
        return json;
    }

    @Override
    public int getCmdCode() {
        return 0x0065;
    }
}
