/*
 * Payload holding two string settings, online and recording. Both are kept as raw strings, with no
 * parsing or validation, and are null until set.
 */
package com.bralalio.ai.tellador.response;

public class GetTransConfigBean {

    private String online;
    private String recording;

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }
}
