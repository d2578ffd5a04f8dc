/*
 * Runs a verification-code screen. On entry it requests a code for the stored mobile number and
 * starts a 60-second countdown on the resend label. Once the input holds six or more characters,
 * it sends the code off to be checked. The "type" extra picks both the send endpoint and the check
 * endpoint. The Timer thread and the network callbacks hand their UI work to the Handler built in
 * the constructor: what 1 is one countdown tick, and what 100 clears the input and shows its text
 * as a toast.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.customview.CaptchaInputView;
import com.bralalio.ai.tellador.request.GetVerifyCodeBean;
import com.bralalio.ai.tellador.responseImpl.CheckVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyCodeCheckActivity extends BaseActivity implements GetVerifyCodeImpl, CheckVerifyCodeImpl {
    private CaptchaInputView captchaInputView;
    /**
     * Holds the latest input of six or more characters. The input listener sets it before each
     * check request.
     */
    public static String verifyCode;
    private TextView getVerifyCodeText;
    /**
     * Seconds left before resend is allowed, where 0 means idle. doSendMsg sets it to
     * COUNT_DOWN_MAX_TIME and each handler tick lowers it by one.
     */
    private int countDownTime = 0;
    public final int COUNT_DOWN_MAX_TIME = 60;
    private Handler handler;
    /**
     * Non-null while a countdown runs. The resend click checks it together with countDownTime, so
     * a second timer is never started beside a live one.
     */
    private Timer timer;

    // 验证码类型，由启动方通过 "type" 传入
    private int type;

    public VerifyCodeCheckActivity() {
        // Built in the constructor, so it binds to the Looper of the thread creating the activity.
        // This lets Timer ticks and network callbacks reach the views by message.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Worked case: doSendMsg sets 60 and the timer fires at once, so the first
                    // tick shows 59. The 60th tick reaches 0, cancels and clears the timer, and
                    // restores the label, which re-enables the resend click.
                    countDownTime--;
                    if (countDownTime <= 0) {
                        if (timer != null) timer.cancel();
                        timer = null;
                        getVerifyCodeText.setText("获取验证码");
                    } else {
                        getVerifyCodeText.setText(countDownTime + "秒后重试");
                    }
                } else if (msg.what == 100) {
                    // Every toast also clears the input. After a wrong code the user must retype
                    // six characters, and that triggers a fresh check.
                    captchaInputView.getText().clear();
                    Toast.makeText(getApplicationContext(),
                            msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code_check);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results for request code 1. Result 2 is passed up as result 20 with a
        // registration toast, and result 3 only toasts a password change. Both close this screen;
        // any other result leaves it open.
        if (requestCode == 1) {
            if (resultCode == 2) {
                setResult(20);
                Toast.makeText(getApplicationContext(),
                        "注册成功",
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (resultCode == 3) {
                Toast.makeText(getApplicationContext(),
                        "密码修改成功",
                        Toast.LENGTH_SHORT).show();
                finish();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras type stays 0, which takes the authenticated branch for both sending
            // and checking.
            type = bundle.getInt("type");
        }
        Log.i("tellador", "=====type:" + type);
        captchaInputView = (CaptchaInputView) findViewById(R.id.captcha_input_view);
        captchaInputView.setCursorVisible(false);
        captchaInputView.setFocusable(true);
        captchaInputView.setFocusableInTouchMode(true);
        captchaInputView.requestFocus();
        captchaInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every text change, so any edit that leaves six or more characters sends
                // another check request.
                if (s.toString().length() >= 6) {
                    verifyCode = s.toString();
                    Log.i("tellador", "verifyCode:" + verifyCode);
                    // Only type 2 sends the stored mobile number, URL-encoded together with the
                    // code. Every other type goes through doGetAuth with just the type and the
                    // code.
                    if (type == 2) {//使用无登录方式校验验证码
                        HttpUtils.doGet(HttpConstants.URL_CHECK_VERIFY_CODE_WITHOUT_LOGIN + "?type=" + type + "&verifyCode=" + Uri.encode(verifyCode) + "&mobile=" +
                                Uri.encode(App.getUserInfoData(getApplicationContext()).getMobile()), VerifyCodeCheckActivity.this);
                    } else {
                        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_CHECK_VERIFY_CODE + "?type=" + type + "&verifyCode=" + verifyCode, VerifyCodeCheckActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.text_phone_num);
        String mobile = App.getUserInfoData(getApplicationContext()).getMobile();
        // Masks the middle four digits of an 11-digit run, e.g. 12345678901 becomes 123****8901.
        // Text with no such run is shown unchanged.
        mobile = mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        textView.setText(mobile);
        getVerifyCodeText = (TextView) findViewById(R.id.tv_get_verify_code);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made during a countdown are ignored.
                if (countDownTime <= 0 && timer == null) {
                    doSendMsg();
                }
            }
        });
        // Sends a code as soon as the screen opens.
        doSendMsg();
    }

    private void doSendMsg() {
        // Resets the countdown before the request so the label shows the wait at once. The
        // request's outcome arrives later through the callbacks.
        countDownTime = COUNT_DOWN_MAX_TIME;
        getVerifyCodeText.setText("重新发送(" + countDownTime + "s)");
        // Type 4 sends only the type to a separate endpoint. Every other type posts a
        // GetVerifyCodeBean carrying the stored mobile number and the type.
        if (type == 4) {//发送接口传参不一样
            HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_SEND_VERIFY_CODE + "?type=" + type, this);
        } else {
            GetVerifyCodeBean getVerifyCodeBean = new GetVerifyCodeBean();
            getVerifyCodeBean.setMobile(App.getUserInfoData(getApplicationContext()).getMobile());
            getVerifyCodeBean.setType(type);
            HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_GET_VERIFY_CODE, getVerifyCodeBean, this);
        }
        // Uses zero delay with a 1000 ms period, so the first tick runs immediately and replaces
        // the "60s" label with 59.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no further ticks are posted to the handler once the screen is
        // destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onGetVerifyCodeSuccess() {
        Message msg = new Message();
        msg.what = 100;
        msg.obj = "验证码已发送，请注意查收";
        handler.sendMessage(msg);
    }

    @Override
    public void onGetVerifyCodeFailure(int code, String msgStr) {
        Message msg = new Message();
        msg.what = 100;
        msg.obj = msgStr;
        handler.sendMessage(msg);
    }

    @Override
    public void onCheckVerifyCodeSuccess(boolean checkPassed) {
        // On a pass it sets result 1 and finishes right after posting the toast message. A failed
        // check only toasts, and the handler clears the input.
        if (checkPassed) {
            Message msg = new Message();
            msg.what = 100;
            msg.obj = "验证码校验成功";
            handler.sendMessage(msg);
            setResult(1);
            finish();
        } else {
            Message msg = new Message();
            msg.what = 100;
            msg.obj = "验证码不正确";
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCheckVerifyCodeFailure(String msgStr) {
        Message msg = new Message();
        msg.what = 100;
        msg.obj = msgStr;
        handler.sendMessage(msg);
    }
}
