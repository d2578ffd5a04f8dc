/*
 * Extends BaseResponseBean with a data field holding a MsgListPageBean.
 */
package com.bralalio.ai.tellador.response;

public class PushMsgListResponseBean extends BaseResponseBean {

    private MsgListPageBean data;

    public MsgListPageBean getData() {
        return data;
    }

    public void setData(MsgListPageBean data) {
        this.data = data;
    }
}
