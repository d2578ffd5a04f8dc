package com.bralalio.ai.tellador.response;

/**
 * The profile as saved by user/modifyInfo.
 */
public class EditUserInfoData {

    private String nickName;
    private String avatarUrl;

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
