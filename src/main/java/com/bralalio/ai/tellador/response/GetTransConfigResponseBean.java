/*
 * Extends BaseResponseBean with a data field holding a GetTransConfigBean payload.
 */
package com.bralalio.ai.tellador.response;

public class GetTransConfigResponseBean extends BaseResponseBean {

    private GetTransConfigBean data;

    public GetTransConfigBean getData() {
        return data;
    }

    public void setData(GetTransConfigBean data) {
        this.data = data;
    }
}
