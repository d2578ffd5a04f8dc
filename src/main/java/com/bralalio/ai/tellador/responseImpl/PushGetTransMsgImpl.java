/*
 * Callbacks: pushed trans message success delivers a PushTransMessageBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.PushTransMessageBean;

public interface PushGetTransMsgImpl extends BaseImpl{
    void onPushGetTransMsgSuccess(PushTransMessageBean data);
    void onPushGetTransMsgFailure(String des);

}
