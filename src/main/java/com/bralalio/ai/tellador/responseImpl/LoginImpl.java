/*
 * Callbacks: login success delivers a LoginResponseBean, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.LoginResponseBean;

public interface LoginImpl extends BaseImpl{
    void onLoginSuccess(LoginResponseBean data);
    void onLoginFailure(String des);
}
