package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One page of the user's own feedback.
 */
public class MyFeedbackGroup {

    private List<MyFeedbackData> dataResult;

    public List<MyFeedbackData> getDataResult() {
        return dataResult;
    }
}
