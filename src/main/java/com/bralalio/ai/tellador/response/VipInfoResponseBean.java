/*
 * Extends BaseResponseBean with a data field holding a VipInfoBean.
 */
package com.bralalio.ai.tellador.response;

public class VipInfoResponseBean extends BaseResponseBean {

    private VipInfoBean data;

    public VipInfoBean getData() {
        return data;
    }

    public void setData(VipInfoBean data) {
        this.data = data;
    }
}
