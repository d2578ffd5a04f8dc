/*
 * Callbacks for the common feedback list: success delivers a list of CommonFeedbackGroup, failure
 * a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.CommonFeedbackGroup;

import java.util.List;

public interface CommonFeedBackListImpl extends BaseImpl {
    void onCommonFeedBackListSuccess(List<CommonFeedbackGroup> data);
    void onCommonFeedBackListFailure(String des);

}
