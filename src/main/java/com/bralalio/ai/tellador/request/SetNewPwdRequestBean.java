/*
 * A single write-only body shared by three endpoints. The caller fills in the mobile number, the
 * verification code and the new password before the request goes out.
 */
package com.bralalio.ai.tellador.request;

/**
 * Body of /api/register, /api/user/forgetPwd and /api/user/modifyPwd.
 */
public class SetNewPwdRequestBean extends BaseRequestBean {

    private String mobile;
    private String verifyCode;
    private String password;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
