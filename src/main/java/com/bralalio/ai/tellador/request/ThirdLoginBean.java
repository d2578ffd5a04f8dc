package com.bralalio.ai.tellador.request;

/**
 * Body of /api/login/thirdLogin, filled by Gson from WeChat's user info JSON.
 */
public class ThirdLoginBean extends BaseRequestBean {

    private String openid;
    private String unionid;
    private String nickname;
    private String headimgurl;
}
