package com.bralalio.ai.tellador.response;

/**
 * The WeChat user info JSON, as far as the bind reads it.
 */
public class WechatOriginDataBean {

    private String nickname;
    private String openid;
    private String unionid;

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }
}
