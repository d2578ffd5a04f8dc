/*
 * Callbacks: register success delivers a LoginResponseBean, the same type login uses.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.LoginResponseBean;

public interface RegisterImpl extends BaseImpl{
    void onRegisterSuccess(LoginResponseBean data);
    void onRegisterFailure(String des);
}
