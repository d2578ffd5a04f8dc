package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One page of push messages; fewer than the page size means the last page.
 */
public class MsgListPageBean {

    private List<PushMsgBean> dataResult;

    public List<PushMsgBean> getDataResult() {
        return dataResult;
    }
}
