/*
 * Attaches a mobile number to an account signed in through a third-party login, using a phone
 * number and an SMS verification code. Tapping the get-code label sends the code request and
 * starts a 60-second countdown. A Timer posts a tick each second to a main-thread Handler, and
 * that Handler also shows the toasts and finishes the screen for the network callbacks. Submitting
 * requires a number of at least 11 characters, a code requested earlier on this screen, and a
 * non-empty code. On bind success, the user record is marked bound, saved and used as a push tag,
 * and the activity returns result 2.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.request.GetVerifyCodeBean;
import com.bralalio.ai.tellador.request.ThirdBindMobileBean;
import com.bralalio.ai.tellador.response.LoginResponseBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.ThirdLoginBindMobileImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 第三方登录绑定账号
 * */
public class ThirdLoginBindAccountActivity extends BaseActivity implements GetVerifyCodeImpl, ThirdLoginBindMobileImpl{
    /**
     * Static handoff read in onThirdLoginBindMobileSuccess without a null check, so it must be
     * assigned before a bind can succeed; when its getData() is null the stored user info is
     * updated instead.
     */
    public static LoginResponseBean thirdLoginResponseBean;

    private EditText passwordEdit;
    private ImageView deleteBtn;
    private Button btnCommit;
    private EditText phoneNumEdit,verifyCodeEdit;
    private TextView getVerifyCodeText;
    /**
     * Non-null only while a countdown is running; together with countDownTime it decides whether a
     * new code may be requested.
     */
    private Timer timer;

    /**
     * Seconds left before another code request is allowed; it starts at 0, so the first tap may
     * request at once.
     */
    private int countDownTime = 0;

