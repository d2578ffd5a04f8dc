/*
 * Signs users in by phone and password or through WeChat authorization, then routes them to the
 * next screen. Password login posts a LoginRequestBean. WeChat login authorizes through
 * JShareInterface, fetches the user info and posts its raw JSON as a ThirdLoginBean. Server
 * callbacks tag the device in JPush with the user id and post messages to handler. Handler opens
 * MainActivity when the Bluetooth agent is connected, or PenHelpTipsActivity for request 1
 * otherwise. An unbound WeChat account goes to ThirdLoginBindAccountActivity. Registration runs
 * FindBackPwdActivity in type 1 under request 10, and a second back press within 2 seconds closes
 * the screen.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.wechat.Wechat;
import cn.jpush.android.api.JPushInterface;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.request.LoginRequestBean;
import com.bralalio.ai.tellador.request.ThirdLoginBean;
import com.bralalio.ai.tellador.response.LoginResponseBean;
import com.bralalio.ai.tellador.responseImpl.LoginImpl;
import com.bralalio.ai.tellador.responseImpl.ThirdLoginImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends BaseActivity implements LoginImpl, ThirdLoginImpl{

    private ImageView deleteBtn, showPwdBtn;
    private boolean isShowPwd = false;
    private EditText passwordEdit;
    private EditText mobileEdit;
    /**
     * Latest WeChat login response; onThirdLoginSuccess writes it, and handler message 11 and the
     * bind screen read it.
     */
    private LoginResponseBean thirdLoginResponseBean;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2 from the help-tips screen (request 1) means the user is ready for MainActivity.
        if(requestCode==1){
            if(resultCode==2){
                Log.d("zhouq", "loginActivity requestCode==1 && resultCode==2");
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }else if(requestCode==10){//注册成功
            if(resultCode==20){
                Log.d("zhouq", "login userInfo id:" + App.getUserInfoData(getApplicationContext()).getId());
                SharedPreferenceUtils.setHelpTipsIdx(getApplicationContext(), 0);
                startActivityForResult(new Intent(getApplicationContext(), PenHelpTipsActivity.class), 1);
            }
        }else if(requestCode == 2){
            if(App.getUserInfoData(getApplicationContext()).isHasBind()) {
                startActivityForResult(new Intent(getApplicationContext(), PenHelpTipsActivity.class), 1);
            }else{
                Toast.makeText(getApplicationContext(), "微信登录需要绑定手机号", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init(){
        deleteBtn = findViewById(R.id.iv_input_delete);
        showPwdBtn = findViewById(R.id.iv_show_pwd_status);
        passwordEdit = findViewById(R.id.et_password);
        mobileEdit = findViewById(R.id.et_mobile_phone_num);
        // Prefills the phone number that doLogin saved on the previous attempt.
        mobileEdit.setText(SharedPreferenceUtils.getLoginUsername(getApplicationContext()));
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.getText().clear();
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon only while the password is non-empty.
                if (s.length() > 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between masked and plain password text and swaps the icon to match;
                // isShowPwd starts false.
                if (isShowPwd) {
                    isShowPwd = false;
                    showPwdBtn.setImageResource(R.mipmap.undisplay);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                } else {
                    isShowPwd = true;
                    showPwdBtn.setImageResource(R.mipmap.display);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }
            }
        });
        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 10 pairs with the result-20 branch in onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), FindBackPwdActivity.class).putExtra("type", 1),10);
            }
        });
        findViewById(R.id.tv_find_back_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request code, so nothing comes back here when it finishes.
                startActivity(new Intent(getApplicationContext(), FindBackPwdActivity.class).putExtra("type", 2));
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action hides the soft keyboard, then logs in the same way as
                // the button; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // peekDecorView returns null if the window has no decor yet, so the keyboard
                    // is only hidden when there is one.
                    View view = getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    doLogin();
                    return true;
                }
                return false;
            }
        });
