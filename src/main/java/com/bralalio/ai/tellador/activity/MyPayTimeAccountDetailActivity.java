/*
 * Runs a purchase screen for account time minutes. It shows the user's name, avatar and remaining
 * time, loads the price options from the server into a grid, and lets the user pick one, tick the
 * agreement box and choose a channel in a bottom dialog. The chosen price is saved on the server
 * as an order with pay type 1 or 2. The reply then either carries an Alipay order string, which
 * PayTask runs on a worker thread, or WeChat fields sent as a PayReq through App.api. Network
 * callbacks and payment results are funnelled through the handler's message codes. The two
 * isStarting flags block repeat starts until an order-save callback clears them.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.widget.CheckBox;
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
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.alipay.PayResult;
import com.bralalio.ai.tellador.dialog.PayChannelChooseDialog;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.request.SaveUserPayOrderBean;
import com.bralalio.ai.tellador.response.PayExchangeValueBean;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.GetPayExchangeValueImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.responseImpl.SaveUserPayOrderImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

/**
 * Implements the three network callback interfaces, so HttpUtils reports the price list, the order
 * save and the VIP info refresh back to this activity.
 */
public class MyPayTimeAccountDetailActivity extends BaseActivity implements GetPayExchangeValueImpl, SaveUserPayOrderImpl, GetVipInfoImpl {

    private GridView gridView;

    /**
     * Must be checked before the pay button will open the channel dialog.
     */
    private CheckBox buyVipCheck ;

    private ImageView userLogoImage;

    private TextView usernameText;

    private TextView userDurationText;

    /**
     * Shows free time as a whole percentage of total time, and stays at 0 when the total is 0.
     */
    private ProgressBar progressBar;

    /**
     * Its tag holds the selected price text, written by the adapter when it draws the selected
     * cell. A null tag means no price has been chosen yet.
     */
    private Button payBtn;

    private GridPriceAdapter adapter;

    /**
     * Loaded once in init and reused by the pay button, the duration text and every grid cell.
     */
    private Typeface customFont;

    /**  是否正在启动微信 */
    private boolean isStartingWeixin = false;
    /**  是否正在启动支付宝 */
    private boolean isStartingAliPay = false;

    /**
     * Filled only by onGetPayExchangeValueSuccess with addAll, which appends rather than replaces,
     * and read by position in GridPriceAdapter.
     */
    private List<PayExchangeValueBean> priceValueBeanList = new ArrayList<PayExchangeValueBean>();

    /**
     * Grid position of the selected price, with -1 meaning none selected, so no cell is
     * highlighted at first.
     */
    private int clickedIdx = -1;

    /**
     * Set from the channel dialog and attached to the saved order only when non-empty. It persists
     * across later attempts until the dialog supplies a new value.
     */
    private String payCouponCode ;

