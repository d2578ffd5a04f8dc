/*
 * Callbacks: verify-code check success carries a boolean, failure carries a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface CheckVerifyCodeImpl extends BaseImpl {

    void onCheckVerifyCodeSuccess(boolean data);
    void onCheckVerifyCodeFailure(String des);

}
