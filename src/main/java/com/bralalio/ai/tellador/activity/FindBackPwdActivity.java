/*
 * Runs registration, forgotten-password and password-change through one phone-verification screen,
 * picking the mode from the int extra "type" (1, 2 or 3). Tapping the get-code text posts a
 * GetVerifyCodeBean and starts a 60-second countdown. A Timer drives the countdown by posting
 * ticks to handler, which owns every label and toast change. Submit checks the inputs and sends a
 * GET that checks the code; a match opens SetNewPwdActivity for request 1, and that screen's
 * result codes 2 and 3 close this one.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.request.GetVerifyCodeBean;
import com.bralalio.ai.tellador.responseImpl.CheckVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FindBackPwdActivity extends BaseActivity implements GetVerifyCodeImpl, CheckVerifyCodeImpl {

    private EditText phoneNumEdit;
    private Button btnCommit;
    private TextView getVerifyCodeText;
    /**
     * Seconds left before another code may be requested; 0 means idle, and the button counts from
     * COUNT_DOWN_MAX_TIME down.
     */
    private int countDownTime=0;
    public final int COUNT_DOWN_MAX_TIME=60;
    private EditText verifyCodeEdit;
    private Timer timer;
    /**
     * Set as soon as the code request is sent, whatever the server answers, and nothing clears it,
     * so submit is only blocked until the first request.
     */
    private boolean isSendVerifyCode = false;
    CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_back_pwd);
        init();
    }

    /**
     * Mode read from the "type" extra; stays 0 when the intent has no extras.
     */
    private int type;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is SetNewPwdActivity. Result 2 turns into result 20 for the caller, which
        // LoginActivity's request 10 waits for; result 3 finishes with no result set.
        if(requestCode==1){
            if(resultCode==2){
                setResult(20);
                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                finish();
            }else if(resultCode==3){
                Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init(){
        phoneNumEdit=findViewById(R.id.et_mobile_phone_num);
        verifyCodeEdit=findViewById(R.id.et_verify_code_input);
        btnCommit=findViewById(R.id.btn_submit);
        checkBox=findViewById(R.id.checkbox_user_privacy);
        // With no extras, type stays 0: no branch below matches, the title and checkbox keep their
        // layout state, and 0 is sent to the server.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            type=bundle.getInt("type");
        }
        if(type==1){
            ((TextView)findViewById(R.id.tv_title_tips)).setText("注册账号");
            checkBox.setVisibility(View.VISIBLE);
            // LinkMovementMethod makes links in the checkbox text clickable.
            checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        }else if(type==2){
            ((TextView)findViewById(R.id.tv_title_tips)).setText("忘记密码");
            checkBox.setVisibility(View.INVISIBLE);
        }else if(type==3){
            ((TextView)findViewById(R.id.tv_title_tips)).setText("修改密码");
            checkBox.setVisibility(View.INVISIBLE);
        }
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only registration (type 1) needs the privacy box ticked.
                if(!checkBox.isChecked()&&type==1){
                    Toast.makeText(getApplicationContext(), "请勾选同意后再注册", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the length is checked, so 11 or more characters of any kind pass.
                if(phoneNumEdit.getText().toString().length()<11){
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!isSendVerifyCode){
                    Toast.makeText(getApplicationContext(), "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(verifyCodeEdit.getText().toString().length()<1){
                    Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("zhouq","checkVerifyCode");

                // The server gets type 2 for both forgot (2) and change (3): type 3 maps to 2.
                // Code and mobile are URL-encoded; this activity receives the reply through
                // CheckVerifyCodeImpl.
                HttpUtils.doGet(HttpConstants.URL_CHECK_VERIFY_CODE_WITHOUT_LOGIN+"?type="+(type==3?2:type)+"&verifyCode="+Uri.encode(verifyCodeEdit.getText().toString())+"&mobile="+Uri.encode(phoneNumEdit.getText().toString()),FindBackPwdActivity.this);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getVerifyCodeText=findViewById(R.id.tv_get_verify_code);
        getVerifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phoneNumEdit.getText().toString().length()<11){
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Blocks repeat taps while a countdown runs, because both the counter and the
                // timer must be idle.
                if(countDownTime<=0 && timer==null){
                    countDownTime=COUNT_DOWN_MAX_TIME;
                    getVerifyCodeText.setText(countDownTime+"秒后重试");
                    verifyCodeEdit.requestFocus();
                    isSendVerifyCode = true;
                    GetVerifyCodeBean getVerifyCodeBean=new GetVerifyCodeBean();
                    getVerifyCodeBean.setMobile(phoneNumEdit.getText().toString());
                    // The same 3-to-2 mapping as the check request, so code request and check
                    // agree on type.
                    getVerifyCodeBean.setType(type==3?2:type);
                    HttpUtils.doPost(HttpConstants.URL_GET_VERIFY_CODE,getVerifyCodeBean,FindBackPwdActivity.this);

                    timer=new Timer();
                    // The first tick has a delay of 0, so it fires at once: 60 becomes 59, and
                    // after 59 more ticks, about a minute later, the counter reaches 0 and the
                    // label resets. TimerTask runs on the Timer's own thread, which is why it only
                    // posts to handler.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    },0,1000);

                }
            }
        });
    }

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main looper. Message 1 is a countdown tick, 100 is a toast of msg.obj, and 300101 disables
     * submit.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                countDownTime--;
                if(countDownTime<=0){
                    // Cancelling and nulling the timer reopens the guard on the get-code tap.
                    if(timer!=null) timer.cancel();
                    timer=null;
                    getVerifyCodeText.setText("获取验证码");
                }else{
                    getVerifyCodeText.setText(countDownTime+"秒后重试");
                }
            }else if(msg.what==100){//toast
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }else if(msg.what==300101){
                btnCommit.setEnabled(false);
                btnCommit.setBackgroundResource(R.drawable.btn_corner_gray_bg);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks after the screen is gone.
        if(timer!=null){
            timer.cancel();
            timer=null;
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
    public void onGetVerifyCodeFailure(int errCode, String msg) {
        // For this error code the button is greyed and disabled, and the server's message is shown
        // as well.
        if(errCode==300101){
            handler.sendEmptyMessage(300101);
        }
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onCheckVerifyCodeSuccess(boolean isSame) {
        if(isSame) {
            Bundle bundle = new Bundle();
            bundle.putString("mobile", phoneNumEdit.getText().toString());
            bundle.putString("verifyCode", verifyCodeEdit.getText().toString());
            bundle.putInt("type",type);
            // Passes the unmapped type, so the next screen can still tell registration from reset
            // and change. This callback calls startActivityForResult directly rather than through
            // handler.
            startActivityForResult(new Intent(getApplicationContext(), SetNewPwdActivity.class).putExtras(bundle), 1);
        }else{
            Message message = new Message();
            message.what = 100;
            message.obj = "验证码不正确";
            handler.sendMessage(message);
        }
    }

    @Override
    public void onCheckVerifyCodeFailure(String errMsg) {
        Message message = new Message();
        message.what = 100;
        message.obj = errMsg;
        handler.sendMessage(message);
    }
}
