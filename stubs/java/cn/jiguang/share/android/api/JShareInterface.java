// Stand-in for JShare's JShareInterface: WeChat sign-in answers with the user JSON in system property stub.wechat.user; shares complete.
package cn.jiguang.share.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.wechat.Wechat;

public class JShareInterface {

    /** System property holding the WeChat user JSON (openid, unionid, nickname) that sign-in answers with. */
    public static final String USER_PROPERTY = "stub.wechat.user";
    public static final String DEFAULT_USER =
            "{\"openid\":\"stub-openid-0001\",\"unionid\":\"stub-unionid-0001\",\"nickname\":\"WeChat user\"}";

    private static final Set<String> authorized = ConcurrentHashMap.newKeySet();

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static boolean isAuthorize(String platformName) {
        return authorized.contains(platformName);
    }

    /**
     * Opens no WeChat and completes on the main thread with the JSON read through userJson, and
     * always reports a Wechat platform whatever platformName names.
     */
    public static void authorize(final String platformName, final AuthListener listener) {
        onMain(() -> {
            authorized.add(platformName);
            listener.onComplete(new Wechat(), Platform.ACTION_AUTHORIZING, new BaseResponseInfo(userJson()));
        });
    }

    public static void getUserInfo(final String platformName, final AuthListener listener) {
        onMain(() -> {
            authorized.add(platformName);
            try {
                listener.onComplete(new Wechat(), Platform.ACTION_USER_INFO, new UserInfo(userJson()));
            } catch (JSONException e) {
                listener.onError(new Wechat(), Platform.ACTION_USER_INFO, -1, e);
            }
        });
    }

    /**
     * Shares nothing: params are ignored and the listener always gets onComplete with an empty
     * map.
     */
    public static void share(String platformName, ShareParams params, final PlatActionListener listener) {
        onMain(() -> listener.onComplete(new Wechat(), Platform.ACTION_SHARE, new HashMap<String, Object>()));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String userJson() {
        return System.getProperty(USER_PROPERTY, DEFAULT_USER);
    }
}
