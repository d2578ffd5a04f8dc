// Stand-in for WeChat itself behind IWXAPI: every pay request is answered "user cancelled" (unpaid) at the app's .wxapi.WXPayEntryActivity.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

class StandInWXAPI implements IWXAPI {

    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final int COMMAND_PAY_BY_WX = 5;
    private static final int ERR_USER_CANCEL = -2;

    private final Context context;
    private String appId;

    StandInWXAPI(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Requests other than pay get false here; the SDK would pass them to WeChat.
        if (appId == null || req.getType() != COMMAND_PAY_BY_WX) {
            return false;
        }
        Intent answer = new Intent()
                .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_COMMAND_TYPE, COMMAND_PAY_BY_WX)
                .putExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
        context.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
            return false;
        }
        final int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
        // A bare BaseResp with only type and errCode, where the SDK gives a PayResp for pay
        // answers.
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return type;
            }
        };
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        handler.onResp(resp);
        return true;
    }
}
