/*
 * Callbacks: success carries no data; failure carries an int error code and description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface GetVerifyCodeImpl extends BaseImpl{

    void onGetVerifyCodeSuccess();
    void onGetVerifyCodeFailure(int errCode,String des);
}