    /**
     * Message codes it handles: 1 grid setup, 100 error toast, 200/201 save a WeChat/Alipay order,
     * -100 WeChat-not-installed toast, 301 duration refresh, 1001 Alipay result, 501 zero-price
     * success. Built with no Looper argument, it binds to the thread that creates the activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Posted once the price list has data, so the adapter and click listener are set on
            // the handler's thread only after there is something to show.
            if (msg.what == 1) {
                //设置适配器
                adapter = new GridPriceAdapter(getApplicationContext());
                gridView.setAdapter(adapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Redrawing after storing the position lets getView repaint the highlight
                        // and write the new price into the pay button's tag.
                        clickedIdx = position;

                        adapter.notifyDataSetChanged();
                    }
                });

            } else if (msg.what == 100) {
                // Code 100 carries the failure text from the price list request.
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == 200) {
                // Code 200 is the WeChat path, and msg.obj is the price text taken from the pay
                // button tag. The server reply arrives in onSaveUserPayOrderSuccess or one of the
                // other SaveUserPayOrderImpl callbacks.
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(1);   //微信
                if(!TextUtils.isEmpty(payCouponCode)){
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER, saveUserPayOrderBean, MyPayTimeAccountDetailActivity.this);
            } else if(msg.what == 201){
                // Code 201 builds the same order as code 200 but with pay type 2 for Alipay.
                SaveUserPayOrderBean saveUserPayOrderBean = new SaveUserPayOrderBean();
                saveUserPayOrderBean.setPayKey(msg.obj.toString());
                saveUserPayOrderBean.setPlatform("android");
                saveUserPayOrderBean.setPayType(2);  //支付宝
                if(!TextUtils.isEmpty(payCouponCode)){
                    saveUserPayOrderBean.setCouponCode(payCouponCode);
                }
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_SAVE_USER_PAY_ORDER, saveUserPayOrderBean, MyPayTimeAccountDetailActivity.this);
            }else if(msg.what == -100){
                // Posted only from the WeChat authorize error branch.
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 301){
                // Guards against a zero total before dividing. For example, 30 free of 120 total
                // gives 30*100/120 = 25 percent.
                if(App.vipInfoBean != null) {
                    userDurationText.setText("可用时间：" + TimeFormatUtils.formatTimeDuration(App.vipInfoBean.getFreeTimes()));
                    progressBar.setProgress(App.vipInfoBean.getTotalTimes() == 0 ? 0 : (int) (App.vipInfoBean.getFreeTimes() * 100 / App.vipInfoBean.getTotalTimes()));
                }
            } else if (msg.what == 1001) {
                Log.i("PayTimeAccount", "=====msg 1001:" + msg.obj);
                // Code 1001 carries the result map returned by PayTask.payV2 on the worker thread.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // The code treats status "9000" as success, then re-fetches VIP info so
                // onGetVipInfoSuccess updates the stored time.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();

                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, MyPayTimeAccountDetailActivity.this);
                } else {

                    // Status "4000" prompts the user to install the Alipay client. Any other
                    // status shows the memo from the result.
                    if (TextUtils.equals(resultStatus, "4000")) {
                        Toast.makeText(getApplicationContext(), "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), payResult.getMemo(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(msg.what == 501){
                // Code 501 comes from onSaveUserPayZeroOrder, where no payment SDK runs, so it
                // goes straight to the success toast and the VIP info refresh.
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();

                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, MyPayTimeAccountDetailActivity.this);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the duration half a second after each resume from whatever App.vipInfoBean holds
        // at that moment.
        handler.sendEmptyMessageDelayed(301, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pay_time_account_detail);

        init();

    }

    private void init() {
        // createFromAsset throws if this font file is missing from assets, and init would stop
        // there.
        customFont = Typeface.createFromAsset(getAssets(), "DINCond-Bold.otf");

        gridView = (GridView) findViewById(R.id.gview);
        userLogoImage = findViewById(R.id.iv_user_logo);
        usernameText = findViewById(R.id.tv_username);
        userDurationText = findViewById(R.id.tv_user_duration_tips);
        progressBar = findViewById(R.id.progress_bar_storage);
        buyVipCheck = findViewById(R.id.checkbox_buy_vip);

        userDurationText.setTypeface(customFont);
        usernameText.setText(App.getUserInfoData(getApplicationContext()).getNickName());

        // An empty avatar URL uses the default image directly. A load failure falls back to the
        // same image through Glide's error().
        if (!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getAvatarUrl())) {
            Glide.with(MyPayTimeAccountDetailActivity.this).load(App.getUserInfoData(getApplicationContext()).getAvatarUrl()).error(R.mipmap.user_logo_default).apply(bitmapTransform(new CircleCrop())).into(userLogoImage);
        }else{
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }

        // Same percentage as message 301, built by turning the quotient into a string and parsing
        // it back to an int.
        if(App.vipInfoBean != null) {
            userDurationText.setText("可用时间：" + TimeFormatUtils.formatTimeDuration(App.vipInfoBean.getFreeTimes()));
            if(App.vipInfoBean.getTotalTimes() == 0){
                progressBar.setProgress(0);
            }else {
                String progress = App.vipInfoBean.getFreeTimes() * 100 / App.vipInfoBean.getTotalTimes() + "";
                progressBar.setProgress(Integer.parseInt(progress));
            }
        }


        //返回
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPayTimeAccountDetailActivity.this.finish();
            }
        });

        // Opens the help document URL in whatever app handles ACTION_VIEW.
        findViewById(R.id.tv_buy_help_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_BUY_TIME_CARD_HELP_DOC);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });

        payBtn = (Button) findViewById(R.id.btn_pay);
        payBtn.setTypeface(customFont);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The agreement check comes before the price check, so an unticked box stops the
                // flow even when a price is selected.
                if (!buyVipCheck.isChecked()) {
                    Toast.makeText(getApplicationContext(), "请勾选并同意《时长卡购买协议》", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The tag is non-null only after getView has drawn the selected cell, which means
                // the user has tapped a price.
                if (view.getTag() != null) {
                    //选择支付渠道
                    String payPrice = view.getTag().toString();

                    PayChannelChooseDialog payChannelChooseDialog = new PayChannelChooseDialog(MyPayTimeAccountDetailActivity.this, payPrice, new PayChannelChooseDialog.OnItemClickListener() {
                        @Override
                        public void onClick(int idx, String couponCode) {
                            Log.i("PayTimeAccount", "start pay.payPrice:" + payPrice);

                            // Stored before the channel call so the order builder in handler codes
                            // 200/201 can read it.
                            payCouponCode = couponCode;

                            //启动支付
                            if(idx == 0){
                                // Index 0 is Alipay and index 1 is WeChat. Any other index does
                                // nothing.
                                doAliPay(payPrice);
                            }else if(idx == 1){
                                doWeChatPay(payPrice);
                            }
                        }
                    });

                    // Pins the dialog to the bottom at the full screen width with no padding or
                    // margin.
                    Window dialogWindow = payChannelChooseDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0f;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);

                    // Back presses and outside touches cannot close it, so only the dialog's own
                    // controls dismiss it.
                    payChannelChooseDialog.setCancelable(false);
                    payChannelChooseDialog.setCanceledOnTouchOutside(false);
                    payChannelChooseDialog.show();

                } else {
                    //提示选中
                    Toast.makeText(getApplicationContext(), "请选择支付价格", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Last step of init. It fetches the price list, and the answer comes back through
        // onGetPayExchangeValueSuccess or onGetPayExchangeValueFailure.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_PAY_EXCHANGE_VALUE, MyPayTimeAccountDetailActivity.this);

    }

    @Override
    public void onGetPayExchangeValueSuccess(List<PayExchangeValueBean> payExchangeValueBeanList) {
        Log.i("PayTimeAccount", "onGetPayExchangeValueSuccess:" + payExchangeValueBeanList);

        // A null or empty list sends no message, so the grid never gets an adapter and stays
        // blank.
        if (payExchangeValueBeanList != null && payExchangeValueBeanList.size() > 0) {


            priceValueBeanList.addAll(payExchangeValueBeanList);

            //更新交互区域
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);

        }

    }

    @Override
    public void onGetPayExchangeValueFailure(String msg) {
        Log.i("PayTimeAccount", "onGetPayExchangeValueFailure:" + msg);

        // Forwards the failure text to handler code 100 so the toast is shown from the handler.
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Skips authorization when WeChat is already authorized. Otherwise the order is saved only
     * after authorize completes.
     */
    private void doWeChatPay(final String payKey) {
        Log.i("PayTimeAccount", "=====doWeChatPay=====");
        // Set true before the order request and cleared by the save callbacks, which blocks a
        // second tap while a request is pending.
        if (isStartingWeixin) {
            return;
        }
        if (JShareInterface.isAuthorize(Wechat.Name)) {

            isStartingWeixin = true;

            Message message = new Message();
            message.what = 200;
            message.obj = payKey;
            handler.sendMessage(message);
        } else {
            Log.d("PayTimeAccount", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int i, BaseResponseInfo baseResponseInfo) {
                    Log.d("PayTimeAccount", "JShareInterface.authorize.onComplete:" + baseResponseInfo.getOriginData());

                    // The flag is set only after authorization succeeds, so an error or cancel
                    // leaves new attempts possible.
                    isStartingWeixin = true;
                    Message message = new Message();
                    message.what = 200;
                    message.obj = payKey;
                    handler.sendMessage(message);

                }

                @Override
                public void onError(Platform platform, int i, int i1, Throwable throwable) {
                    Log.d("PayTimeAccount", "JShareInterface.authorize.onError " + i + " " + i1);
                    // Only error code 40009 produces a toast. Other errors are just logged.
                    if (i1 == 40009) {

                        handler.sendEmptyMessage(-100);
                    }
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    Log.d("PayTimeAccount", "JShareInterface.authorize.onCancel");
                }
            });
        }
    }

    /**
     * Unlike WeChat, this needs no authorization step and goes straight to handler code 201.
     */
    private void doAliPay(final String payKey){
        Log.i("PayTimeAccount", "=====doAliPay=====");
        if (isStartingAliPay) {
            return;
        }

        // Cleared by onSaveUserPayOrderSuccess, onSaveUserPayZeroOrder or
        // onSaveUserPayOrderFailure.
        isStartingAliPay = true;

        Message message = new Message();
        message.what = 201;
        message.obj = payKey;
        handler.sendMessage(message);

    }

    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {

        Log.i("PayTimeAccount", "WXPayEntryActivity.onGetVipInfoSuccess");
        // A null bean leaves the stored info, the result code and listeners untouched.
        if (vipInfoBean == null) {
            return;
        }

        // Stored globally, so the 301 redraw here and in onResume, and other screens reading
        // App.vipInfoBean, see the new times.
        App.vipInfoBean = vipInfoBean;

        handler.sendEmptyMessage(301);

        //通知调用方时长已更新
        setResult(31);

        // Posts the event with needRefresh false after also setting result code 31 for the calling
        // activity.
        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);

        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    @Override
    public void onGetVipInfoFailure(String msg) {
        Log.i("PayTimeAccount", "WXPayEntryActivity.onGetVipInfoFailure:" + msg);
    }

    @Override
    public void onSaveUserPayOrderSuccess(com.bralalio.ai.tellador.response.SaveUserPayOrderBean saveUserPayOrderBean) {
        Log.i("PayTimeAccount", "onSaveUserPayOrderSuccess:" + saveUserPayOrderBean);
        if(!TextUtils.isEmpty(saveUserPayOrderBean.getBody())){

            Log.i("PayTimeAccount", "saveUserPayOrderBean.getBody():" + saveUserPayOrderBean.getBody());

            //异步处理
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // payV2 blocks until the Alipay flow returns, which is why it runs on its own
                    // thread. The result map goes back to the handler as code 1001.
                    PayTask alipay = new PayTask(MyPayTimeAccountDetailActivity.this);
                    Map<String, String> result = alipay.payV2(saveUserPayOrderBean.getBody(), true);

                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = 1001;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            // 在子线程中调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();

            // Cleared as soon as the thread starts, not when the payment result arrives.
            isStartingAliPay = false;

        }else {

            // Each field except packageValue is copied from the server reply, so the signature
            // must already match these exact values.
            PayReq request = new PayReq();

            request.appId = saveUserPayOrderBean.getAppid();

            // 商户id
            request.partnerId = saveUserPayOrderBean.getPartnerid();
            // 预支付订单
            request.prepayId = saveUserPayOrderBean.getPrepayid();
            // 扩展字段,这里固定填写Sign=WXPay
            request.packageValue = "Sign=WXPay";
            // 随机字符串
            request.nonceStr = saveUserPayOrderBean.getNoncestr();
            // 时间戳
            request.timeStamp = saveUserPayOrderBean.getTimestamp();
            // 签名
            request.sign = saveUserPayOrderBean.getSign();

            Log.i("PayTimeAccount", "request.appId:" + request.appId);
            Log.i("PayTimeAccount", "request.partnerId:" + request.partnerId);
            Log.i("PayTimeAccount", "request.prepayId:" + request.prepayId);
            Log.i("PayTimeAccount", "request.packageValue:" + request.packageValue);
            Log.i("PayTimeAccount", "request.nonceStr:" + request.nonceStr);
            Log.i("PayTimeAccount", "request.timeStamp:" + request.timeStamp);
            Log.i("PayTimeAccount", "request.sign:" + request.sign);

            // The app id from the reply is registered on the shared API object just before sending
            // the request.
            App.api.registerApp(saveUserPayOrderBean.getAppid());
            App.api.sendReq(request);

            // Cleared once the request is handed to WeChat. Later results are not handled in this
            // activity.
            isStartingWeixin = false;
        }
    }

    @Override
    public void onSaveUserPayZeroOrder() {
        // A zero-price order needs no payment SDK, so both flags are reset and handler code 501
        // reports success.
        handler.sendEmptyMessage(501);

        isStartingWeixin = false;
        isStartingAliPay = false;
    }

    @Override
    public void onSaveUserPayOrderFailure(String msg) {
        // Only logs and clears the flags. The user sees no message and can tap pay again.
        Log.i("PayTimeAccount", "onSaveUserPayOrderFailure:" + msg);

        isStartingWeixin = false;
        isStartingAliPay = false;
    }

    /**
     * Inner class that reads the outer list, font, clickedIdx and payBtn directly rather than
     * holding its own data.
     */
    private class GridPriceAdapter extends BaseAdapter {
        private Context mContext;

        public GridPriceAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return priceValueBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so rows are read by indexing priceValueBeanList.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when there is no recycled view. Every field is set again below, so
            // reused cells do not keep old text or colors.
            if (convertView == null) {
                getLayoutInflater();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user_pay_buy_time_price_list_view, parent, false);
            }

            TextView timeText = convertView.findViewById(R.id.tv_time);
            timeText.setTypeface(customFont);
            // Adds the bonus minutes to the label only when the donation is positive, for example
            // 60 and 10 give "60分钟+赠送10分钟".
            if(priceValueBeanList.get(position).getDonation() > 0){
                timeText.setText(priceValueBeanList.get(position).getValue() + "分钟+赠送" + priceValueBeanList.get(position).getDonation() + "分钟");
            }else{
                timeText.setText(priceValueBeanList.get(position).getValue() + "分钟");
            }

            TextView priceText = convertView.findViewById(R.id.tv_price);
            priceText.setTypeface(customFont);
            priceText.setText(priceValueBeanList.get(position).getPrice() + "");

            TextView orderPriceText = convertView.findViewById(R.id.tv_oldprice);
            orderPriceText.setTypeface(customFont);
            // A positive original price shows with a strike-through. Otherwise it is INVISIBLE,
            // which keeps the cell layout the same size.
            if(priceValueBeanList.get(position).getOriginPrice() > 0){
                orderPriceText.setVisibility(View.VISIBLE);
                orderPriceText.setText("¥" + priceValueBeanList.get(position).getOriginPrice());
                orderPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                // 抗锯齿
                orderPriceText.getPaint().setAntiAlias(true);
            }else{
                orderPriceText.setVisibility(View.INVISIBLE);
            }
            TextView priceTagText = convertView.findViewById(R.id.tv_price_tag);

            //点击时
            if (clickedIdx == position) {
                // Drawing the selected cell also writes its price into payBtn's tag and label. For
                // a price of 30, the tag becomes "30" and the label "立即支付¥30", and that tag is
                // later sent as the order's pay key.
                convertView.setBackgroundResource(R.mipmap.icon_pay_price_clicked_bg);

                timeText.setTextColor(getResources().getColor(R.color.pay_price_clicked_white));
                priceText.setTextColor(getResources().getColor(R.color.pay_price_clicked_white));
                orderPriceText.setTextColor(getResources().getColor(R.color.pay_price_clicked_white));
                priceTagText.setTextColor(getResources().getColor(R.color.pay_price_clicked_white));

                payBtn.setTag(priceText.getText().toString());
                payBtn.setText("立即支付¥" + priceText.getText().toString());
            } else {
                //非点击时
                convertView.setBackgroundResource(R.mipmap.icon_pay_price_unclicked_bg);

                // The original price uses a separate lighter color from the other texts in
                // unselected cells.
                timeText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
                priceText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
                priceTagText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));

                orderPriceText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));


            }

            return convertView;
        }
    }
}
