/*
 * Decides whether the host app (by app key) and the connected device (by serial numbers and
 * software version) may use the SDK. It posts signed requests to one of two servers through
 * HttpClient and reads errcode substrings of each reply. authorizeCustomer and authorizeSn either
 * grant a fallback flag at once and re-check on a TaskRunner thread, or check synchronously;
 * checkCustomer and checkSn set the authorized, fallback and token fields that the getters read.
 * When the server is unreachable, a first-failure time kept in SharedPreferences gives a seven-day
 * grace period. authorizeCustomer also stores the Context that saveOperation later uses.
 */
package app.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class AuthManager {
    private static AuthManager instance;

    /**
     * Lazily creates the single instance with double-checked locking on the class.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fills whiteList with Base64 3DES ciphertexts that authorizeCustomer compares against
     * DesEncryptor.encrypt(appKey), so entries only match if made with the same cipher, key and
     * IV.
     */
    private AuthManager() {
        whiteList = new ArrayList<>();
        whiteList.add("WbOY5/rYgwHmPLuFB9MV5alJE0nOwdHZDEUcTmMrph3w9NfBcnZfBw==");
        whiteList.add("vsHP3ebfGMxw8REL1r9hyLf1ebPhmEltf47/Ev3l6mb/xe0gEtOM0g==");
        whiteList.add("AXoojPLLzNXsmpzq3WoZKJYWdJuoePQg79CMUg/WPje6Ae24YMu3Tg==");
        whiteList.add("iofM89gEH0s4CYKZz/LaJlstY4Xg31Kllf6Q5QNXB1q5hhmSdIBgCA==");
        whiteList.add("OdyGVY8i/J02ujDpR8BuCU0u2xlzPlHh6WSVR4AImINaT0f9ALYbpA==");
        whiteList.add("H+aaRmjm/q+dh9Mv8NkdQZsA10gWHCpPJ4J6D4sCeMIMhUOdJIXfKg==");
        whiteList.add("gHdEUckBJETKkXY4WspejbrIkTNjcLZ6qD6PYHDbhXNtun1bAUMbbw==");
        whiteList.add("oyQdem5379/03K2sC0sT7WDUgrWeUK7bPUZl5Z7Zazsv4zRQ1QiMJw==");
    }

    // 为 true 时不等服务器结果，直接放行并在后台校验
    private static boolean whiteListEnabled = true;

    /**
     * Stored by authorizeCustomer even when it then returns false; saveOperation relies on it.
     */
    private Context context;
    /**
     * Set only by a definitive successful server reply; the fallback flags grant access without
     * one, and the is… getters accept either kind.
     */
    private boolean snAuthorized = false;
    private boolean customerAuthorized = false;
    private boolean snFallback = false;
    private boolean customerFallback = false;
    private String token;
    /**
     * Seconds since the epoch when the token arrived; getToken compares elapsed seconds against
     * tokenExpire.
     */
    private long tokenTime;
    private long tokenExpire;
    private ArrayList<String> whiteList;
    /**
     * deviceSn, snExtra and swVersion hold the last identity the server accepted, letting
     * authorizeSn return at once for the same triple.
     */
    private String deviceSn;
    private String snExtra;
    private String swVersion;
    private String appKey;

    /**
     * With tokenTime 1000 and tokenExpire 7200 the token is returned up to second 8199 and "" from
     * 8200. Before any successful checkCustomer tokenExpire is 0, so the result is "".
     */
    public String getToken() {
        long now = System.currentTimeMillis() / 1000;
        return now - tokenTime < tokenExpire ? token : "";
    }

    public boolean isCustomerAuthorized() {
        return customerAuthorized || customerFallback;
    }

    public boolean isSnAuthorized() {
        return snAuthorized || snFallback;
    }

    /**
     * Clears the four grant flags but keeps token, context and remembered identity, so the next
     * authorize call goes through the white-list or server path again.
     */
    public void reset() {
        snAuthorized = false;
        customerAuthorized = false;
        snFallback = false;
        customerFallback = false;
    }

    private void checkCustomerAsync(Context context, String appKey) {
        this.checkCustomer(context, appKey);
    }

    private void checkSnAsync(Context context, String deviceSn, String sn, String swVersion) {
        this.checkSn(context, deviceSn, sn, swVersion);
    }

    /**
     * Uses the Context stored by authorizeCustomer, so that method must run first; true only when
     * the raw reply contains the errcode 0 substring.
     */
    boolean saveOperation(String saveOperation) {
        String host = buildUrl("/recorder/device/saveOperation");
        Map<String, String> params = new ArrayMap<>();
        params.put("operation", saveOperation);
        String result = HttpClient.request(context, host, params);
        return null != result && result.contains("{\"errcode\":0,");

    }

    /**
     * A server-confirmed identical appKey returns true at once. While whiteListEnabled is true or
     * the encrypted key is listed, customerFallback is granted, true is returned and the server
     * check runs in the background, where a rejection clears the fallback. Otherwise the server is
     * called on the caller's thread and false is returned whatever the reply, so callers read
     * isCustomerAuthorized afterwards.
     */
    public boolean authorizeCustomer(Context context, String appKey) {
        this.context = context;
        if (null == context || TextUtils.isEmpty(appKey)) {
            return false;
        }
        if (customerAuthorized && Objects.equals(this.appKey, appKey)) {
            return true;
        }
        if (whiteListEnabled || whiteList.contains(DesEncryptor.encrypt(appKey))) {
            customerFallback = true;
            this.appKey = appKey;
            TntBleLog.i("HttpUtils", "appKey is in the white list");
            TaskRunner.execute(() -> checkCustomerAsync(context, appKey));
            return true;
        }
        TntBleLog.i("HttpUtils", "real checkCustomer -----------");
        checkCustomer(context, appKey);
        return false;
    }

    /**
     * Follows authorizeCustomer: any empty argument gives false, a confirmed identical triple
     * gives true, and the white-list test uses the appKey stored by authorizeCustomer rather than
     * a parameter.
     */
    public boolean authorizeSn(Context context, String deviceSn, String sn, String swVersion) {
        if (null == context
                || TextUtils.isEmpty(deviceSn)
                || TextUtils.isEmpty(sn)
                || TextUtils.isEmpty(swVersion)) {
            return false;
        }

        if (snAuthorized
                && Objects.equals(this.deviceSn, deviceSn)
                && Objects.equals(this.snExtra, sn)
                && Objects.equals(this.swVersion, swVersion)) {
            return true;
        }
        if (whiteListEnabled || whiteList.contains(DesEncryptor.encrypt(this.appKey))) {
            snFallback = true;
            TntBleLog.i("HttpUtils", "appKey is in the white list");
            TaskRunner.execute(() -> checkSnAsync(context, deviceSn, sn, swVersion));
            return true;
        }

        TntBleLog.i("HttpUtils", "real checkSn: " + deviceSn + " -----------");
        checkSn(context, deviceSn, sn, swVersion);
        return false;
    }

    /**
     * Lowercase hex digest from HexUtils of a fixed secret joined by a comma to the same timestamp
     * string that buildQueryParams puts in the query.
     */
    private String sign(String timestamp) {
        String value = "SIGN_SECRET_PLACEHOLDER," + timestamp;
        return HexUtils.hashHex(value).toLowerCase();
    }

    /**
     * A null reply or errcode 1000 is a server error; any other reply is definitive, clears the
     * stored failure time and replaces the token.
     */
    private void checkCustomer(Context context, String appKey) {
        String packageName = context.getPackageName();
        String host = buildUrl("/recorder/device/checkCustomer");
        Map<String, String> params = new ArrayMap<>();
        params.put("packageName", packageName);
        params.put("appKey", appKey);
        String result = HttpClient.request(context, host, params);
        SharedPreferences preferences = context.getSharedPreferences("tnt_record_sdk", Context.MODE_PRIVATE);
        boolean serverError = null == result || result.contains("\"errcode\":1000,");
        // The first failure is stored as ms / 2 - 6666 and decoded by adding 6666 and doubling,
        // e.g. stored 850000000000 gives 1700000013332. With nothing stored the default -9999
        // decodes to -6666, and a negative value marks a first failure.
        long failTime = preferences.getLong("tnt_record_sdk_fail", -9999L);
        failTime += 6666;
        failTime *= 2;
        long now = System.currentTimeMillis();
        // 服务器不可用时，自首次失败起 7 天内视为通过
        if (serverError && (now > failTime && now - failTime < 604800000L || failTime < 0)) {
            if (failTime < 0) {
                preferences.edit().putLong("tnt_record_sdk_fail", System.currentTimeMillis() / 2 - 6666).apply();
            }
            customerFallback = true;
        } else if (serverError) {
            customerFallback = false;
            token = "";
            tokenExpire = 0;
        } else {
            if (preferences.contains("tnt_record_sdk_fail")) {
                preferences.edit().remove("tnt_record_sdk_fail").apply();
            }
            // Cleared before parsing so a rejection or a reply without data leaves no earlier
            // token behind.
            token = "";
            tokenExpire = 0;
            // Success is a substring test on the raw reply; JSON is parsed only afterwards for
            // token and expire.
            customerAuthorized = null != result && result.contains("{\"errcode\":0,");
            if (customerAuthorized) {
                this.appKey = appKey;
                try {
                    // If parsing fails, customerAuthorized stays true with an empty token; if data
                    // lacks expire, tokenExpire stays 0 and getToken returns "".
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");
                        if (data.has("token")) {
                            this.token = data.getString("token");
                        }
                        if (data.has("expire")) {
                            this.tokenExpire = data.getLong("expire");
                        }
                        this.tokenTime = System.currentTimeMillis() / 1000;
                    }
                } catch (Exception e) {
                    TntBleLog.e("checkCustomer", e, "checkCustomer result get Token info fail");
                }
            } else {
                customerFallback = false;
            }
        }
    }

    /**
     * Called with the device serial as sn and the extra serial as ssn, kept in deviceSn and
     * snExtra on success. It shares the failure-time key with checkCustomer, so a failure recorded
     * by either starts the grace window for both, and a definitive reply to either clears it.
     */
    private void checkSn(Context context, String sn, String ssn, String swVersion) {
        String host = buildUrl("/recorder/device/checkSn");
        Map<String, String> params = new ArrayMap<>();
        params.put("sn", sn);
        params.put("ssn", ssn);
        params.put("swVersion", swVersion);
        String result = HttpClient.request(context, host, params);
        TntBleLog.i("HttpUtils", "result:" + result);
        SharedPreferences preferences = context.getSharedPreferences("tnt_record_sdk", Context.MODE_PRIVATE);
        boolean serverError = null == result || result.contains("\"errcode\":1000,");
        long failTime = preferences.getLong("tnt_record_sdk_fail", -9999L);
        failTime += 6666;
        failTime *= 2;
        long now = System.currentTimeMillis();
        // 服务器不可用时，自首次失败起 7 天内视为通过
        if (serverError && (now > failTime && now - failTime < 604800000L || failTime < 0)) {
            if (failTime < 0) {
                preferences.edit().putLong("tnt_record_sdk_fail", System.currentTimeMillis() / 2 - 6666).apply();
            }
            snFallback = true;
        } else if (serverError) {
            snFallback = false;
        } else {
            if (preferences.contains("tnt_record_sdk_fail")) {
                preferences.edit().remove("tnt_record_sdk_fail").apply();
            }
            // On rejection snAuthorized and snFallback are both false while the remembered
            // identity is left as it was.
            snAuthorized = null != result && result.contains("{\"errcode\":0,");
            if (snAuthorized) {
                deviceSn = sn;
                snExtra = ssn;
                this.swVersion = swVersion;
            } else {
                snFallback = false;
            }
        }
    }

    /**
     * Picks the base URL by TntAgent.isUseChinaMainlandServer, then percent-encodes only
     * characters outside the allowed set; URL delimiters are in that set, so the path and query
     * structure survive.
     */
    private String buildUrl(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(TntAgent.isUseChinaMainlandServer ? "https://cn-server.example:8008" : "https://intl-server.example:8000")
                .append(path)
                .append("?")
                .append(buildQueryParams());
        return Uri.encode(sb.toString(), "~!@#$%^&*()_+:|\\=-,./?><;'][");
    }

    /**
     * A fresh timestamp in seconds per call gives every request a new signature.
     */
    private String buildQueryParams() {
        String apiKey = "API_KEY_PLACEHOLDER";
        String timestamp = "" + System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        sb.append("apikey=").append(apiKey)
                .append("&timestamp=").append(timestamp)
                .append("&sign=").append(sign(timestamp));
        return sb.toString();
    }

}