    public final int COUNT_DOWN_MAX_TIME = 60;
    /**
     * Set on the first code request and never reset, so a later submit passes the check even after
     * the countdown has ended.
     */
    private boolean isSendVerifyCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_login_bind_account);
        init();
    }

    private ImageView showPwdBtn;
    /**
     * Tracks which transformation the password field currently uses, so each tap on the eye icon
     * flips between hidden and plain text.
     */
    private boolean isShowPwd = false;

    private void init(){
        phoneNumEdit = findViewById(R.id.et_mobile_phone_num);
        verifyCodeEdit = findViewById(R.id.et_verify_code_input);
        btnCommit = findViewById(R.id.btn_submit);
        passwordEdit = findViewById(R.id.et_password);
        deleteBtn = findViewById(R.id.iv_input_delete);
        showPwdBtn = findViewById(R.id.iv_show_pwd_status);
        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowPwd){
                    isShowPwd = false;
                    showPwdBtn.setImageResource(R.mipmap.undisplay);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    isShowPwd = true;
                    showPwdBtn.setImageResource(R.mipmap.display);
                    // HideReturnsTransformationMethod shows the password as plain text, which
                    // reverses the masking done by PasswordTransformationMethod.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEdit.getText().clear();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The clear icon is visible only while the password field holds at least one
                // character.
                if (charSequence.length() > 0){
                    deleteBtn.setVisibility(View.VISIBLE);
                }else{
                    deleteBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a lower bound on length is checked, so any input of 11 or more characters
                // passes.
                if (phoneNumEdit.getText().toString().length() < 11){
                    Toast.makeText(getApplicationContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isSendVerifyCode){
                    Toast.makeText(getApplicationContext(),"请先获取验证码",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (verifyCodeEdit.getText().toString().length() < 1){
                    Toast.makeText(getApplicationContext(),"请输入验证码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The request carries only the mobile number and the typed code.
                ThirdBindMobileBean thirdBindMobileBean = new ThirdBindMobileBean();
                thirdBindMobileBean.setMobile(phoneNumEdit.getText().toString());
                thirdBindMobileBean.setVerifyCode(verifyCodeEdit.getText().toString());
                // The server result comes back through onThirdLoginBindMobileSuccess or
                // onThirdLoginBindMobileFailure on this activity.
                HttpUtils.doPostAuth(getApplicationContext(),HttpConstants.URL_THIRD_LOGIN_USER_MOBILE_BIND,thirdBindMobileBean,ThirdLoginBindAccountActivity.this);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getVerifyCodeText = findViewById(R.id.tv_get_verify_code);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneNumEdit.getText().toString().length() < 11){
                    Toast.makeText(getApplicationContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both conditions must hold, because the handler zeroes countDownTime and clears
                // timer on the same final tick; this stops a second request while a countdown
                // runs.
                if (countDownTime <= 0 && timer == null){
                    // The countdown and label are set before the request is sent, so the button
                    // stays locked for 60 seconds even if the request fails.
                    countDownTime = COUNT_DOWN_MAX_TIME;
                    getVerifyCodeText.setText(countDownTime +"秒后重试");
                    isSendVerifyCode = true;
                    GetVerifyCodeBean getVerifyCodeBean = new GetVerifyCodeBean();
                    getVerifyCodeBean.setMobile(phoneNumEdit.getText().toString());
                    getVerifyCodeBean.setType(3);
                    HttpUtils.doPost(HttpConstants.URL_GET_VERIFY_CODE,getVerifyCodeBean,ThirdLoginBindAccountActivity.this);
                    timer = new Timer();
                    // A delay of 0 with a period of 1000 ms fires the first tick immediately. The
                    // label therefore drops from 60 to 59 right away, and after 59 more ticks
                    // countDownTime reaches 0.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's own thread, so the view changes
                            // are routed through handler instead of being made here.
                            handler.sendEmptyMessage(1);
                        }
                    },0,1000);
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so messages are handled there. The codes are
     * 1 for a countdown tick, 100 for a toast, 101 for a toast followed by result 2 and finish,
     * and 300101 to disable submit.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                countDownTime --;
                if (countDownTime <= 0){
                    // Cancelling and nulling the timer re-opens the guard in the get-code click
                    // listener.
                    if (timer != null) timer.cancel();
                    timer = null;
                    getVerifyCodeText.setText("获取验证码");
                }else{
                    getVerifyCodeText.setText(countDownTime+"秒后重试");
                }
            }else if (msg.what == 100){
                Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();;
            }else if (msg.what == 101){
                Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();;
                setResult(2);
                finish();
            }else if (msg.what == 300101){
                // Submit stays disabled for the life of this screen instance; nothing re-enables
                // it.
                btnCommit.setEnabled(false);
                btnCommit.setBackgroundResource(R.drawable.btn_corner_gray_bg);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from being posted after the screen is gone.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onGetVerifyCodeSuccess() {
        Message message = new Message();
        message.what = 100;
        message.obj = "验证码已发送，请注意查收";
        handler.sendMessage(message);
    }

    @Override
    public void onGetVerifyCodeFailure(int RC ,String errorMsg) {
        // On code 300101 the submit button is disabled, and the error text is still shown as a
        // toast.
        if (RC == 300101) handler.sendEmptyMessage(300101);
        Message message = new Message();
        message.what = 100;
        message.obj = errorMsg;
        handler.sendMessage(message);
    }

    @Override
    public void onThirdLoginBindMobileSuccess() {

        UserInfoData userInfoData = thirdLoginResponseBean.getData();

        // Falls back to the stored user info when the login response carries no data.
        if (userInfoData == null) userInfoData = App.getUserInfoData(getApplicationContext());

        userInfoData.setHasBind(true);
        userInfoData.setMobile(phoneNumEdit.getText().toString());
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(),userInfoData);
        App.clearUserInfo();
        // The tag set holds only the user id, passed with sequence 0.
        Set<String> tagsList = new HashSet<>();
        tagsList.add(userInfoData.getId());
        JPushInterface.setTags(getApplicationContext(),0,tagsList);
        Message message = new Message();
        message.what = 101;
        message.obj = "账号绑定成功";
        handler.sendMessage(message);

    }

    @Override
    public void onThirdLoginBindMobileFailure(String errorMsg) {
        Message message = new Message();
        message.what = 100;
        message.obj = errorMsg;
        handler.sendMessage(message);
    }
}
