/*
 * Request body with ossUri, sn, appKey, translateText, translater, used and type values. Each is
 * exposed through a plain getter and setter that does no validation.
 */
package com.bralalio.ai.tellador.request;

public class RecUploadSuccessCallRequest extends BaseRequestBean {
    private String appKey;
    /**
     * Stored as a long and 0 until set; this class does not convert or range-check it.
     */
    private long used;
    private String ossUri;
    private String sn;
    private String translateText;
    private String translater;
    /**
     * Defaults to 0, and no set of allowed values is enforced here.
     */
    private int type;

    public String getTranslater() {
        return translater;
    }

    public void setTranslater(String translater) {
        this.translater = translater;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getOssUri() {
        return ossUri;
    }

    public void setOssUri(String ossUri) {
        this.ossUri = ossUri;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTranslateText() {
        return translateText;
    }

    public void setTranslateText(String translateText) {
        this.translateText = translateText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }
}
