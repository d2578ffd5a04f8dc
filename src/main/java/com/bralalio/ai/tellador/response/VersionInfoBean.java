package com.bralalio.ai.tellador.response;

/**
 * ForceType 1 forces the update, 2 offers it, 4 is a beta; ossUri is the file to download.
 */
public class VersionInfoBean {

    private int forceType;
    private String note;
    private String ossUri;
    private String versionName;

    public int getForceType() {
        return forceType;
    }

    public String getNote() {
        return note;
    }

    public String getOssUri() {
        return ossUri;
    }

    public String getVersionName() {
        return versionName;
    }
}
