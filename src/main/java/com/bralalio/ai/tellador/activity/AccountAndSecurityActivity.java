/*
 * Shows the signed-in user's bound mobile number (masked) and WeChat nickname from the cached
 * UserInfoData, and starts the flows for rebinding the mobile, binding or unbinding WeChat,
 * changing the password and unregistering. Sub-screens are opened with startActivityForResult, and
 * onActivityResult chains them by request/result code pairs. WeChat binding runs as a confirm
 * dialog, then JShareInterface.authorize, then message 200 on the handler, then getUserInfo, then
 * a bind POST whose callbacks land in onBindWechatSuccess or onBindWechatFailure. Those server
 * callbacks update the cached user info in shared preferences and post messages 101 and 301 to the
 * handler, which shows the toasts and updates the labels. originDataBean is the state shared
 * between the getUserInfo callback and onBindWechatSuccess.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.wechat.Wechat;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.ChangeMobileWechatTipDialog;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.request.BindWechatRequestBean;
import com.bralalio.ai.tellador.request.UnbindWechatRequestBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.response.WechatOriginDataBean;
import com.bralalio.ai.tellador.responseImpl.BindWechatImpl;
import com.bralalio.ai.tellador.responseImpl.UnbindWechatImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

/**
 * Account and security page.
 */

public class AccountAndSecurityActivity extends BaseActivity implements UnbindWechatImpl, BindWechatImpl {

