package com.bralalio.ai.tellador.request;

/**
 * Body of /api/verifyCode; type 1 register, 2 password, 3 bind mobile, 5 unlock, 6 old mobile.
 */
public class GetVerifyCodeBean extends BaseRequestBean {

    private String mobile;
    private int type;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setType(int type) {
        this.type = type;
    }
}
