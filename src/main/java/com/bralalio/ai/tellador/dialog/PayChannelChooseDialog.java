/*
 * Shows a payment dialog where the user picks one of two payment channels, may enter a discount
 * code, and confirms. Once the code field holds 16 or more characters, each edit sends an HTTP GET
 * through HttpUtils, and the reply comes back through this class's VerifyYouhuiCodeImpl methods.
 * Those callbacks change no views themselves; they post messages to the handler, which shows the
 * discount and the reduced price or a toast. The commit button reads two pieces of shared state,
 * the chosen channel index and the last verified code bean, and passes both to the
 * OnItemClickListener before closing the dialog.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.VerifyYouhuiCodeBean;
import com.bralalio.ai.tellador.responseImpl.VerifyYouhuiCodeImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.text.DecimalFormat;

public class PayChannelChooseDialog extends AppCompatDialog implements VerifyYouhuiCodeImpl {

    private Context context;
    //0:支付宝  1:微信
    private int chooseIdx = -1;
    private ImageView alipayCheckImage;
    private ImageView weChatPayCheckImage;
    private EditText youhuiCodeEdit;
    /**
     * The shown price as text. It must parse as a float when a code verifies, and it is then
     * overwritten with the discounted value.
     */
    private String payPrice;
    private OnItemClickListener listener;
    /**
     * Null until a verification returns status 1. Commit sends this bean's coupon code, or null if
     * it was never set.
     */
    private VerifyYouhuiCodeBean verifyYouhuiCodeBean;

    public PayChannelChooseDialog(Context context, String payPrice, OnItemClickListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.payPrice = payPrice;
        this.listener = listener;
    }

    /**
     * A Handler built without a Looper runs on the thread that constructs the dialog. what 1
     * applies the discount, -1 hides the discount row and shows payPrice again, and 10 shows
     * msg.obj as a toast.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The keyboard is hidden first so the discount row and the new price are not
                // covered.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                imm.hideSoftInputFromWindow(youhuiCodeEdit.getWindowToken(), 0);
                findViewById(R.id.layout_youhui_detail).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_youhui_value)).setText("-¥" + verifyYouhuiCodeBean.getAmount());

                // For example, price "30.00" with amount "5" gives 25.0, shown as "25.00". Amount
                // "40" gives a negative value, which is clamped to "0.00".
                float priceValue = Float.parseFloat(payPrice) - Float.parseFloat(verifyYouhuiCodeBean.getAmount());
                if (priceValue <= 0) {
                    payPrice = "0.00";
                } else {
                    payPrice = "" + new DecimalFormat("0.00").format(priceValue);
                }
                ((TextView) findViewById(R.id.tv_pay_price)).setText(payPrice);
            } else if (msg.what == -1) {
                findViewById(R.id.layout_youhui_detail).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tv_pay_price)).setText(payPrice);
            } else if (msg.what == 10) {
                // An empty message text is skipped, so no blank toast appears.
                if (!TextUtils.isEmpty(msg.obj.toString())) {
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pay_channel_choose);

        alipayCheckImage = findViewById(R.id.iv_alipay_check);
        weChatPayCheckImage = findViewById(R.id.iv_wechat_pay_check);
        ((TextView) findViewById(R.id.tv_pay_price)).setText(payPrice);

        youhuiCodeEdit = findViewById(R.id.et_youhui_code);
        youhuiCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change while the length is at least 16 sends a new request, so typing a
                // 17th character verifies again.
                if (s.length() >= 16) {//输入满16位再验证优惠码
                    // The typed code is appended to the URL constant, and this dialog receives the
                    // result.
                    HttpUtils.doGet(HttpConstants.URL_VERIFY_YOUHUI_CODE + s.toString(), PayChannelChooseDialog.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.layout_pay_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIdx = 0;
                alipayCheckImage.setImageResource(R.mipmap.pay_choose_checked);
                weChatPayCheckImage.setImageResource(R.mipmap.pay_choose_unchecked);
            }
        });

        findViewById(R.id.layout_pay_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIdx = 1;
                alipayCheckImage.setImageResource(R.mipmap.pay_choose_unchecked);
                weChatPayCheckImage.setImageResource(R.mipmap.pay_choose_checked);
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chooseIdx == -1) {
                    Toast.makeText(getContext(), "请选择支付方式", Toast.LENGTH_SHORT).show();
                } else {
                    // Passes the channel index (0 or 1) and the verified coupon code, or null when
                    // none was verified.
                    listener.onClick(chooseIdx, verifyYouhuiCodeBean == null ? null : verifyYouhuiCodeBean.getCouponCode());
                    dismiss();
                }
            }
        });

    }

    @Override
    public void onVerifyYouhuiCodeSuccess(VerifyYouhuiCodeBean verifyYouhuiCodeBean) {
        // A null bean is ignored. Status 1 stores the bean and posts what 1. Any other status
        // posts a toast saying the code has already been used.
        if (verifyYouhuiCodeBean != null) {
            if (verifyYouhuiCodeBean.getStatus() == 1) {
                this.verifyYouhuiCodeBean = verifyYouhuiCodeBean;
                handler.sendEmptyMessage(1);
            } else {
                Message message = new Message();
                message.what = 10;
                message.obj = "优惠码已使用";
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onVerifyYouhuiCodeFailure(String err) {
        // Logs the error and shows its text as a toast via what 10.
        Log.i("appdebug", "PayChannelChooseDialog.onVerifyYouhuiCodeFailure:" + err);
        Message message = new Message();
        message.what = 10;
        message.obj = err;
        handler.sendMessage(message);
    }

    @Override
    public void onNetworkError() {
        // Shows a toast asking the user to check the network connection.
        Log.i("appdebug", "PayChannelChooseDialog.onNetworkError");
        Message message = new Message();
        message.what = 10;
        message.obj = "网络无响应，请检查是否已联网";
        handler.sendMessage(message);
    }

    /**
     * idx follows chooseIdx: 0 for the first channel, 1 for the second. code may be null.
     */
    public interface OnItemClickListener {
        void onClick(int idx, String code);
    }

}
