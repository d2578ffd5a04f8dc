/*
 * Callbacks: success hands over a token string, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface GetAliToenImpl extends BaseImpl {
    void onGetAliToenSuccess(String token);
    void onGetAliToenFail(String des);
}
