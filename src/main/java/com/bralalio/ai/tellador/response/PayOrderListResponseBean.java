/*
 * Extends BaseResponseBean with a data field holding a PayOrderListGroupBean payload.
 */
package com.bralalio.ai.tellador.response;

public class PayOrderListResponseBean extends BaseResponseBean {

    private PayOrderListGroupBean data;

    public PayOrderListGroupBean getData() {
        return data;
    }

    public void setData(PayOrderListGroupBean data) {
        this.data = data;
    }
}
