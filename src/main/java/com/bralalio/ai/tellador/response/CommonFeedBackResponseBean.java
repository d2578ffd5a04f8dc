/*
 * Extends BaseResponseBean with data holding a list of CommonFeedbackGroup entries; the getter
 * returns the stored list itself.
 */
package com.bralalio.ai.tellador.response;

import java.util.List;

public class CommonFeedBackResponseBean extends BaseResponseBean{

    private List<CommonFeedbackGroup> data;

    public List<CommonFeedbackGroup> getData() {
        return data;
    }

    public void setData(List<CommonFeedbackGroup> data) {
        this.data = data;
    }
}
