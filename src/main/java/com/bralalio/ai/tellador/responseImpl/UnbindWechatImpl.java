/*
 * Callbacks: unbind wechat succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface UnbindWechatImpl extends BaseImpl{
    void onUnbindWechatSuccess();
    void onUnbindWechatFailure(String des);
}
