/*
 * One password form serves three flows, chosen by the "type" extra. After the checks in the submit
 * handler, it posts to the register, modify-password or forgot-password endpoint. The result comes
 * back through the RegisterImpl or ModifyPwdImpl callbacks, which set the result code and close
 * the screen on the UI thread.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.request.SetNewPwdRequestBean;
import com.bralalio.ai.tellador.response.LoginResponseBean;
import com.bralalio.ai.tellador.responseImpl.ModifyPwdImpl;
import com.bralalio.ai.tellador.responseImpl.RegisterImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

/**
 * 设置新密码。extras: mobile, verifyCode (AccountAndSecurityActivity passes none; the code is then
 * VerifyCodeCheckActivity.verifyCode), type 1 注册 / 2 忘记密码 / 3 修改密码.
 * Type 1 registers and returns 2 with the user saved; types 2 and 3 return 3.
 */
public class SetNewPwdActivity extends BaseActivity implements RegisterImpl, ModifyPwdImpl {

    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private String mobile;
    private String verifyCode;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_pwd);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mobile = bundle.getString("mobile");
            // If "verifyCode" is absent or null, the static VerifyCodeCheckActivity.verifyCode is
            // read at this moment, so it must already be set before this screen opens.
            verifyCode = bundle.getString("verifyCode", VerifyCodeCheckActivity.verifyCode);
            // With no extras, type stays 0 and submit takes the forgot-password branch.
            type = bundle.getInt("type");
        }
        // Only registration changes the title; the other types keep the layout's text.
        if (type == 1) {
            ((TextView) findViewById(R.id.tv_title_tips)).setText("设置登录密码");
        }
        passwordEdit = findViewById(R.id.et_password);
        passwordAgainEdit = findViewById(R.id.et_password_again);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is not trimmed, so spaces count toward its length.
                String password = passwordEdit.getText().toString();
                // The checks run in this order: empty, then shorter than 6, then mismatch. Only
                // the first failure is shown. For example, "12345" is rejected for length before
                // the two boxes are compared.
                if (password.length() < 1) {
                    Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() < 6) {
                    Toast.makeText(getApplicationContext(), "密码不能少于6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!password.equals(passwordAgainEdit.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                SetNewPwdRequestBean setNewPwdRequestBean = new SetNewPwdRequestBean();
                setNewPwdRequestBean.setMobile(mobile);
                setNewPwdRequestBean.setVerifyCode(verifyCode);
                setNewPwdRequestBean.setPassword(password);
                // Registration and forgot-password post without authentication. Type 3 uses
                // doPostAuth, which needs the current login.
                if (type == 1) {
                    HttpUtils.doPost(HttpConstants.URL_REGISTER, setNewPwdRequestBean, SetNewPwdActivity.this);
                } else if (type == 3) {
                    HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_MODIFY_PWD, setNewPwdRequestBean, SetNewPwdActivity.this);
                } else {
                    HttpUtils.doPost(HttpConstants.URL_FORGET_PWD, setNewPwdRequestBean, SetNewPwdActivity.this);
                }
            }
        });
    }

    @Override
    public void onRegisterSuccess(LoginResponseBean data) {
        // The mobile becomes the remembered login name, and the returned user data is saved as the
        // profile.
        SharedPreferenceUtils.saveLoginUsername(getApplicationContext(), mobile);
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(), data.getData());
        App.clearUserInfo();
        runOnUi(() -> {
            setResult(2);
            finish();
        });
    }

    @Override
    public void onRegisterFailure(String des) {
        runOnUi(() -> Toast.makeText(getApplicationContext(), des, Toast.LENGTH_SHORT).show());
    }

    /**
     * No data is kept here; only the result code and closing of the screen follow.
     */
    @Override
    public void onModifyPwdSuccess() {
        runOnUi(() -> {
            setResult(3);
            finish();
        });
    }

    @Override
    public void onModifyPwdFailure(String des) {
        // The error text is shown as is, and the screen stays open for another try.
        runOnUi(() -> Toast.makeText(getApplicationContext(), des, Toast.LENGTH_SHORT).show());
    }
}
