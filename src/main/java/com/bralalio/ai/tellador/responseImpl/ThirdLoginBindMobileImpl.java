/*
 * Callbacks: third login bind mobile succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface ThirdLoginBindMobileImpl extends BaseImpl{
    void onThirdLoginBindMobileSuccess();
    void onThirdLoginBindMobileFailure(String des);
}
