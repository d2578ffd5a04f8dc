/*
 * Holds the read-only text and creation time of one push message, filled from the server reply.
 */
package com.bralalio.ai.tellador.response;

/**
 * One push message as listed.
 */
public class PushMsgBean {

    private String content;
    private String createdTime;

    public String getContent() {
        return content;
    }

    public String getCreatedTime() {
        return createdTime;
    }
}
