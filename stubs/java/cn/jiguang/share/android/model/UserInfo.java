// Stand-in for JShare's UserInfo: a platform user's profile; the openid is read from its JSON.
package cn.jiguang.share.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseResponseInfo {

    private final String openid;

    public UserInfo(String originData) throws JSONException {
        super(originData);
        openid = new JSONObject(originData).optString("openid", null);
    }

    public String getOpenid() {
        return openid;
    }
}
