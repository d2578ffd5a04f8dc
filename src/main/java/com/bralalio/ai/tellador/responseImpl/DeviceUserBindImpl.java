/*
 * Callbacks: success delivers DeviceUserBindData, failure a description, network errors via
 * BaseImpl.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.DeviceUserBindData;

public interface DeviceUserBindImpl extends BaseImpl{
    void onDeviceUserBindSuccess(DeviceUserBindData data);
    void onDeviceUserBindFailure(String des);

}
