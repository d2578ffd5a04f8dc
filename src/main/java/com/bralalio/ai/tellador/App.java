/*
 * Application subclass that, in onCreate, keeps itself as a static context, registers the IWXAPI
 * handle and turns on TntBleLog output. Beyond that it is a process-wide holder of static state
 * that screens read and write directly: version-check results, membership and duration data, the
 * chosen BLE device and the engine choices. The TntAgent helpers build the agent lazily from the
 * stored context and app key, so they must run after onCreate. User info is read from
 * SharedPreferenceUtils once and cached until clearUserInfo drops it.
 */
package com.bralalio.ai.tellador;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.bralalio.ai.tellador.response.CheckAppVersionResponseBean;
import com.bralalio.ai.tellador.response.UserDurationBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.IBleAgent;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.utils.TntBleLog;

public class App extends Application {

    /**
     * Set in onCreate; the TntAgent fallbacks below pass it to TntAgent.init, so they would pass
     * null if called earlier.
     */
    static Context context;
    public static final int TYPE_TRANS_ENGINE_ALI = 1;
    public static final int TYPE_TRANS_ENGINE_IFLY = 2;
    public static final int TYPE_TRANS_ENGINE_DUI = 3;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static IWXAPI api;


    public static BleDevice currChooseBleDevice;

    private static TntAgent mAgent;
    private static IBleAgent mbleAgaent;

    public static CheckAppVersionResponseBean checkAppVersionResponseBean;//app检查版本的

    public static CheckAppVersionResponseBean penVersionResponseBean;//笔端版本信息

    public static VipInfoBean vipInfoBean;//会员信息

    public static final String TINO_APP_KEY = "YOUR_TNT_APP_KEY";

    public static boolean needDeletePenFile = false;

    public static boolean suggestionIsShowRedPoint = false;

    /**
     * Mutable at runtime; starts at TYPE_TRANS_ENGINE_IFLY (2), while TRANS_ENGINE_RECORDING
     * starts at TYPE_TRANS_ENGINE_DUI (3).
     */
    public static int TRANS_ENGINE_ONLINE_TYPE = TYPE_TRANS_ENGINE_IFLY;

    public static int TRANS_ENGINE_RECORDING = TYPE_TRANS_ENGINE_DUI;

    public static UserDurationBean userDurationBean;//用户转写时长

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        api.registerApp(WX_APP_ID);

        TntBleLog.setIsPrintLog(true);
        TntBleLog.setLogLevel(3);
    }

    /**
     * Asks the current agent for its BLE agent and, only when that is null, calls TntAgent.init
     * again and takes the BLE agent from the result.
     */
    public static IBleAgent getBleAgent(){
        IBleAgent agentBase = getAgentInstant().getBleAgent();
        if (agentBase != null){
            return agentBase;
        }
        return TntAgent.init(context,TINO_APP_KEY).getBleAgent();
    }

    public static TntAgent getAgentInstant(){
        if (TntAgent.getInstant() == null){
            return TntAgent.init(context,TINO_APP_KEY);
        }
        return TntAgent.getInstant();
    }

    public static void initMbleAgaent(Context context){
        TntAgent.init(context,TINO_APP_KEY);
    }

    public static String accessToken;

    private static UserInfoData userInfoData;

    /**
     * Loads from preferences on first use; if the stored value is null, every later call reads
     * preferences again.
     */
    public static UserInfoData getUserInfoData(Context cxt) {
        if (userInfoData == null) {
            userInfoData = SharedPreferenceUtils.getUserInfo(cxt);
        }
        return userInfoData;
    }


    /**
     * Drops only the in-memory copy; the next getUserInfoData reloads whatever the preferences
     * hold.
     */
    public static void clearUserInfo() {
        userInfoData = null;
    }

    public static Gson getGson() {
        return HttpUtils.getGson();
    }


}
