/*
 * Extends BaseResponseBean with a data field holding a MyFeedbackGroup payload.
 */
package com.bralalio.ai.tellador.response;

public class MyFeedBackResponseBean extends BaseResponseBean{

    private MyFeedbackGroup data;

    public MyFeedbackGroup getData() {
        return data;
    }

    public void setData(MyFeedbackGroup data) {
        this.data = data;
    }
}
