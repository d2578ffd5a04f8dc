/*
 * One entry in the user's own feedback list, with the server's reply if there is one and any
 * screenshots. Being Serializable, the whole entry and its attachments can be passed between
 * screens.
 */
package com.bralalio.ai.tellador.response;

import java.io.Serializable;
import java.util.List;

/**
 * replyStatus "0" = waiting, "1" = new reply; the list sets it locally once read.
 */
public class MyFeedbackData implements Serializable {

    private String id;
    private String content;
    private String createdTime;
    /**
     * Kept as a string, so it must be compared with equals against "0" or "1", not with ==.
     */
    private String replyStatus;
    private String replyContent;
    private String replyTime;
    /**
     * Each element is a MyFeedbackScreenShot, which is itself Serializable, so serializing the
     * entry does not fail on its items.
     */
    private List<MyFeedbackScreenShot> attachment;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getReplyStatus() {
        return replyStatus;
    }

    public void setReplyStatus(String replyStatus) {
        this.replyStatus = replyStatus;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public List<MyFeedbackScreenShot> getAttachment() {
        return attachment;
    }
}
