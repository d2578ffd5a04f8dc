/*
 * Callbacks: message list success delivers a PushMsgListResponseBean, failure a description
 * string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.PushMsgListResponseBean;

public interface PushMsgListImpl extends BaseImpl {
    void onGetMsgListSuccess(PushMsgListResponseBean data);
    void onGetMsgListFailure(String desc);
}
