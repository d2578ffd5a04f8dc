/*
 * Write-only body that binds a mobile number to the current account, with a verification code that
 * the server checks.
 */
package com.bralalio.ai.tellador.request;

/**
 * Body of /api/user/bind.
 */
public class ThirdBindMobileBean extends BaseRequestBean {

    private String mobile;
    private String verifyCode;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
