/*
 * Wraps one private SharedPreferences file named system_config in static getters and setters. It
 * stores login data, the search history, tip flags, timestamps and the last connected BLE device.
 * The preferences object is cached in a static field on first use and shared by every method. Each
 * setter writes one key and calls commit(), which writes to disk before returning. Objects are
 * stored as JSON strings through App.getGson(). An empty string means no value, and the object
 * getters turn it into an empty object or null.
 */
package com.bralalio.ai.tellador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.torsatec.penblesdk.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceUtils {

    /**
     * Set on the first call with any context. Later calls reuse it and ignore the context they
     * pass.
     */
    private static SharedPreferences sharedPreferences;
    public static final String TAG = "SharedPreferenceUtils";

    public static SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("system_config", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    //用户信息
    public static void saveUserInfo(Context context, UserInfoData userInfoData) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The whole UserInfoData is serialized to one JSON string under userInfoData, replacing
        // any earlier value.
        editor.putString("userInfoData", App.getGson().toJson(userInfoData));
        editor.commit();
    }

    public static UserInfoData getUserInfo(Context context) {
        String savedStr = getSharedPreferences(context).getString("userInfoData", "");
        // only the length is logged, the content may hold login credentials
        Log.i(TAG,"userInfoData length:" + savedStr.length());
        // A missing key and the empty string left by clearUserInfo both count as no user. In that
        // case a new UserInfoData is returned instead of null.
        if (!TextUtils.isEmpty(savedStr)) {
            return App.getGson().fromJson(savedStr, UserInfoData.class);
        }
        return new UserInfoData();
    }

    public static void clearUserInfo(Context context) {
        // The copy held by App is cleared first. Storing an empty string instead of removing the
        // key works because getUserInfo treats empty as absent.
        App.clearUserInfo();
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("userInfoData", "");
        editor.commit();
    }

    //文件锁密码
    public static void setFileLockPwd(Context context, String lockPwd) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("fileLockPwd", lockPwd);
        editor.commit();
    }

    public static String getFileLockPwd(Context context) {
        // Returns an empty string when no password has been set.
        return getSharedPreferences(context).getString("fileLockPwd", "");
    }

    //登录用户名
    public static void saveLoginUsername(Context context, String userName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("loginUsername", userName);
        editor.commit();
    }

    public static String getLoginUsername(Context context) {
        return getSharedPreferences(context).getString("loginUsername", "");
    }

    public static void saveSearchHotKeys(Context context, String hotKey) {
        // Works on the list read back from storage, so the stored string is the only state.
        List<String> hotKeyStrList = getSearchHotKeys(context);
        if(hotKeyStrList.size() > 0){
            // The match is exact and case-sensitive. Saving a key that is already in the list
            // returns without writing, so its position is not refreshed.
            for(String tmpStr: hotKeyStrList) {
                if(tmpStr.equals(hotKey)){
                    return;
                }
            }
            // At most 9 entries are kept, oldest first. With 9 stored, the first is dropped and
            // the new key appended, so a;b;c;d;e;f;g;h;i plus j becomes b;c;d;e;f;g;h;i;j.
            if(hotKeyStrList.size() >= 9){
                hotKeyStrList.remove(0);
                hotKeyStrList.add(hotKey);
            } else {
                hotKeyStrList.add(hotKey);
            }
            StringBuffer sb = new StringBuffer();
            for(String keytmp :hotKeyStrList){
                sb.append(keytmp);
                sb.append(";");
            }
            // Removes the trailing separator. The list is never empty here, because a key was just
            // added.
            if(sb.length() > 0){
                sb.deleteCharAt(sb.length() - 1);
            }
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("searchHotKeys", sb.toString());
            editor.commit();
        }else{
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("searchHotKeys", hotKey);
            editor.commit();
        }
    }

    public static List<String> getSearchHotKeys(Context context){
        List<String> hotkeysList = new ArrayList<>();
        String hotKeysStr = getSharedPreferences(context).getString("searchHotKeys", "");
        // Logs the full history string on every read, including the read inside each save.
        Log.i(TAG,"hotKeysStr:"+hotKeysStr);
        if(!TextUtils.isEmpty(hotKeysStr)){
            // split drops trailing empty strings, and a key that itself contains ';' comes back as
            // several entries.
            String[] keysArray = hotKeysStr.split(";");
            if(keysArray != null && keysArray.length > 0){
                for(String keyStr: keysArray){
                    hotkeysList.add(keyStr);
                }
            }
        }
        return hotkeysList;
    }

    public static void clearSearchHotKeys(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("searchHotKeys", "");
        editor.commit();
    }

    public static void setHelpTipsIdx(Context context, int idx) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // getHelpTipsIdx returns 0 until a value is saved here.
        editor.putInt("helpTipsIdx", idx);
        editor.commit();
    }

    public static int getHelpTipsIdx(Context context) {
        return getSharedPreferences(context).getInt("helpTipsIdx", 0);
    }

    public static void setLastConnectBleInfo(Context context, BleDevice bleDevice) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // A null device is stored as an empty string, which getLastConnectBleInfo reads back as
        // null.
        if(bleDevice == null){
            editor.putString("lastConnectBleInfo", "");
        }else{
            editor.putString("lastConnectBleInfo", App.getGson().toJson(bleDevice));
        }
        editor.commit();
    }

    public static BleDevice getLastConnectBleInfo(Context context) {
        String savedStr = getSharedPreferences(context).getString("lastConnectBleInfo", "");
        // Unlike getUserInfo, an absent value returns null here, so callers must check for it.
        if (TextUtils.isEmpty(savedStr)) {
            return null;
        } else {
            return App.getGson().fromJson(savedStr, BleDevice.class);
        }

    }

    public static void setAliKeyTime(Context context, long time) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong("aliKeyTime", time);
        editor.commit();
    }

    public static long getAliKeyTime(Context context) {
        // Returns 0 when no time has been saved.
        return getSharedPreferences(context).getLong("aliKeyTime", 0);
    }

    public static void setAliAccessToken(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("aliAccessToken", token);
        editor.commit();
    }

    public static String getAliAccessToken(Context context) {
        // Returns an empty string when no token has been saved.
        return getSharedPreferences(context).getString("aliAccessToken", "");
    }

    public static void setTransUseTimesTipsShow(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("transUseTimesShow", isShow);
        editor.commit();
    }

    public static boolean getTransUseTimesTipsShow(Context context) {
        // Returns true until false is saved.
        return getSharedPreferences(context).getBoolean("transUseTimesShow", true);
    }

    public static void setPushTipsShow(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("playPushShow", isShow);
        editor.commit();
    }

    public static boolean getPushTipsShow(Context context) {
        // Returns true until false is saved.
        return getSharedPreferences(context).getBoolean("playPushShow", true);
    }

    public static void setPlayRecordUseTimesTipsShow(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("playRecordUseTimesShow", isShow);
        editor.commit();
    }

    public static boolean getPlayRecordUseTimesTipsShow(Context context) {
        // Returns true until false is saved.
        return getSharedPreferences(context).getBoolean("playRecordUseTimesShow", true);
    }

    //笔空间已满的提示间隔
    public static void savePenStorageFullTipsTime(Context context, long time) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong("penStorageFullTipsTime", time);
        editor.commit();
    }

    public static long getPenStorageFullTipsTime(Context context) {
        // Returns 0 when no time has been saved.
        return getSharedPreferences(context).getLong("penStorageFullTipsTime", 0);
    }

    public static void setZhuanxieVersionUpdateTips(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("zhuanxieVersionUpdateTips", isShow);
        editor.commit();
    }

    public static boolean getZhuanxieVersionUpdateTips(Context context) {
        // Defaults to false, unlike the three tip flags above, which default to true.
        return getSharedPreferences(context).getBoolean("zhuanxieVersionUpdateTips", false);
    }

    public static void setVipAccountUpdateTips(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("vipAccountUpdateTips", isShow);
        editor.commit();
    }

    public static boolean getVipAccountUpdateTips(Context context) {
        // Also defaults to false when never set.
        return getSharedPreferences(context).getBoolean("vipAccountUpdateTips", false);
    }

    public static void savePlayRecordDetailStTime(Context context, long time) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong("playRecordDetailStTime", time);
        editor.commit();
    }

    public static long getPlayRecordDetailStTime(Context context) {
        // Returns 0 when no time has been saved.
        return getSharedPreferences(context).getLong("playRecordDetailStTime", 0);
    }

    public static void saveSmoothSetting(Context context, boolean isChecked) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("smoothsetting", isChecked);
        editor.commit();
    }

    public static boolean getSmoothSetting(Context context) {
        // Defaults to true when never set.
        return getSharedPreferences(context).getBoolean("smoothsetting", true);
    }

}
