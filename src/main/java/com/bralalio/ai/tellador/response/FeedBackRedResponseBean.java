/*
 * Extends BaseResponseBean with a data field holding a FeedBackRedData payload.
 */
package com.bralalio.ai.tellador.response;

public class FeedBackRedResponseBean extends BaseResponseBean {

    private FeedBackRedData data;

    public FeedBackRedData getData() {
        return data;
    }

    public void setData(FeedBackRedData data) {
        this.data = data;
    }
}
