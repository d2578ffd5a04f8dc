/*
 * Shows the signed-in user's VIP status and the first VIP price plan, and lets the user buy or
 * renew it through Alipay or WeChat Pay. Network callbacks and UI updates meet in one Handler,
 * keyed by message codes. 601 fills in prices from the config request, 301 redraws status from
 * App.vipInfoBean, 200 and 201 post an order, and 1001 and 501 report payment success. A purchase
 * runs from button click to the channel dialog, then doAliPay or doWeChatPay, then the order
 * request, then onSaveUserPayOrderSuccess, which launches the payment SDK. After a reported
 * success, the VIP info is fetched again, stored in App and redrawn.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.alipay.PayResult;
import com.bralalio.ai.tellador.dialog.PayChannelChooseDialog;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.request.SaveUserPayOrderBean;
import com.bralalio.ai.tellador.response.VipConfigBean;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.GetVipConfigImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.responseImpl.SaveUserPayOrderImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Passes itself to HttpUtils as the callback for three requests: the order, the VIP config and the
 * VIP info.
 */
public class MyPayVIPAccountDetailActivity extends BaseActivity implements SaveUserPayOrderImpl, GetVipConfigImpl, GetVipInfoImpl {

    private ImageView userLogoImage;
    private TextView usernameText;
    private TextView userDurationText;
    private TextView dayPriceText;
    private TextView currPriceText;
    private TextView originPriceText;
    private TextView payBtn;
    private CheckBox buyVipCheck;

    private DecimalFormat df;
    private Typeface customFont;

    /**
     * Per-channel guards against queuing a second order. Each is set just before its order message
     * is queued and cleared by the order callbacks. While a flag is set, a repeated tap on that
     * channel returns at once.
     */
    private boolean isStartingWeixin = false;
    private boolean isStartingAliPay = false;

    /**
     * Id of the price plan from the config response, set by message 601 and sent as the order's
     * pay key. It stays null until the config arrives.
     */
    private String vipPayId;
    /**
     * Coupon chosen in the pay dialog, stored before the order message is built. Because it is
     * read later in 200 or 201, it must be set first.
     */
    private String payCouponCode;


