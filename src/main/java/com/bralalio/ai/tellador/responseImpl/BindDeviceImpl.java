/*
 * Result callbacks: bind device success without data, or failure with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface BindDeviceImpl extends BaseImpl{

    void onBindDeviceSuccess();
    void onBindDeviceFailure(String des);

}
