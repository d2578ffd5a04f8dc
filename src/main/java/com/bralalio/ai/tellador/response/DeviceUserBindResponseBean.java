/*
 * Extends BaseResponseBean with a data field holding a DeviceUserBindData payload.
 */
package com.bralalio.ai.tellador.response;

public class DeviceUserBindResponseBean extends BaseResponseBean {

    private DeviceUserBindData data;

    public DeviceUserBindData getData() {
        return data;
    }

    public void setData(DeviceUserBindData data) {
        this.data = data;
    }
}
