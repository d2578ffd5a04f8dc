/*
 * Mutable copy of the signed-in user. The setters let screens update single fields of the cached
 * object, after which it can be stored again as a whole.
 */
package com.bralalio.ai.tellador.response;

/**
 * The logged-in user; stored whole as JSON in the prefs. hasBind is false until a mobile is bound.
 */
public class UserInfoData {

    /**
     * id alone has no setter, so it changes only when the whole object is read again from JSON.
     */
    private String id;
    private String token;
    private String mobile;
    private String nickName;
    private String avatarUrl;
    private String wxNickName;
    private boolean hasBind;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /**
     * A token set here lives only on this object; the stored copy keeps the old value until the
     * object is saved again.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * nickName and avatarUrl match the fields of EditUserInfoData, so a profile returned after
     * saving can be copied in through these two setters.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getWxNickName() {
        return wxNickName;
    }

    public void setWxNickName(String wxNickName) {
        this.wxNickName = wxNickName;
    }

    public boolean isHasBind() {
        return hasBind;
    }

    public void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
    }
}
