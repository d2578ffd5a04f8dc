/*
 * Extends BaseResponseBean with data holding a VipConfigGroupBean and its android list.
 */
package com.bralalio.ai.tellador.response;

public class VipConfigResponseBean extends BaseResponseBean {

    private VipConfigGroupBean data;

    public VipConfigGroupBean getData() {
        return data;
    }

    public void setData(VipConfigGroupBean data) {
        this.data = data;
    }
}
