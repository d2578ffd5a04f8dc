/*
 * Extends BaseResponseBean with a data field holding a VerifyYouhuiCodeBean payload.
 */
package com.bralalio.ai.tellador.response;

public class VerifyYouhuiCodeResponseBean extends BaseResponseBean {

    private VerifyYouhuiCodeBean data;

    public VerifyYouhuiCodeBean getData() {
        return data;
    }

    public void setData(VerifyYouhuiCodeBean data) {
        this.data = data;
    }
}
