/*
 * Request body for logging in with a mobile number and password. It is write-only, so its field
 * names are the keys sent when it is serialized.
 */
package com.bralalio.ai.tellador.request;

/**
 * Body of /api/login.
 */
public class LoginRequestBean extends BaseRequestBean {

    private String mobile;
    private String password;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