//第三方登录
        findViewById(R.id.layout_wechat_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("zhouq", "layout_wechat_login onClick");
                // Skips authorization when WeChat is already authorized and goes straight to the
                // user-info step (message 200).
                if (JShareInterface.isAuthorize(Wechat.Name)) {
                    handler.sendEmptyMessage(200);
                } else {
                    Log.d("zhouq", "JShareInterface.authorize");
                    JShareInterface.authorize(Wechat.Name, new AuthListener() {
                        @Override
                        public void onComplete(Platform platform, int i, BaseResponseInfo baseResponseInfo) {
                            Log.d("zhouq", "JShareInterface.authorize.onComplete");
                            handler.sendEmptyMessage(200);
                        }

                        @Override
                        public void onError(Platform platform, int i, int errorCode, Throwable throwable) {
                            Log.d("zhouq", "JShareInterface.authorize.onError " + i + " " + errorCode);
                            // Only error 40009 produces a visible message (message -100); other
                            // errors are only logged.
                            if (errorCode == 40009) {
                                handler.sendEmptyMessage(-100);
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            //用户主动取消。
                            Log.d("zhouq", "JShareInterface.authorize.onCancel");
                        }
                    });
                }
            }
        });
    }

    private void doLogin(){
        // Only lengths are checked, in order: the phone needs at least 11 characters and the
        // password at least 6, so "12345" is rejected.
        if(mobileEdit.getText().toString().length()<11){
            Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(passwordEdit.getText().toString().length()<6){
            Toast.makeText(getApplicationContext(), "请输入正确的密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The username is saved before the request, so the next launch prefills it even if this
        // login fails.
        SharedPreferenceUtils.saveLoginUsername(getApplicationContext(),mobileEdit.getText().toString());
        LoginRequestBean loginRequestBean=new LoginRequestBean();
        loginRequestBean.setMobile(mobileEdit.getText().toString());
        loginRequestBean.setPassword(passwordEdit.getText().toString());
        HttpUtils.doPost(HttpConstants.URL_LOGIN,loginRequestBean,LoginActivity.this);
    }

    @Override
    public void onLoginSuccess(LoginResponseBean loginResponseBean) {//登录成功
        Log.i("zhouq","onLoginSuccess");
        // Stores the returned user data and clears App's held user info, then tags the device in
        // JPush with the user id and hands navigation to message 10.
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(),loginResponseBean.getData());
        App.clearUserInfo();
        Set<String> tagsList = new HashSet<>();
        tagsList.add(loginResponseBean.getData().getId());
        JPushInterface.setTags(getApplicationContext(),0, tagsList);
        handler.sendEmptyMessage(10);
    }

    @Override
    public void onLoginFailure(String errMsg) {//登录失败
        Message message = new Message();
        message.what = 100;
        message.obj = errMsg;
        handler.sendMessage(message);
    }


    /**
     * Handler on the main looper. 100 shows msg.obj as a toast, 200 fetches WeChat user info, and
     * -100 shows the WeChat-client toast. 10 routes after a password login, and 11 routes after a
     * WeChat login.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {//toast
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 200) {//wx_login
                Log.d("zhouq", "JShareInterface.getUserInfo");
                JShareInterface.getUserInfo(Wechat.Name, new AuthListener() {
                    @Override
                    public void onComplete(Platform platform, int i, BaseResponseInfo baseResponseInfo) {
                        Log.d("zhouq", "action:" + i);
                        // Proceeds only when the action code is 8 and the response is a UserInfo;
                        // anything else is ignored without a message.
                        if (i == 8) {
                            if (baseResponseInfo instanceof UserInfo) {
                                String originData = baseResponseInfo.getOriginData();
                                Log.d("zhouq", "originData received");
                                UserInfo userInfo = (UserInfo) baseResponseInfo;
                                Log.d("zhouq", "openid:" + userInfo.getOpenid());
                                // The raw JSON from WeChat is parsed by Gson into ThirdLoginBean,
                                // so the bean's fields must match that JSON. The reply comes back
                                // through ThirdLoginImpl.
                                ThirdLoginBean thirdLoginBean = App.getGson().fromJson(originData, ThirdLoginBean.class);
                                HttpUtils.doPost(HttpConstants.URL_THIED_LOGIN, thirdLoginBean, LoginActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Platform platform, int i, int errorCode, Throwable throwable) {
                        Log.d("zhouq", "JShareInterface.getUserInfo " + i + " " + errorCode);
                        if (errorCode == 40009) {
                            handler.sendEmptyMessage(-100);
                        }
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        //用户主动取消。
                        Log.d("zhouq", "JShareInterface.getUserInfo");
                    }
                });
            } else if (msg.what == -100) {
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if(msg.what==10){
                // With a connected Bluetooth agent the user goes straight to MainActivity and this
                // screen closes. Otherwise the help tips open under request 1.
                if (App.getBleAgent().isBtConnected()) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), PenHelpTipsActivity.class), 1);
                }
            }else if(msg.what == 11){//去绑定
                LoginResponseBean loginResponseBean = (LoginResponseBean) msg.obj;
                // A bound account saves the WeChat response as the current user, then takes the
                // same route as message 10.
                if(loginResponseBean.getData().isHasBind()) {
                    if(thirdLoginResponseBean!=null) {
                        SharedPreferenceUtils.saveUserInfo(getApplicationContext(), thirdLoginResponseBean.getData());
                        App.clearUserInfo();
                    }
                    if (App.getBleAgent().isBtConnected()) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        startActivityForResult(new Intent(getApplicationContext(), PenHelpTipsActivity.class), 1);
                    }
                }else{
                    // An unbound account hands the response to the bind screen through a static
                    // field. Its token is copied onto App's user info, and the bind screen starts
                    // under request 2.
                    ThirdLoginBindAccountActivity.thirdLoginResponseBean=thirdLoginResponseBean;
                    App.getUserInfoData(getApplicationContext()).setToken( thirdLoginResponseBean.getData().getToken());
                    startActivityForResult(new Intent(getApplicationContext(), ThirdLoginBindAccountActivity.class), 2);
                }
            }
        }
    };


    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;

    public void exit() {
        // A press at t shows the toast and records t. A press at t+1500 finishes the screen, while
        // one at t+2500 shows the toast again and records the new time.
        if((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public void onThirdLoginSuccess(LoginResponseBean loginResponseBean) {
        Log.i("zhouq", "onThirdLoginSuccess");
        // Stored before message 11 is sent, because that branch reads this field as well as
        // msg.obj.
        thirdLoginResponseBean=loginResponseBean;
        Set<String> tagsList = new HashSet<>();
        tagsList.add(loginResponseBean.getData().getId());
        JPushInterface.setTags(getApplicationContext(),0, tagsList);
        Message message = new Message();
        message.what = 11;
        message.obj = loginResponseBean;
        handler.sendMessage(message);
    }

    @Override
    public void onThirdLoginFailure(String errMsg) {
        Message message = new Message();
        message.what = 100;
        message.obj = errMsg;
        handler.sendMessage(message);
    }
}
