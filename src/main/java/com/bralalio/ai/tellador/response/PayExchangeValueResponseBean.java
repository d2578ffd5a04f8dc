/*
 * Extends BaseResponseBean with data holding one PayExchangeGroupItemBean.
 */
package com.bralalio.ai.tellador.response;

public class PayExchangeValueResponseBean extends BaseResponseBean {

    private PayExchangeGroupItemBean data;

    public PayExchangeGroupItemBean getData() {
        return data;
    }

    public void setData(PayExchangeGroupItemBean data) {
        this.data = data;
    }
}
