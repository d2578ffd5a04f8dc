/*
 * Extends BaseResponseBean with a data field holding a SaveUserPayOrderBean payload.
 */
package com.bralalio.ai.tellador.response;

public class SaveUserPayOrderResponseBean extends BaseResponseBean {

    private SaveUserPayOrderBean data;

    public SaveUserPayOrderBean getData() {
        return data;
    }

    public void setData(SaveUserPayOrderBean data) {
        this.data = data;
    }
}
