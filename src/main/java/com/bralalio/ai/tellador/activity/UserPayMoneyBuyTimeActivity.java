/*
 * Lists the minute packages the server offers for purchase, lets the user pick one, and places a
 * paid order through Alipay or WeChat Pay. Network and SDK callbacks never touch views directly:
 * each posts a numbered Message to the shared handler, which builds the rows, submits orders,
 * shows toasts and redraws the remaining-time bar on the main thread. The chosen price travels as
 * the pay button's tag into the channel dialog, then as the message payload into the order
 * request; the dialog's coupon is kept in a field for that same request. After a successful or
 * zero-cost payment the user duration is fetched again and the display and event subscribers are
 * refreshed.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;

import com.alipay.sdk.app.PayTask;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.alipay.PayResult;
import com.bralalio.ai.tellador.dialog.PayChannelChooseDialog;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.request.SaveUserPayOrderBean;
import com.bralalio.ai.tellador.response.PayExchangeValueBean;
import com.bralalio.ai.tellador.response.UserDurationBean;
import com.bralalio.ai.tellador.responseImpl.GetPayExchangeValueImpl;
import com.bralalio.ai.tellador.responseImpl.GetUserDurationImpl;
import com.bralalio.ai.tellador.responseImpl.SaveUserPayOrderImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 查询转文字时长兑换价格列表
 */
