/*
 * Request body that links a WeChat identity, given by nickname, openid and unionid, to the current
 * account. It has setters but no getters, so its fields are read only by a serializer that reads
 * them directly.
 */
package com.bralalio.ai.tellador.request;

/**
 * Body of /api/user/bindWx.
 */
public class BindWechatRequestBean extends BaseRequestBean {

    private String nickName;
    private String openid;
    private String unionid;

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }
}
