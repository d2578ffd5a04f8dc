package com.bralalio.ai.tellador.response;

import java.io.Serializable;

/**
 * One FAQ entry; Serializable so it can travel in an Intent.
 */
public class CommonFeedbackData implements Serializable {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
