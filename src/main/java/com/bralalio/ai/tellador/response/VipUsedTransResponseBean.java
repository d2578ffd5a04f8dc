/*
 * Extends BaseResponseBean with a data field holding a VipUsedTransGroupBean payload.
 */
package com.bralalio.ai.tellador.response;

public class VipUsedTransResponseBean extends BaseResponseBean {

    private VipUsedTransGroupBean data;

    public VipUsedTransGroupBean getData() {
        return data;
    }

    public void setData(VipUsedTransGroupBean data) {
        this.data = data;
    }
}