public class UserPayMoneyBuyTimeActivity extends BaseActivity implements GetPayExchangeValueImpl,
        SaveUserPayOrderImpl, GetUserDurationImpl {

    /**
     * Parent that receives one inflated row per price option; rows are only ever appended, never
     * removed.
     */
    private LinearLayout priceGroupLayout;
    private Button payBtn;
    /**
     * Inflated rows in insertion order, so position i here matches the integer tag i set on each
     * row, which the row click handler uses to find the row to highlight.
     */
    private List<View> subViewList = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * Blocks a second WeChat order while one is pending; set just before message 200 is posted and
     * cleared by any of the three order callbacks.
     */
    private boolean isStartingWeixin = false;
    /**
     * Same guard for Alipay, set in doAliPay before message 201 and cleared by the order
     * callbacks.
     */
    private boolean isStartingAliPay = false;
    /**
     * Coupon returned by the channel dialog, overwritten on every choice; the order request
     * includes it only when it is non-empty.
     */
    private String payCouponCode;

    @Override
    protected void onResume() {
        super.onResume();
        // Message 301 redraws the remaining-time text and bar from App.userDurationBean each time
        // the screen returns to the foreground, half a second later.
        handler.sendEmptyMessageDelayed(301, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_pay_money_buy_time);
        this.init();
    }

    /**
     * Wires the back, history and pay buttons, then requests the price list, whose answer arrives
     * through onGetPayExchangeValueSuccess or onGetPayExchangeValueFailure.
     */
    private void init() {
        this.priceGroupLayout = (LinearLayout) this.findViewById(R.id.layout_price_list_group);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        this.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPayMoneyBuyTimeActivity.this.finish();
            }
        });

        this.findViewById(R.id.tv_pay_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UserPayHistoryListActivity.class);
                UserPayMoneyBuyTimeActivity.this.startActivity(intent);
            }
        });

        this.payBtn = (Button)this.findViewById(R.id.btn_pay);
        this.payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag stays null until a price row is tapped, because setSubViewClicked is the
                // only place that sets it; pressing pay before choosing therefore shows the toast
                // instead of the dialog.
                if(view.getTag() != null) {
                    final String payPrice = view.getTag().toString();

                    // The dialog reports index 0 for Alipay and 1 for WeChat; any other index only
                    // stores the coupon and starts no payment.
                    final PayChannelChooseDialog payChannelChooseDialog =
                            new PayChannelChooseDialog(UserPayMoneyBuyTimeActivity.this, payPrice, new PayChannelChooseDialog.OnItemClickListener() {
                        @Override
                        public void onClick(int index, String coupon) {
                            UserPayMoneyBuyTimeActivity.this.payCouponCode = coupon;
                            if(index == 0) { //alipay
                                UserPayMoneyBuyTimeActivity.this.doAliPay(payPrice);
                            } else if(index == 1) { //wechat
                                UserPayMoneyBuyTimeActivity.this.doWeChatPay(payPrice);
                            }
                        }
                    });

                    // These window settings turn the dialog into a bottom sheet spanning the full
                    // screen width with no inset padding.
                    Window dialogWindow = payChannelChooseDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0f;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    // Back presses and outside taps cannot dismiss it, so only the dialog's own
                    // actions close it.
                    payChannelChooseDialog.setCancelable(false);
                    payChannelChooseDialog.setCanceledOnTouchOutside(false);
                    payChannelChooseDialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), "请选择支付价格", Toast.LENGTH_SHORT).show();
                }
            }
        });

        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_PAY_EXCHANGE_VALUE,
                (GetPayExchangeValueImpl) this);
    }

    /**
     * Highlights a row and copies its displayed price text, for example "9.9", into the pay
     * button's tag and label; that same text later becomes the order's pay key.
     */
    private void setSubViewClicked(View v) {
        View subView = v.findViewById(R.id.layout_buy_time);
        subView.setBackgroundResource(R.drawable.btn_pay_corner_orange_bg);

        TextView priceTv = (TextView)v.findViewById(R.id.tv_price);
        payBtn.setTag("" + priceTv.getText().toString());
        payBtn.setText("立即支付¥" + priceTv.getText().toString());
    }

    /**
     * Only resets the background; the pay button keeps whatever price was last selected.
     */
    private void setSubViewUnclicked(View v) {
        View subView = v.findViewById(R.id.layout_buy_time);
        subView.setBackgroundResource(R.drawable.btn_pay_corner_gray_bg);
    }

    @Override
    public void onGetPayExchangeValueSuccess(List<PayExchangeValueBean> payExchangeValueBeanList){
        Log.i("PayBuyTime", "onGetPayExchangeValueSuccess:" + payExchangeValueBeanList);
        // A null or empty list posts nothing, so the screen simply stays without rows and shows no
        // message.
        if(payExchangeValueBeanList != null && payExchangeValueBeanList.size() > 0) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = payExchangeValueBeanList;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onGetPayExchangeValueFailure(String errMsg){
        Log.i("PayBuyTime", "onGetPayExchangeValueFailure:" + errMsg);
        // Message 100 shows the server's error text in a long toast.
        Message msg = new Message();
        msg.what = 100;
        msg.obj = errMsg;
        handler.sendMessage(msg);
    }

    //调微信支付
    private void doWeChatPay(final String payPrice) {
        // Returns early while a WeChat order is already pending.
        if(this.isStartingWeixin) {
            return;
        }

        // When WeChat is already authorized the order is placed at once; otherwise the order
        // message is posted only from the authorization's onComplete.
        if(JShareInterface.isAuthorize(Wechat.Name)) {
            this.isStartingWeixin = true;
            Message msg = new Message();
            msg.what = 200;
            msg.obj = payPrice;
            handler.sendMessage(msg);
        } else {
            Log.d("PayBuyTime", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int i, BaseResponseInfo baseResponseInfo) {
                    Log.d("PayBuyTime", "JShareInterface.authorize.onComplete:" + baseResponseInfo.getOriginData());
                    isStartingWeixin = true;
                    Message msg = new Message();
                    msg.what = 200;
                    msg.obj = payPrice;
                    handler.sendMessage(msg);
                }
                @Override
                public void onError(Platform platform, int i, int errCode, Throwable throwable) {
                    Log.d("PayBuyTime", "JShareInterface.authorize.onError " + i + " " + errCode);
                    // Only this error code leads to the "WeChat not installed" toast via message
                    // -100; other errors and a cancel are just logged and leave the guard unset,
                    // so the user can try again.
                    if(errCode == 40009) {
                        handler.sendEmptyMessage(-100);
                    }
                }
                @Override
                public void onCancel(Platform platform, int i) {
                    Log.d("PayBuyTime", "JShareInterface.authorize.onCancel");
                }
            });
        }
    }

    //调支付宝 支付
    private void doAliPay(final String payPrice) {
        // Unlike WeChat, Alipay needs no prior authorization; the guard alone prevents a duplicate
        // order.
        if(this.isStartingAliPay) {
            return;
        }

        this.isStartingAliPay = true;
        Message msg = new Message();
        msg.what = 201;
        msg.obj = payPrice;
        handler.sendMessage(msg);
    }

    @Override
    public void onSaveUserPayOrderSuccess(final com.bralalio.ai.tellador.response.SaveUserPayOrderBean saveUserPayOrderBean) {
        // A non-empty body is taken as the Alipay order string; an empty body means the response
        // carries WeChat prepay fields instead.
        if(!TextUtils.isEmpty(saveUserPayOrderBean.getBody())) { //alipay
            Log.i("PayBuyTime", "saveUserPayOrderBean.getBody():" + saveUserPayOrderBean.getBody());
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // payV2 waits for the payment outcome, so it runs on its own thread and hands
                    // the result map to the handler as message 1001.
                    PayTask alipay = new PayTask(UserPayMoneyBuyTimeActivity.this);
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
            // The guard is cleared as soon as the payment thread starts, not when the payment
            // result comes back.
            this.isStartingAliPay = false;
        } else { //wechatPay
            // Every field except the fixed package literal comes straight from the server's order
            // response, including the signature.
            PayReq request = new PayReq();
            request.appId = saveUserPayOrderBean.getAppid();
            request.partnerId = saveUserPayOrderBean.getPartnerid();
            request.prepayId= saveUserPayOrderBean.getPrepayid();
            request.packageValue = "Sign=WXPay";
            request.nonceStr= saveUserPayOrderBean.getNoncestr();
            request.timeStamp= saveUserPayOrderBean.getTimestamp();
            request.sign= saveUserPayOrderBean.getSign();

            Log.i("PayBuyTime", "request.appId:" + request.appId);
            Log.i("PayBuyTime", "request.partnerId:" + request.partnerId);
            Log.i("PayBuyTime", "request.prepayId:" + request.prepayId);
            Log.i("PayBuyTime", "request.packageValue:" + request.packageValue);
            Log.i("PayBuyTime", "request.nonceStr:" + request.nonceStr);
            Log.i("PayBuyTime", "request.timeStamp:" + request.timeStamp);
            Log.i("PayBuyTime", "request.sign:" + request.sign);

            // The app id from this response is registered before the request is sent through the
            // shared WeChat API instance.
            App.api.registerApp(saveUserPayOrderBean.getAppid());
            App.api.sendReq(request);
            this.isStartingWeixin = false;
        }
    }

    @Override
    public void onSaveUserPayZeroOrder(){
        this.handler.sendEmptyMessage(501);
        this.isStartingWeixin = false;
        this.isStartingAliPay = false;
    }

    @Override
    public void onSaveUserPayOrderFailure(String errMsg) {
        Log.i("PayBuyTime", "onSaveUserPayOrderFailure:" + errMsg);
        this.isStartingWeixin = false;
        this.isStartingAliPay = false;
    }

    @Override
    public void onGetUserDurationSuccess(UserDurationBean userDurationBean) {
        Log.i("PayBuyTime", "WXPayEntryActivity.onGetUserDurationSuccess");
        // Stores the fresh duration globally, redraws this screen via message 301, and posts an
        // event with needRefresh false so other subscribers can update.
        App.userDurationBean = userDurationBean;
        handler.sendEmptyMessage(301);

        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);
        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    @Override
    public void onGetUserDurationFailure(String errMsg) {
        // A failed refresh is only logged, so the bar keeps its previous values.
        Log.i("PayBuyTime", "WXPayEntryActivity.onGetUserDurationFailure:" + errMsg);
    }

    /**
     * Single dispatch point for every message this screen posts, keyed by msg.what; all view
     * changes and order submissions happen here on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                List<PayExchangeValueBean> payExchangeValueBeanList = (List<PayExchangeValueBean>)msg.obj;
                // Each price option becomes one row showing minutes, an optional bonus, the price
                // and an optional struck-through original price.
                for (int i = 0; i < payExchangeValueBeanList.size(); i++) {
                    View v = getLayoutInflater().inflate(R.layout.item_user_pay_buy_time_price_view, null);

                    TextView timeTv = (TextView) v.findViewById(R.id.tv_time);
                    timeTv.setText("" + payExchangeValueBeanList.get(i).getValue() + "分钟");

                    TextView donationTv = (TextView) v.findViewById(R.id.tv_donation);
                    if(payExchangeValueBeanList.get(i).getDonation() > 0) {
                        donationTv.setText("赠送:" + payExchangeValueBeanList.get(i).getDonation() + "分钟");
                    } else {
                        // INVISIBLE rather than GONE keeps the row's layout identical whether or
                        // not a bonus exists.
                        donationTv.setVisibility(View.INVISIBLE);
                    }

                    TextView priceTv = (TextView) v.findViewById(R.id.tv_price);
                    priceTv.setText("" + payExchangeValueBeanList.get(i).getPrice());

                    TextView oldPriceTv = (TextView) v.findViewById(R.id.tv_oldprice);
                    if(payExchangeValueBeanList.get(i).getOriginPrice() > 0) {
                        oldPriceTv.setText("¥" + payExchangeValueBeanList.get(i).getOriginPrice());
                        // setFlags replaces the paint's existing flags, so anti-aliasing is
                        // switched back on on the next line.
                        oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPriceTv.getPaint().setAntiAlias(true);
                    } else {
                        oldPriceTv.setVisibility(View.INVISIBLE);
                    }

                    // The row's index is stored as its tag so the shared click logic can tell
                    // which row was tapped.
                    v.setTag(i);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int clickIndex = Integer.parseInt(view.getTag().toString());
                            // Exactly one row ends up highlighted: the tapped one, which also
                            // updates the pay button, while all others are reset to gray.
                            for (int i = 0; i < subViewList.size(); i++) {
                                if (clickIndex == i) { //当前点击地个item，其余取消点击
                                    setSubViewClicked(subViewList.get(i));
                                } else { //其余的itme恢复未点击状态
                                    setSubViewUnclicked(subViewList.get(i));
                                }
                            }
                        }
                    });
                    subViewList.add(v);
                    priceGroupLayout.addView(v);
                }
            } else if (msg.what == 100) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == 200) {  //微信支付下单
                // WeChat order: pay key is the chosen price text, pay type 1; the result returns
                // through the SaveUserPayOrderImpl callbacks.
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(1);
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER,
                        saveUserPayOrderBean, UserPayMoneyBuyTimeActivity.this);
            } else if (msg.what == 201) {  //支付宝支付下单
                // Alipay order: identical to the WeChat request except for pay type 2.
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(2);
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER,
                        saveUserPayOrderBean, UserPayMoneyBuyTimeActivity.this);
            } else if (msg.what == -100) { //未安装微信客户端
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 301) { //刷新用户可用时长
                // Nothing is drawn until some duration has been loaded, so the first 301 after
                // start may leave the bar untouched.
                if(App.userDurationBean != null) {
                    TextView userTransTimeHaveTv = (TextView) findViewById(R.id.tv_user_trans_time_have);
                    // Remaining time shown is paid duration plus free time, formatted by
                    // TimeFormatUtils.
                    userTransTimeHaveTv.setText("剩余" + TimeFormatUtils.formatTimeDuration(App.userDurationBean.getDuration()
                            + App.userDurationBean.getFreeTimes()) + ",购买后时长将增加");

                    // The bar's maximum is all free time plus total paid duration; a zero maximum
                    // sets the bar to 0 instead of dividing by zero.
                    long pointMax = App.userDurationBean.getAllFreeTimes() + App.userDurationBean.getTotalDuration();
                    if(pointMax == 0) {
                        progressBar.setProgress(0);
                    } else {
                        // Integer percentage of what remains; for example 30 free plus 90 paid
                        // against 100 plus 200 total gives 120 * 100 / 300 = 40.
                        int percentHave = Integer.parseInt("" + (App.userDurationBean.getFreeTimes()
                                + App.userDurationBean.getDuration()) * 100 / pointMax);
                        progressBar.setProgress(percentHave);
                    }
                }
            } else if (msg.what == 1001) { //支付宝支付后的回调处理
                Log.i("PayBuyTime", "=====msg 1001:" + msg.obj);
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // Only this status counts as success here, triggering a duration refresh; "4000"
                // prompts the user to install the Alipay client, and any other status shows the
                // result's memo.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    // The sn query value is the connected device's serial number, or left empty
                    // when no Bluetooth device is connected.
                    if(App.getBleAgent().isBtConnected()) {
                        String deviceMN = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                        HttpUtils.doGetAuth(getApplicationContext(),
                                HttpConstants.URL_GET_USER_DURATION + "?sn=" + deviceMN, UserPayMoneyBuyTimeActivity.this);
                    } else {
                        HttpUtils.doGetAuth(getApplicationContext(),
                                HttpConstants.URL_GET_USER_DURATION + "?sn=", UserPayMoneyBuyTimeActivity.this);
                    }

                } else if (TextUtils.equals(resultStatus, "4000")) {
                    Toast.makeText(getApplicationContext(), "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                } else { //支付失败
                    Toast.makeText(getApplicationContext(), payResult.getMemo(), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 501) {
                // Zero-cost orders follow the same success path as a successful Alipay payment: a
                // toast, then a duration refresh.
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                if(App.getBleAgent().isBtConnected()) {
                    String deviceMN = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                    HttpUtils.doGetAuth(getApplicationContext(),
                            HttpConstants.URL_GET_USER_DURATION + "?sn=" + deviceMN, UserPayMoneyBuyTimeActivity.this);
                } else {
                    HttpUtils.doGetAuth(getApplicationContext(),
                            HttpConstants.URL_GET_USER_DURATION + "?sn=", UserPayMoneyBuyTimeActivity.this);
                }
            }
        }
    };

    /**
     * The body is empty, so a delivered refresh event has no effect on this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshUserTransTime(RefreshUserTransTimeBean bean) {
    }


}
