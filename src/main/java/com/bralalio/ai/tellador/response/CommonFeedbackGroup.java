package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One FAQ group. isPageOpened is the list's own fold state, not sent by the server.
 */
public class CommonFeedbackGroup {

    private String typeName;
    private List<CommonFeedbackData> commonFeedback;

    public boolean isPageOpened;

    public String getTypeName() {
        return typeName;
    }

    public List<CommonFeedbackData> getCommonFeedback() {
        return commonFeedback;
    }
}
