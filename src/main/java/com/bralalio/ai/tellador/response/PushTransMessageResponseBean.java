/*
 * Extends BaseResponseBean with a data field holding a PushTransMessageBean payload.
 */
package com.bralalio.ai.tellador.response;

public class PushTransMessageResponseBean extends BaseResponseBean {

    private PushTransMessageBean data;

    public PushTransMessageBean getData() {
        return data;
    }

    public void setData(PushTransMessageBean data) {
        this.data = data;
    }
}
