/*
 * Extends BaseResponseBean with a data field holding a VipOrderPageGroupBean payload.
 */
package com.bralalio.ai.tellador.response;

public class VipOrderPageResponseBean extends BaseResponseBean {

    private VipOrderPageGroupBean data;

    public VipOrderPageGroupBean getData() {
        return data;
    }

    public void setData(VipOrderPageGroupBean data) {
        this.data = data;
    }
}
