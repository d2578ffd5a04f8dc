/*
 * Callbacks: third login success delivers a LoginResponseBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.LoginResponseBean;

public interface ThirdLoginImpl extends BaseImpl{
    void onThirdLoginSuccess(LoginResponseBean data);
    void onThirdLoginFailure(String des);
}