    /**
     * Shows the masked mobile number; set in init and again when BindUserMobileActivity returns
     * result 2 for request 22.
     */
    TextView mobileBindStatusText;
    /**
     * Shows the WeChat nickname from the cache, or the text carried by message 301 after a bind or
     * unbind.
     */
    TextView wechatBindStatusText;
    /**
     * Filled in the getUserInfo callback before the bind POST is sent, and read in
     * onBindWechatSuccess; while it is null a bind success changes nothing.
     */
    private WechatOriginDataBean originDataBean;
    /**
     * Dispatches on msg.what: 100 and 101 toast msg.obj, 200 fetches the WeChat profile, -100
     * shows a fixed toast, 301 sets the WeChat label; any other code is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 100){
                Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }else if(msg.what == 200){
                Log.d("devtag", "JShareInterface.getUserInfo");
                // Runs only after authorize has completed, because authorize's onComplete is what
                // posts message 200.
                JShareInterface.getUserInfo(Wechat.Name, new AuthListener() {
                    @Override
                    public void onComplete(Platform platform, int action, BaseResponseInfo baseResponseInfo) {
                        Log.d("devtag", "action:" + action);
                        // Only action code 8 with a UserInfo response continues; any other
                        // combination ends silently.
                        if (action == 8 && baseResponseInfo instanceof  UserInfo) {
                            String originData = ((UserInfo)baseResponseInfo).getOriginData();
                            Log.d("devtag", "originData:" + originData);
                            // With empty origin data no bind request is sent and the user sees no
                            // message.
                            if(!TextUtils.isEmpty(originData)){
                                // Kept in a field so that, once the server confirms,
                                // onBindWechatSuccess can write this nickname into the cache and
                                // the label.
                                originDataBean = App.getGson().fromJson(originData, WechatOriginDataBean.class);

                                BindWechatRequestBean bindWechatRequestBean = new BindWechatRequestBean();
                                bindWechatRequestBean.setNickName(originDataBean.getNickname());
                                bindWechatRequestBean.setOpenid(originDataBean.getOpenid());
                                bindWechatRequestBean.setUnionid(originDataBean.getUnionid());

                                // Passes this activity as the callback, so the result arrives in
                                // onBindWechatSuccess or onBindWechatFailure.
                                HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_BIND_WECHAT, bindWechatRequestBean, AccountAndSecurityActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Platform platform, int action, int errorCode, Throwable error) {
                        Log.d("devtag", "JShareInterface.getUserInfo " + action + " "+errorCode);
                        // Only error code 40009 produces feedback, a fixed toast via message -100;
                        // other errors are only logged.
                        if(errorCode == 40009){
                            handler.sendEmptyMessage(-100);
                        }
                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                        Log.d("devtag", "JShareInterface.getUserInfo");
                    }
                });
            }else if(msg.what == -100){
                Toast.makeText(
                        getApplicationContext(),
                        "\u672a\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef",
                        Toast.LENGTH_SHORT).show();
            }else if(msg.what == 101){
                Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }else if(msg.what == 301){
                // An empty string leaves the label as it was.
                String wechatName = msg.obj.toString();
                if(!TextUtils.isEmpty(wechatName)){
                    wechatBindStatusText.setText(wechatName);
                }
            }
        }
    };

    /**
     * Request/result pairs chain the flows: 11/1 opens SetNewPwdActivity as request 1, 1/3 toasts,
     * 21/1 opens BindUserMobileActivity as request 22, 22/2 refreshes the mobile label, 33/1
     * finishes this screen; any other pair is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == 3){
            Toast.makeText(getApplicationContext(),"\u5bc6\u7801\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show();
        }else if(requestCode == 11 && resultCode == 1){
            Bundle bundle = new Bundle();
            bundle.putString("mobile", App.getUserInfoData(getApplicationContext()).getMobile());
            bundle.putInt("type", 2);
            startActivityForResult(new Intent(getApplicationContext(), SetNewPwdActivity.class).putExtras(bundle), 1);
        }else if(requestCode == 21 && resultCode == 1){
            startActivityForResult(new Intent(getApplicationContext(), BindUserMobileActivity.class), 22);
        }else if(requestCode == 22 && resultCode == 2){
            // Masks the middle four of eleven digits, e.g. 12345678901 becomes 123****8901; text
            // without such a run of digits is shown unchanged.
            mobileBindStatusText.setText(App.getUserInfoData(getApplicationContext()).getMobile().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        }else if(requestCode == 33 && resultCode == 1){
            // Passes result 33 on to this screen's caller before closing, after
            // UnregisterAccountActivity returned 1.
            setResult(33);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_and_security);
        init();
    }

    /**
     * Binds the views, fills both labels from the cached user info and attaches every row's click
     * handler.
     */
    private void init(){

        mobileBindStatusText = (TextView)findViewById(R.id.tv_mobile_bind_status);
        wechatBindStatusText = (TextView)findViewById(R.id.tv_wechat_bind_status);

        // Without a cached mobile the label keeps its layout text.
        if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getMobile())){
            mobileBindStatusText.setText(App.getUserInfoData(getApplicationContext()).getMobile().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        }

        findViewById(R.id.layout_bind_user_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing mobile first goes through the tip dialog and a code check (type 6,
                // request 21); with no mobile, the bind screen opens directly as request 22.
                if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getMobile())){
                    ChangeMobileWechatTipDialog changeMobileWechatTipDialog = new ChangeMobileWechatTipDialog(AccountAndSecurityActivity.this, false, new ChangeMobileWechatTipDialog.OnItemClickdListener() {
                        @Override
                        public void onItemClicked() {
                            startActivityForResult(new Intent(getApplicationContext(), VerifyCodeCheckActivity.class).putExtra("type", 6), 21);
                        }
                    });
                    // The dialog can be closed only through its own controls, not by back or by
                    // touching outside it.
                    changeMobileWechatTipDialog.setCancelable(false);
                    changeMobileWechatTipDialog.setCanceledOnTouchOutside(false);
                    Window window = changeMobileWechatTipDialog.getWindow();
                    window.setGravity (Gravity.BOTTOM);      // show the dialog at the bottom of the screen

                    window.getDecorView().setPadding(0, 0, 0, 0);    // remove the window border
                    WindowManager.LayoutParams lp = window.getAttributes();

                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;   // full screen width
                    lp.horizontalMargin = 0f;
                    window.setAttributes(lp);
                    // The minimum width is set to the display width so the bottom-anchored dialog
                    // spans the screen.
                    window.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    changeMobileWechatTipDialog.show();

                }else{
                    startActivityForResult(new Intent(getApplicationContext(), BindUserMobileActivity.class), 22);
                }
            }
        });

        if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getWxNickName())){
            wechatBindStatusText.setText(App.getUserInfoData(getApplicationContext()).getWxNickName());
        }

        findViewById(R.id.layout_bind_wechat_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("devtag", "App.getUserInfoData(getApplicationContext()).getWxNickName():" + App.getUserInfoData(getApplicationContext()).getWxNickName());
                // A non-empty cached nickname counts as bound, so the tap offers unbind; otherwise
                // it asks to bind.
                if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getWxNickName())){

                    ChangeMobileWechatTipDialog changeMobileWechatTipDialog = new ChangeMobileWechatTipDialog(AccountAndSecurityActivity.this, true, new ChangeMobileWechatTipDialog.OnItemClickdListener() {
                        @Override
                        public void onItemClicked() {
                            // No fields are set on the request bean before it is posted.
                            UnbindWechatRequestBean unbindWechatRequestBean = new UnbindWechatRequestBean();
                            HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_UNBIND_WECHAT, unbindWechatRequestBean, AccountAndSecurityActivity.this);
                        }
                    });
                    changeMobileWechatTipDialog.setCancelable(false);
                    changeMobileWechatTipDialog.setCanceledOnTouchOutside(false);
                    Window window = changeMobileWechatTipDialog.getWindow();
                    window.setGravity (Gravity.BOTTOM);      // show the dialog at the bottom of the screen

                    window.getDecorView().setPadding(0, 0, 0, 0);    // remove the window border
                    WindowManager.LayoutParams lp = window.getAttributes();

                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;   // full screen width
                    lp.horizontalMargin = 0f;
                    window.setAttributes(lp);
                    window.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    changeMobileWechatTipDialog.show();
                }else{
                    // Passed as an empty dialog title.
                    String ts = "";
                    CommonAlertDialog commonAlertDialog = new CommonAlertDialog(AccountAndSecurityActivity.this, ts,
                            "\u60a8\u786e\u5b9a\u8981\u7ed1\u5b9a\u5fae\u4fe1\u5417?",
                            new CommonAlertDialog.OnOKClickListener() {
                                @Override
                                public void onClick() {
                                    Log.d("devtag", "JShareInterface.authorize");
                                    // The result arrives asynchronously; onComplete only posts
                                    // message 200, so the profile fetch starts from the handler.
                                    JShareInterface.authorize(Wechat.Name, new AuthListener() {
                                        @Override
                                        public void onComplete(Platform platform, int action, final BaseResponseInfo baseResponseInfo) {
                                            // the authorize response carries access tokens, so it is not logged
                                            Log.d("devtag", "JShareInterface.authorize.onComplete");
                                            handler.sendEmptyMessage(200);
                                        }

                                        @Override
                                        public void onError(Platform platform, int action, int errorCode, Throwable error) {
                                            Log.d("devtag", "JShareInterface.authorize.onError "+ action + " " +errorCode);
                                            // As in the profile fetch, only 40009 reaches the
                                            // user, as a toast.
                                            if(errorCode == 40009){
                                                handler.sendEmptyMessage(-100);
                                            }
                                        }

                                        @Override
                                        public void onCancel(Platform platform, int action) {
                                            Log.d("devtag", "JShareInterface.authorize.onCancel");
                                        }
                                    });
                                }
                            });

                    commonAlertDialog.show();
                }
            }
        });

        // back
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // change password
        findViewById(R.id.layout_edit_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ts = "";

                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(AccountAndSecurityActivity.this, ts,
                        "\u786e\u5b9a\u8981\u8fdb\u884c\u5bc6\u7801\u4fee\u6539\u5417\uff1f",
                        new CommonAlertDialog.OnOKClickListener() {
                            @Override
                            public void onClick() {
                                // A passed check returns result 1 for request 11, which
                                // onActivityResult turns into the new-password screen.
                                startActivityForResult(new Intent(getApplicationContext(), VerifyCodeCheckActivity.class).putExtra("type", 2), 11);
                            }
                        });

                commonAlertDialog.show();
            }
        });
        // unregister account
        findViewById(R.id.layout_unregister_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Result 1 for request 33 makes this screen return 33 and close.
                startActivityForResult(new Intent(getApplicationContext(), UnregisterAccountActivity.class), 33);

            }
        });
    }

    /**
     * Clears the nickname in the cached user info and saves it to shared preferences before
     * calling App.clearUserInfo, then posts a toast and resets the label via the handler.
     */
    @Override
    public void onUnbindWechatSuccess() {

        UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
        userInfoData.setWxNickName(null);
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(), userInfoData);

        App.clearUserInfo();

        // Both messages go to the handler, which toasts the first and puts the second's fixed text
        // into the WeChat label.
        Message message = new Message();
        message.what = 101;
        message.obj = "\u5fae\u4fe1\u89e3\u7ed1\u6210\u529f";
        handler.sendMessage(message);

        Message msgWechat = new Message();
        msgWechat.what = 301;
        msgWechat.obj = "\u672a\u7ed1\u5b9a";
        handler.sendMessage(msgWechat);
    }

    @Override
    public void onUnbindWechatFailure(String msg) {
        Message message = new Message();
        message.what = 101;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Writes the nickname from originDataBean into the cached user info, saves it, calls
     * App.clearUserInfo, then posts a toast and the nickname for the label.
     */
    @Override
    public void onBindWechatSuccess() {
        Log.i("devtag", "====onBindWechatSuccess====");
        // If no profile was parsed, the success is dropped without a toast or a cache change.
        if(originDataBean != null) {

            UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
            userInfoData.setWxNickName(originDataBean.getNickname());
            SharedPreferenceUtils.saveUserInfo(getApplicationContext(), userInfoData);

            App.clearUserInfo();

            Message message = new Message();
            message.what = 101;
            message.obj = "\u5fae\u4fe1\u7ed1\u5b9a\u6210\u529f";
            handler.sendMessage(message);

            Message msgWechat = new Message();
            msgWechat.what = 301;
            msgWechat.obj = originDataBean.getNickname();
            handler.sendMessage(msgWechat);
        }
    }

    @Override
    public void onBindWechatFailure(String msg) {
        Message message = new Message();
        message.what = 101;
        message.obj = msg;
        handler.sendMessage(message);
    }
}
