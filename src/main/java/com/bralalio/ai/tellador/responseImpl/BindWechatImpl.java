/*
 * Result callbacks: bind wechat success without data, or failure with description text.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface BindWechatImpl extends BaseImpl{
    void onBindWechatSuccess();
    void onBindWechatFailure(String desc);
}
