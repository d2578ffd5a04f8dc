/*
 * Shows the user's remaining usage time with a grid of time packages to buy, and runs a purchase
 * through Alipay or WeChat Pay. Price packages are fetched from the server on creation and drawn
 * by the inner adapter. Tapping a cell records its index, and redrawing that cell copies its price
 * onto the pay button's tag. The pay button opens a channel dialog whose choice posts a message;
 * the handler then creates a server order, and the order response launches the matching payment
 * client. Most callbacks pass their work to the single handler by message code, and a successful
 * payment refetches the duration, which is cached in App and redrawn.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class MyPayAccountDetailActivity extends BaseActivity
        implements GetPayExchangeValueImpl, SaveUserPayOrderImpl, GetUserDurationImpl {

    private GridView                    gridView;
    private GridPriceAdapter adapter;
    private ImageView                   userLogoImage;
    private TextView                    usernameText;
    private TextView                    userDurationText;
    private ProgressBar                 progressBar;
    private Button                      payBtn;
    private Typeface                    customFont;
    /**
     * Re-entry guards, one per channel: each is set before an order request goes out and cleared
     * in the order callbacks, so repeated taps while a request is pending are dropped.
     */
    private boolean isStartingWeixin = false;
    private boolean isStartingAliPay = false;

    /**
     * Price packages from the server, filled by onGetPayExchangeValueSuccess and read by position
     * in the adapter; the adapter is attached only after this list has items.
     */
    private List<PayExchangeValueBean> priceValueBeanList = new ArrayList<>();

    /**
     * Grid position of the selected package; -1 means nothing is selected, so no cell is
     * highlighted and the pay button keeps no tag.
     */
    private int clickedIdx = -1;
    /**
     * Coupon chosen in the channel dialog, kept here because the order request is built later in
     * the handler; null or empty means no coupon is sent.
     */
    private String payCouponCode;

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the remaining-time text and bar from App.userDurationBean half a second after
        // each return to the foreground, through message 301, so a value changed while away is
        // shown.
        handler.sendEmptyMessageDelayed(301, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pay_account_detail);

        init();
    }

    /**
     * Binds views, fills the header from the cached user info and duration, wires the buttons and,
     * last, requests the price packages; the grid stays empty until that request succeeds.
     */
    private void init() {
        // The same font is reused by the header, the pay button and every grid cell.
        customFont = Typeface.createFromAsset(getAssets(),"DINCond-Bold.otf");
        gridView = findViewById(R.id.gview);
        userLogoImage = findViewById(R.id.iv_user_logo);
        usernameText = findViewById(R.id.tv_username);
        userDurationText = findViewById(R.id.tv_user_duration_tips);
        progressBar = findViewById(R.id.progress_bar_storage);
        userDurationText.setTypeface(customFont);

        usernameText.setText(App.getUserInfoData(getApplicationContext()).getNickName());
        // An empty avatar URL uses the default image directly; a failed load falls back to the
        // same image through Glide's error image, and loaded images are cropped to a circle.
        if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getAvatarUrl())) {
            Glide.with(this).load(App.getUserInfoData(getApplicationContext()).getAvatarUrl())
                    .error(R.mipmap.user_logo_default)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(userLogoImage);
        } else {
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }

        // Remaining time is free time plus paid duration, and the bar shows it as a percentage of
        // all free time plus total duration. Example: 30 + 90 remaining out of 60 + 180 gives 120
        // * 100 / 240 = 50.
        if (App.userDurationBean != null) {
            userDurationText.setText("可用时间："+TimeFormatUtils.formatTimeDuration(App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration()));
            long timeAll = App.userDurationBean.getAllFreeTimes() + App.userDurationBean.getTotalDuration();
            // A zero total would divide by zero, so the bar is set to empty instead.
            if(timeAll == 0) {
                progressBar.setProgress(0);
            } else {
                int progress = Integer.parseInt(""+(App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration())*100L/timeAll);
                progressBar.setProgress(progress);
            }
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tv_pay_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UserPayHistoryListActivity.class));
            }
        });

        payBtn = findViewById(R.id.btn_pay);
        payBtn.setTypeface(customFont);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only when the adapter draws the selected cell, so it holds that
                // cell's price text; with no selection it is null and a toast asks the user to
                // choose a price.
                if(view.getTag() != null) {
                    final String payPrice = view.getTag().toString();
                    PayChannelChooseDialog payChannelChooseDialog = new PayChannelChooseDialog(
                            MyPayAccountDetailActivity.this, payPrice, new PayChannelChooseDialog.OnItemClickListener() {
                        @Override
                        public void onClick(int payType, String payCouponCode) {
                            Log.i("PayDebug", "start pay.payPrice:" + payPrice);
                            // The coupon is stored before either channel starts because the
                            // handler reads it when building the order.
                            MyPayAccountDetailActivity.this.payCouponCode = payCouponCode;
                            // Dialog channel 0 leads to message 201 and server pay type 2, channel
                            // 1 to message 200 and server pay type 1; any other value starts no
                            // payment.
                            if (payType == 0) { //支付宝
                                MyPayAccountDetailActivity.this.doAliPay(payPrice);
                            } else if (payType == 1) { //微信
                                MyPayAccountDetailActivity.this.doWeChatPay(payPrice);
                            }
                        }
                    });

                    // Pins the dialog to the bottom edge at full screen width with no padding;
                    // back and outside touches are disabled, so only its own controls close it.
                    Window peopleDialogWindow = payChannelChooseDialog.getWindow();
                    peopleDialogWindow.setGravity(Gravity.BOTTOM);
                    peopleDialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = peopleDialogWindow.getAttributes();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0f;
                    peopleDialogWindow.setAttributes(lp);
                    peopleDialogWindow.getDecorView().setMinimumWidth(MyPayAccountDetailActivity.this.getResources().getDisplayMetrics().widthPixels);
                    payChannelChooseDialog.setCancelable(false);
                    payChannelChooseDialog.setCanceledOnTouchOutside(false);
                    payChannelChooseDialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), "请选择支付价格", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The answer arrives in onGetPayExchangeValueSuccess or onGetPayExchangeValueFailure.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_PAY_EXCHANGE_VALUE,
                MyPayAccountDetailActivity.this);
    }

    @Override
    public void onGetPayExchangeValueSuccess(List<PayExchangeValueBean> payExchangeValueBeanList) {
        Log.i("PayDebug", "onGetPayExchangeValueSuccess:"+payExchangeValueBeanList);
        if(payExchangeValueBeanList != null && payExchangeValueBeanList.size() > 0) {
            priceValueBeanList.addAll(payExchangeValueBeanList);
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onGetPayExchangeValueFailure(String msg) {
        Log.i("PayDebug", "onGetPayExchangeValueFailure:"+msg);
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Drops the call while a WeChat order is pending. If JShare already holds WeChat authorization
     * it posts message 200 at once; otherwise it asks for authorization and posts the same message
     * only on completion, so a cancel or error leaves the guard false and the user can retry.
     */
    private void doWeChatPay(String payKey) {
        Log.i("PayDebug", "=====doWeChatPay=====");
        if(isStartingWeixin) {
            return;
        }
        if (JShareInterface.isAuthorize(Wechat.Name)) {
            isStartingWeixin = true;
            Message message = new Message();
            message.what = 200;
            message.obj = payKey;
            handler.sendMessage(message);
        } else {
            Log.d("PayDebug", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo data) {
                    Log.d("PayDebug", "JShareInterface.authorize.onComplete:" + data.getOriginData());
                    isStartingWeixin = true;
                    Message message = new Message();
                    message.what = 200;
                    message.obj = payKey;
                    handler.sendMessage(message);
                }

                @Override
                public void onError(Platform platform, int action, int i, Throwable throwable) {
                    Log.d("PayDebug", "JShareInterface.authorize.onError " + action + " " + i);
                    // Only error code 40009 becomes a toast through message -100; any other error
                    // is only logged.
                    if (i == 40009) {
                        handler.sendEmptyMessage(-100);
                    }
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    Log.d("PayDebug", "JShareInterface.authorize.onCancel");
                }
            });
        }
    }

    /**
     * Sets the guard and posts message 201 so the handler creates an Alipay order, with the chosen
     * price text as pay key; calls made while the guard is set are dropped.
     */
    private void doAliPay(String payKey) {
        Log.i("PayDebug", "=====doAliPay=====");
        if(isStartingAliPay) {
            return;
        }
        isStartingAliPay = true;
        Message message = new Message();
        message.what = 201;
        message.obj = payKey;
        handler.sendMessage(message);
    }

    @Override
    public void onSaveUserPayOrderSuccess(final com.bralalio.ai.tellador.response.SaveUserPayOrderBean saveUserPayOrderBean) {
        Log.i("PayDebug", "onSaveUserPayOrderSuccess:"+saveUserPayOrderBean);
        if(!TextUtils.isEmpty(saveUserPayOrderBean.getBody())) { // AliPay
            Log.i("PayDebug", "saveUserPayOrderBean.getBody():"+saveUserPayOrderBean.getBody());
            // PayTask.payV2 blocks until the Alipay flow returns, so it runs on a new thread and
            // hands the result map back as message 1001.
            final Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(MyPayAccountDetailActivity.this);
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
            isStartingAliPay = false;
        } else { // WeChatPay
            // Builds the WeChat Pay request: packageValue is a fixed literal and every other
            // field, the signature included, comes from the server response unchanged.
            PayReq request = new PayReq();
            request.appId = saveUserPayOrderBean.getAppid();
            request.partnerId = saveUserPayOrderBean.getPartnerid();
            request.prepayId= saveUserPayOrderBean.getPrepayid();
            request.packageValue = "Sign=WXPay";
            request.nonceStr = saveUserPayOrderBean.getNoncestr();
            request.timeStamp = saveUserPayOrderBean.getTimestamp();
            request.sign = saveUserPayOrderBean.getSign();

            Log.i("PayDebug", "request.appId:"+request.appId);
            Log.i("PayDebug", "request.partnerId:"+request.partnerId);
            Log.i("PayDebug", "request.prepayId:"+request.prepayId);
            Log.i("PayDebug", "request.packageValue:"+request.packageValue);
            Log.i("PayDebug", "request.nonceStr:"+request.nonceStr);
            Log.i("PayDebug", "request.timeStamp:"+request.timeStamp);
            Log.i("PayDebug", "request.sign:"+request.sign);

            // The app id from the order is registered on the shared App.api before the request is
            // sent through it.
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
    public void onSaveUserPayOrderFailure(String msg) {
        Log.i("PayDebug", "onSaveUserPayOrderFailure:"+msg);
        isStartingWeixin = false;
        isStartingAliPay = false;
    }

    @Override
    public void onGetUserDurationSuccess(UserDurationBean userDurationBean) {
        Log.i("PayDebug", "WXPayEntryActivity.onGetUserDurationSuccess");
        App.userDurationBean = userDurationBean;
        handler.sendEmptyMessage(301);
        setResult(31);
        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);
        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    @Override
    public void onGetUserDurationFailure(String msg) {
        // On failure the screen keeps showing the previously cached duration.
        Log.i("PayDebug", "WXPayEntryActivity.onGetUserDurationFailure:"+msg);
    }

    /**
     * Draws one cell per price package, reading straight from priceValueBeanList by position.
     */
    private class GridPriceAdapter extends BaseAdapter {
        private Context mContext;

        public GridPriceAdapter(Context context)
        {
            mContext = context;
        }

        public int getCount()
        {
            return priceValueBeanList.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Recycled cells are reused and inflation happens only when none is given, so every
            // text, color and visibility below is set on each draw.
            if (v == null) {
                getLayoutInflater();
                v = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_user_pay_buy_time_price_list_view, parent, false);
            }

            TextView textViewTime = v.findViewById(R.id.tv_time);
            textViewTime.setTypeface(customFont);
            // A positive donation adds a bonus-minutes suffix; otherwise only the package minutes
            // are shown.
            if(priceValueBeanList.get(position).getDonation() > 0L) {
                textViewTime.setText(priceValueBeanList.get(position).getValue()+"分钟+赠送"+priceValueBeanList.get(position).getDonation()+"分钟");
            } else {
                textViewTime.setText(priceValueBeanList.get(position).getValue()+"分钟");
            }
            TextView textViewPrice = v.findViewById(R.id.tv_price);
            textViewPrice.setTypeface(customFont);
            textViewPrice.setText(""+priceValueBeanList.get(position).getPrice());
            TextView textViewOldPrice = v.findViewById(R.id.tv_oldprice);
            textViewOldPrice.setTypeface(customFont);
            // A positive origin price is shown struck through as the old price; otherwise the view
            // is INVISIBLE, which keeps its space in the cell layout.
            if(priceValueBeanList.get(position).getOriginPrice() > 0.0d) {
                textViewOldPrice.setVisibility(View.VISIBLE);
                textViewOldPrice.setText("¥"+priceValueBeanList.get(position).getOriginPrice());
                // setFlags replaces all paint flags, so anti-aliasing has to be switched on again
                // afterwards.
                textViewOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                textViewOldPrice.getPaint().setAntiAlias(true);
            } else {
                textViewOldPrice.setVisibility(View.INVISIBLE);
            }
            TextView textViewRMB = v.findViewById(R.id.tv_price_tag);
            // Drawing the selected cell is what updates the pay button. Example: selecting a cell
            // showing 19.9 sets the tag to "19.9" and the label to its prefix followed by ¥19.9.
            if(clickedIdx == position) {
                v.setBackgroundResource(R.mipmap.icon_pay_price_clicked_bg);
                textViewTime.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_clicked_white));
                textViewPrice.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_clicked_white));
                textViewOldPrice.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_clicked_white));
                textViewRMB.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_clicked_white));
                payBtn.setTag(textViewPrice.getText().toString());
                payBtn.setText("立即支付¥"+textViewPrice.getText().toString());
            } else {
                v.setBackgroundResource(R.mipmap.icon_pay_price_unclicked_bg);
                textViewTime.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_unclicked_333));
                textViewPrice.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_unclicked_333));
                textViewRMB.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_unclicked_333));
                textViewOldPrice.setTextColor(MyPayAccountDetailActivity.this.getResources().getColor(R.color.pay_price_unclicked_999));
            }

            return v;
        }
    }

    /**
     * Runs posted work on the thread that created the activity, chosen by message code; any code
     * not listed here is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 attaches a new adapter and the click listener; a click stores the index
            // and redraws every cell, which moves the highlight and the pay button tag.
            if(msg.what == 1){
                adapter = new GridPriceAdapter(getApplicationContext());
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        clickedIdx = i;
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if(msg.what == 100){
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if(msg.what == 200){
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(1);
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER,
                        saveUserPayOrderBean, MyPayAccountDetailActivity.this);
            } else if(msg.what == 201) {
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(2);
                if(!TextUtils.isEmpty(payCouponCode)) {
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER,
                        saveUserPayOrderBean, MyPayAccountDetailActivity.this);
            } else if(msg.what == -100){
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if(msg.what == 301) {
                if(App.userDurationBean != null) {
                    userDurationText.setText("可用时间："+TimeFormatUtils.formatTimeDuration(App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration()));
                    long timeAll = App.userDurationBean.getAllFreeTimes() + App.userDurationBean.getTotalDuration();
                    progressBar.setProgress(timeAll == 0 ? 0 : (int) ((App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration())*100L/timeAll));
                }
            } else if (msg.what == 1001) {
                Log.i("PayDebug", "=====msg 1001:"+msg.obj);
                // Message 1001 carries the Alipay result map: status 9000 refetches the duration,
                // 4000 shows a toast asking to install the Alipay client, and any other status
                // shows the memo.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    // The duration is fetched with the connected device's serial number, or with
                    // an empty sn when none is connected; the answer arrives in
                    // onGetUserDurationSuccess.
                    if(App.getBleAgent().isBtConnected()) {
                        String deviceSN = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_DURATION + "?sn="+deviceSN,
                                MyPayAccountDetailActivity.this);
                    } else {
                        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=",
                                MyPayAccountDetailActivity.this);
                    }
                } else if (TextUtils.equals(resultStatus, "4000")) {
                    Toast.makeText(getApplicationContext(), "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), payResult.getMemo(), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 501) {
                // Message 501 runs the same success toast and duration refetch as status 9000,
                // without an Alipay result to check.
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                if(App.getBleAgent().isBtConnected()) {
                    String deviceSN = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_DURATION + "?sn="+deviceSN,
                            MyPayAccountDetailActivity.this);
                } else {
                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=",
                            MyPayAccountDetailActivity.this);
                }
            }
        }
    };
}
