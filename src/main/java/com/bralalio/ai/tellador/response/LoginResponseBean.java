package com.bralalio.ai.tellador.response;

/**
 * Reply of login, WeChat login and register; data is the user, null until set.
 */
public class LoginResponseBean extends BaseResponseBean {

    private UserInfoData data;

    public UserInfoData getData() {
        return data;
    }
}