    /**
     * Created on the main thread, so every branch below runs on it. That is why worker and
     * callback code posts here instead of touching views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == 200) {
                // Message 200 is queued only by doWeChatPay and carries pay type 1. Message 201
                // comes from doAliPay and carries pay type 2.
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(vipPayId);
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(1);

                // A missing coupon is sent as an empty string, never as null.
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                } else {
                    saveUserPayOrderBean.setCouponCode("");
                }

                // The server's answer arrives in onSaveUserPayOrderSuccess, onSaveUserPayZeroOrder
                // or onSaveUserPayOrderFailure.
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_ORDER_VIP_ORDER, saveUserPayOrderBean, MyPayVIPAccountDetailActivity.this);
            } else if (msg.what == 201) {
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(vipPayId);
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(2);
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                } else {
                    saveUserPayOrderBean.setCouponCode("");
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_ORDER_VIP_ORDER, saveUserPayOrderBean, MyPayVIPAccountDetailActivity.this);
            } else if (msg.what == -100) {
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 301) {
                /**显示vip信息**/
                if(App.vipInfoBean != null) {
                    // A VIP member sees the expiry date and a renew label on the pay button.
                    if(App.vipInfoBean.isVip()) {
                        ((ImageView) findViewById(R.id.iv_vip_status_pic)).setImageResource(R.mipmap.icon_vip_mine_member_status_focus);
                        ((TextView) findViewById(R.id.tv_vip_expire_title)).setText("会员有效期至：");
                        userDurationText.setText(App.vipInfoBean.getExpiryDate());
                        payBtn.setText("立即续费");

                        // An expiry value of "永久" greys the button and makes it unclickable, so no
                        // further renewal can be started from it.
                        if (!TextUtils.isEmpty(App.vipInfoBean.getExpiryDate()) && App.vipInfoBean.getExpiryDate().equals("永久")) {
                            payBtn.setBackground(getDrawable(R.drawable.btn_pay_corner_gray_bg));
                            payBtn.setTextColor(Color.parseColor("#D2AF81"));
                            payBtn.setClickable(false);
                        }
                    } else {
                        ((ImageView) findViewById(R.id.iv_vip_status_pic)).setImageResource(R.mipmap.icon_vip_mine_member_status);
                        payBtn.setText("立即购买");
                        ((TextView) findViewById(R.id.tv_vip_expire_title)).setText("您还不是VIP会员");
                        userDurationText.setText("");
                    }
                } else {
                    ((ImageView) findViewById(R.id.iv_vip_status_pic)).setImageResource(R.mipmap.icon_vip_mine_member_status);
                    payBtn.setText("立即购买");
                    ((TextView) findViewById(R.id.tv_vip_expire_title)).setText("您还不是VIP会员");
                    userDurationText.setText("");
                }
            } else if (msg.what == 1001) {
                Log.i("vippay", "=====msg 1001:" + msg.obj);
                // The map comes from PayTask.payV2 on the worker thread started in
                // onSaveUserPayOrderSuccess.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    // Fetches VIP info again so onGetVipInfoSuccess can store and redraw the new
                    // status.
                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, MyPayVIPAccountDetailActivity.this);
                } else {
                    // Status 4000 gets an install prompt. Any other non-success status shows the
                    // SDK's memo text.
                    if (TextUtils.equals(resultStatus, "4000")) {
                        Toast.makeText(getApplicationContext(), "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), payResult.getMemo(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(msg.what == 501) {
                // Sent by onSaveUserPayZeroOrder. It refreshes VIP info the same way an Alipay
                // success does, with no payment app involved.
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, MyPayVIPAccountDetailActivity.this);
            } else if(msg.what == 601) {
                // Members are charged getPrice, while non-members and unknown status are charged
                // getOriginPrice. The chosen amount is also stored as the pay button's tag, which
                // the click handler hands to the dialog. For example, a price of 298 shows
                // "298.00/年" and 298 / 365.0 ≈ 0.816, shown as "0.82元/天". The choice uses
                // App.vipInfoBean as it is when the config arrives and is not redone when 301
                // redraws later.
                VipConfigBean vipConfigBean = (VipConfigBean)msg.obj;
                if(App.vipInfoBean != null) {
                    if(App.vipInfoBean.isVip()) {
                        Log.i("vippay", "=1====="+vipConfigBean.getOriginPrice() + " " + vipConfigBean.getPrice());
                        currPriceText.setText(df.format(vipConfigBean.getPrice()) + "/年");
                        payBtn.setTag("" + vipConfigBean.getPrice());
                        // The month count is getExchangeValue times 12 in long arithmetic, so an
                        // exchange value of 1 shows "12个月".
                        dayPriceText.setText((vipConfigBean.getExchangeValue() * 12L) + "个月 | " + df.format(vipConfigBean.getPrice() / 365.0) + "元/天");

                    } else {
                        Log.i("vippay", "=2====="+vipConfigBean.getOriginPrice() + " " + vipConfigBean.getPrice());
                        currPriceText.setText(df.format(vipConfigBean.getOriginPrice()) + "/年");
                        payBtn.setTag("" + vipConfigBean.getOriginPrice());
                        dayPriceText.setText((vipConfigBean.getExchangeValue() * 12L) + "个月 | " + df.format(vipConfigBean.getOriginPrice() / 365.0) + "元/天");
                    }
                } else {
                    Log.i("vippay", "=3====="+vipConfigBean.getOriginPrice() + " " + vipConfigBean.getPrice());
                    currPriceText.setText(df.format(vipConfigBean.getOriginPrice()) + "/年");
                    payBtn.setTag("" + vipConfigBean.getOriginPrice());
                    dayPriceText.setText((vipConfigBean.getExchangeValue() * 12L) + "个月 | " + df.format(vipConfigBean.getOriginPrice() / 365.0) + "元/天");
                }

                vipPayId = vipConfigBean.getId();

                // The original price is shown in every case, struck through by the flag set in
                // init.
                originPriceText.setText(df.format(vipConfigBean.getOriginPrice()) + "/年");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws status each time the activity returns to the foreground, for example after
        // leaving for a payment app. The half-second delay gives pending updates to
        // App.vipInfoBean time to land.
        handler.sendEmptyMessageDelayed(301, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pay_vip_account_detail);

        init();
    }

    private void init() {
        // Two fixed decimals for every price and per-day figure shown.
        df = new DecimalFormat("0.00");
        customFont = Typeface.createFromAsset(getAssets(),"DINCond-Bold.otf");

        userLogoImage = (ImageView) findViewById(R.id.iv_user_logo);
        usernameText = (TextView) findViewById(R.id.tv_username);
        userDurationText = (TextView) findViewById(R.id.tv_user_duration_tips);

        currPriceText = (TextView) findViewById(R.id.tv_current_vip_price);
        originPriceText = (TextView) findViewById(R.id.tv_vip_origin_price);
        dayPriceText = (TextView) findViewById(R.id.tv_vip_day_price);
        payBtn = (TextView) findViewById(R.id.btn_pay);
        buyVipCheck = (CheckBox) findViewById(R.id.checkbox_buy_vip);

        originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//设置中间横线
        originPriceText.getPaint().setAntiAlias(true);

        userDurationText.setTypeface(customFont);

        // Name and avatar are read once from the stored user data. Without an avatar URL, or on a
        // load error, the default logo is shown, cropped to a circle when loaded by Glide.
        usernameText.setText(App.getUserInfoData(getApplicationContext()).getNickName());

        if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getAvatarUrl())) {
            Glide.with(this).load(App.getUserInfoData(getApplicationContext()).getAvatarUrl()).error(R.mipmap.user_logo_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(userLogoImage);
        } else {
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_buy_help_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_BUY_VIP_HELP_DOC);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        payBtn.setTypeface(customFont);

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement checkbox must be ticked before any price check or dialog.
                if(!buyVipCheck.isChecked()) {//未勾选
                    Toast.makeText(getApplicationContext(), "请勾选并同意《VIP会员服务协议》", Toast.LENGTH_SHORT).show();
                } else {
                    // The tag is null until message 601 has run, so a click before the config
                    // loads, or after an empty config, only shows a prompt.
                    if(v.getTag() != null) {
                        String payPrice = v.getTag().toString();
                        /**选择支付渠道**/
                        PayChannelChooseDialog payChannelChooseDialog = new PayChannelChooseDialog(MyPayVIPAccountDetailActivity.this, payPrice, new PayChannelChooseDialog.OnItemClickListener() {
                            @Override
                            public void onClick(int t, String couponCode) {//0:支付宝 1:微信
                                Log.i("vippay", "start pay.payPrice:"+payPrice);
                                payCouponCode = couponCode;
                                if (t == 0) { //0:支付宝
                                    doAliPay(payPrice);
                                } else if (t == 1) {//1:微信
                                    doWeChatPay(payPrice);
                                }
                            }
                        });

                        // Turns the dialog into a full-width sheet anchored to the bottom with no
                        // decor padding.
                        Window dialogWindow = payChannelChooseDialog.getWindow();
                        dialogWindow.setGravity(Gravity.BOTTOM);
                        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.horizontalMargin = 0;
                        dialogWindow.setAttributes(lp);
                        dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);

                        // Back and outside touches cannot dismiss it, so it closes only through
                        // its own controls.
                        payChannelChooseDialog.setCancelable(false);
                        payChannelChooseDialog.setCanceledOnTouchOutside(false);

                        payChannelChooseDialog.show();
                    } else {
                        Toast.makeText(getApplicationContext(), "请选择支付价格", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Price config is requested on every creation. The immediate 301 then draws status from
        // whatever VIP info App already holds.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_CONFIG, MyPayVIPAccountDetailActivity.this);
        handler.sendEmptyMessage(301);
    }

    /**
     * Orders WeChat Pay only after WeChat authorization through JShare. If already authorized,
     * message 200 is queued at once; otherwise authorization runs first.
     */
    private void doWeChatPay(String payPrice) {
        Log.i("vippay", "=====doWeChatPay=====");
        if(isStartingWeixin) {
            return;
        }

        if(JShareInterface.isAuthorize(Wechat.Name)) {

            isStartingWeixin = true;
            Message message = new Message();
            message.what = 200;
            message.obj = payPrice;
            handler.sendMessage(message);
        } else {
            Log.d("vippay", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo data){
                    Log.d("vippay", "JShareInterface.authorize.onComplete:" + data.getOriginData());

                    // The guard is set only when authorization completes. After an error or cancel
                    // it stays clear, so the user can tap again.
                    isStartingWeixin = true;
                    Message message = new Message();
                    message.what = 200;
                    message.obj = payPrice;
                    handler.sendMessage(message);
                }
                @Override
                public void onError(Platform platform, int action, int errorCode, Throwable error){
                    Log.d("vippay","JShareInterface.authorize.onError " + action + " " + errorCode);
                    if(errorCode == 40009) {//微信客户端未安装
                        handler.sendEmptyMessage(-100);
                    }
                }
                @Override
                public void onCancel(Platform platform, int action) {
                    Log.d("vippay","JShareInterface.authorize.onCancel");
                }
            });
        }
    }

    /**
     * Sets the guard and queues message 201, which builds and posts the Alipay order.
     */
    private void doAliPay(String payPrice) {
        Log.i("vippay", "=====doAliPay=====");
        if(isStartingAliPay) {
            return;
        }

        isStartingAliPay = true;
        Message message = new Message();
        message.what = 201;
        message.obj = payPrice;
        handler.sendMessage(message);
    }

    /**
     * The route is chosen by the response, not by the pay type sent. A non-empty body is handed to
     * Alipay; otherwise the WeChat prepay fields are used.
     */
    @Override
    public void onSaveUserPayOrderSuccess(com.bralalio.ai.tellador.response.SaveUserPayOrderBean saveUserPayOrderBean) {
        Log.i("vippay", "onSaveUserPayOrderSuccess:"+saveUserPayOrderBean);
        if(!TextUtils.isEmpty(saveUserPayOrderBean.getBody())) {
            Log.i("vippay", "saveUserPayOrderBean.getBody():"+saveUserPayOrderBean.getBody());

            // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread and
            // hands its result map to the Handler as message 1001.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(MyPayVIPAccountDetailActivity.this);
                    Map<String, String> result = alipay.payV2(saveUserPayOrderBean.getBody(), true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = 1001;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();

            // Cleared once the worker thread starts, not when the payment finishes.
            isStartingAliPay = false;
        } else {
            // Fills the WeChat open SDK request from the server's prepay response. "Sign=WXPay" is
            // the fixed package value WeChat Pay app requests use.
            PayReq request = new PayReq();
            request.appId = saveUserPayOrderBean.getAppid();
            request.partnerId = saveUserPayOrderBean.getPartnerid();
            request.prepayId= saveUserPayOrderBean.getPrepayid();
            request.packageValue = "Sign=WXPay";
            request.nonceStr= saveUserPayOrderBean.getNoncestr();
            request.timeStamp= saveUserPayOrderBean.getTimestamp();
            request.sign= saveUserPayOrderBean.getSign();

            Log.i("vippay", "request.appId:"+request.appId);
            Log.i("vippay", "request.partnerId:"+request.partnerId);
            Log.i("vippay", "request.prepayId:"+request.prepayId);
            Log.i("vippay", "request.packageValue:"+request.packageValue);
            Log.i("vippay", "request.nonceStr:"+request.nonceStr);
            Log.i("vippay", "request.timeStamp:"+request.timeStamp);
            Log.i("vippay", "request.sign:"+request.sign);

            // Registers the app id returned by the server before sending, so the request goes out
            // under that id. No payment result is handled in this method.
            App.api.registerApp(saveUserPayOrderBean.getAppid());
            App.api.sendReq(request);
            isStartingWeixin = false;
        }
    }

    @Override
    public void onSaveUserPayZeroOrder() {
        handler.sendEmptyMessage(501);
        isStartingWeixin = false;
        isStartingAliPay = false;
    }

    @Override
    public void onSaveUserPayOrderFailure(String errorMsg) {
        Log.i("vippay", "onSaveUserPayOrderFailure:"+errorMsg);
        isStartingWeixin = false;
        isStartingAliPay = false;
    }

    @Override
    public void onGetVipConfigSuccess(List<VipConfigBean> vipConfigBeanList) {
        Log.i("vippay", "WXPayEntryActivity.onGetVipConfigSuccess:");
        if(vipConfigBeanList != null && vipConfigBeanList.size() > 0) {
            VipConfigBean vipConfigBean = vipConfigBeanList.get(0);

            Message msg = new Message();
            msg.what = 601;
            msg.obj = vipConfigBean;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onGetVipConfigFailure(String errorMsg) {
        Log.i("vippay", "WXPayEntryActivity.onGetVipConfigFailure:"+errorMsg);
    }

    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {
        Log.i("vippay", "WXPayEntryActivity.onGetVipInfoSuccess");
        if(vipInfoBean == null) {
            return;
        }

        // Stored globally so message 301 here, and other screens reading App.vipInfoBean, see the
        // new status.
        App.vipInfoBean = vipInfoBean;

        handler.sendEmptyMessage(301);

        // Result code 31 is set for the caller. A refresh event with needRefresh set to false is
        // posted on the default EventBus.
        setResult(31);
        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);
        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    @Override
    public void onGetVipInfoFailure(String errorMsg) {
        Log.i("vippay", "WXPayEntryActivity.onGetVipInfoFailure:"+errorMsg);
    }
}
