/*
 * Callbacks: my feedback list success delivers one MyFeedbackGroup, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.MyFeedbackGroup;

public interface MyFeedBackListImpl extends BaseImpl{
    void onMyFeedBackListSuccess(MyFeedbackGroup data);
    void onMyFeedBackListFailure(String des);
}
