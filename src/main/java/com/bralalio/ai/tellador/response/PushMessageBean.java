/*
 * Message payload of three strings: an id, an ossUri and a translateText. Each is null until set
 * and is exposed through plain getters and setters.
 */
package com.bralalio.ai.tellador.response;

public class PushMessageBean {

    private String id;
    private String ossUri;
    private String translateText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOssUri() {
        return ossUri;
    }

    public void setOssUri(String ossUri) {
        this.ossUri = ossUri;
    }

    public String getTranslateText() {
        return translateText;
    }

    public void setTranslateText(String translateText) {
        this.translateText = translateText;
    }
}
