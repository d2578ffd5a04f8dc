/*
 * Receives WeChat Pay results through the WeChat SDK, shows a toast for each result code and
 * closes itself. On success it posts a message to its Handler, which requests the membership info
 * over HTTP with this activity as the callback. A fetched result is stored in the static
 * App.vipInfoBean and announced on the EventBus.
 */
package com.bralalio.ai.tellador.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, GetVipInfoImpl {

    public static final String TAG = "kestrel";
    private IWXAPI api;
    /**
     * The no-argument Handler runs on the thread that creates the activity, the main thread.
     * Message 21 starts the membership request and message -1 shows the no-network toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 21) {
                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, WXPayEntryActivity.this);
            } else if (msg.what == -1) {
                Toast.makeText(getApplicationContext(), "网络无响应，请检查是否已联网", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay_result);

        api = WXAPIFactory.createWXAPI(this, App.WX_APP_ID);
        // handleIntent parses the SDK result carried by the launch intent and calls back onReq or
        // onResp on this object.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the running activity is reused, the new result arrives here. setIntent makes
        // getIntent return it before it is parsed.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "WXPayEntryActivity,onPayFinish=" + baseResp.errCode);

        // Only pay responses are handled. Any other response type leaves the activity open.
        if (baseResp.getType() == 5/*COMMAND_PAY_BY_WX*/) {

            Log.i(TAG, "onPayFinish,errCode=" + baseResp.errCode);
            Log.i(TAG, "onPayFinish,errStr=" + baseResp.errStr);

            /*
             ErrCode.ERR_OK = 0;  成功
             ErrCode.ERR_COMM = -1;  错误
             ErrCode.ERR_USER_CANCEL = -2; 取消
             */

            if (baseResp.errCode == -1) {
                Toast.makeText(getApplicationContext(), "参数错误", Toast.LENGTH_LONG).show();
                finish();
            } else if (baseResp.errCode == -2) {
                Toast.makeText(getApplicationContext(), "取消支付", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "微信支付成功", Toast.LENGTH_LONG).show();
                finish();
                // finish() does not remove queued messages, so the request still starts after the
                // activity begins closing, and its callbacks reach this instance.
                handler.sendEmptyMessage(21);
            }
        }
    }

    @Override
    public void onNetworkError() {
        // Going through the handler shows the toast on the handler's thread, whatever thread
        // reports the error.
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {
        Log.i(TAG, "WXPayEntryActivity.onGetVipInfoSuccess");
        if (vipInfoBean == null) {
            return;
        }

        // The static field is set before the event is posted, so subscribers read the new info.
        App.vipInfoBean = vipInfoBean;

        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);
        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    @Override
    public void onGetVipInfoFailure(String msg) {
        // A failure is only logged, and the user sees no message.
        Log.i(TAG, "WXPayEntryActivity.onGetVipInfoFailure:" + msg);
    }
}
