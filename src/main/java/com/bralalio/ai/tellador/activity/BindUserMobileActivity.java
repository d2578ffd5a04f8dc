/*
 * Lets the user type a phone number, request a verification code and submit both to bind the
 * mobile number to the account. Tapping "get code" checks the length, sends a type 3 code request
 * and starts a one-second Timer. Each tick posts message 1 to the handler, which counts
 * countDownTime down on the label and cancels the timer at zero. Submit requires a long-enough
 * number, a prior code request and a non-empty code, then posts the bind request. On success the
 * cached UserInfoData is updated and saved, and the screen finishes with result 2, which the
 * calling screen checks for request 22.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.request.GetVerifyCodeBean;
import com.bralalio.ai.tellador.request.ThirdBindMobileBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.ThirdLoginBindMobileImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Page for binding the user's mobile number.
 */

public class BindUserMobileActivity extends BaseActivity implements GetVerifyCodeImpl, ThirdLoginBindMobileImpl{
    private EditText phoneNumEdit;
    private TextView getVerifyCodeText;
    private EditText verifyCodeEdit;
    private Button btnCommit;

    /**
     * A new code may be requested only when this is at most 0 and timer is null.
     */
    private int countDownTime = 0;		// seconds left before a new code may be requested
    public final int COUNT_DOWN_MAX_TIME = 60;	// countdown length in seconds
    private Timer timer;
    /**
     * Set on the first code request and never reset here; submit refuses to proceed while it is
     * false.
     */
    private boolean isSendVerifyCode = false;

    /**
     * Message 1 is a countdown tick, 100 toasts, 101 toasts and then closes with result 2, and
     * 300101 disables submit.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 1){
                // one countdown tick
                countDownTime--;
                if(countDownTime <= 0){
                    // A tick already queued may arrive after onDestroy has cleared the timer,
                    // hence the null check.
                    if (timer != null) timer.cancel();
                    timer = null;
                    getVerifyCodeText.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
                }else{
                    getVerifyCodeText.setText(countDownTime + "\u79d2\u540e\u91cd\u8bd5");
                }
                return;
            }
            if(msg.what == 100){
                Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }else if(msg.what == 101){
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                // Result 2 is what AccountAndSecurityActivity checks for request 22 before
                // refreshing its mobile label.
                setResult(2);
                finish();
            }else if(msg.what == 300101){
                // Once disabled, the button stays greyed out and disabled for the rest of this
                // screen's life.
                btnCommit.setEnabled(false);
                btnCommit.setBackgroundResource(R.drawable.btn_corner_gray_bg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_user_mobile);
        init();
    }

    private void init(){

        phoneNumEdit = (EditText)findViewById(R.id.et_mobile_phone_num);
        verifyCodeEdit = (EditText)findViewById(R.id.et_verify_code_input);
        btnCommit = (Button)findViewById(R.id.btn_submit);
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a minimum length of 11 characters is checked, not the format.
                if(phoneNumEdit.getText().toString().length() < 11){
                    Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!isSendVerifyCode){
                    Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u83b7\u53d6\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(verifyCodeEdit.getText().toString().length() < 1){
                    Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
                    return;
                }

                ThirdBindMobileBean thirdBindMobileBean = new ThirdBindMobileBean();
                thirdBindMobileBean.setMobile(phoneNumEdit.getText().toString());
                thirdBindMobileBean.setVerifyCode(verifyCodeEdit.getText().toString());

                // Callbacks arrive in onThirdLoginBindMobileSuccess or
                // onThirdLoginBindMobileFailure.
                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_THIRD_LOGIN_USER_MOBILE_BIND, thirdBindMobileBean, BindUserMobileActivity.this);
            }
        });

        // back
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getVerifyCodeText = (TextView)findViewById(R.id.tv_get_verify_code);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(phoneNumEdit.getText().toString().length() < 11){
                    Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both conditions together stop a second request while a countdown is running.
                if (countDownTime <= 0 && timer == null) {
                    countDownTime = COUNT_DOWN_MAX_TIME;
                    getVerifyCodeText.setText( countDownTime + "\u79d2\u540e\u91cd\u8bd5");
                    // Set before any response arrives, so submit is allowed even if this code
                    // request fails.
                    isSendVerifyCode = true;
                    GetVerifyCodeBean getVerifyCodeBean = new GetVerifyCodeBean();
                    getVerifyCodeBean.setMobile(phoneNumEdit.getText().toString());
                    getVerifyCodeBean.setType(3);
                    HttpUtils.doPost(HttpConstants.URL_GET_VERIFY_CODE, getVerifyCodeBean, BindUserMobileActivity.this);
                    timer = new Timer();
                    // TimerTask runs on the timer's own thread, so it only posts message 1 and
                    // leaves the view updates to the handler; delay 0, period 1000 ms.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 0,
                            1000);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from being posted once the screen is destroyed.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onGetVerifyCodeSuccess() {
        Message message = new Message();
        message.what = 100;
        message.obj = "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\uff0c\u8bf7\u6ce8\u610f\u67e5\u6536";
        handler.sendMessage(message);
    }

    @Override
    public void onGetVerifyCodeFailure(int code, String msg) {

        // Code 300101 also disables submit; the server's message is toasted in every failure case.
        if(code == 300101){
            handler.sendEmptyMessage(300101);
        }

        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onThirdLoginBindMobileSuccess() {

        // Marks the account as bound and stores the number currently in the input field, then
        // saves and calls App.clearUserInfo before the closing toast.
        UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
        userInfoData.setHasBind(true);
        userInfoData.setMobile(phoneNumEdit.getText().toString());
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(), userInfoData);

        App.clearUserInfo();

        Message message = new Message();
        message.what = 101;
        message.obj = "\u624b\u673a\u53f7\u7ed1\u5b9a\u6210\u529f";
        handler.sendMessage(message);
    }

    @Override
    public void onThirdLoginBindMobileFailure(String msg) {
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }
}
