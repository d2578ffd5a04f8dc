/*
 * Callbacks: ModifyPwd succeeds without data or fails with a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface ModifyPwdImpl extends BaseImpl{
    void onModifyPwdSuccess();
    void onModifyPwdFailure(String des);
}
