/*
 * One usage row, giving which file was transcribed, where it is stored, when, and for how long.
 */
package com.bralalio.ai.tellador.response;

/**
 * type 1 = real-time; translateStatus 0 running, 1 done; used in milliseconds.
 */
public class VipUsedTransBean {

    private String fileId;
    private String ossUri;
    private String createdTime;
    private int type;
    private int translateStatus;
    /**
     * Milliseconds, so 90,000 is 1 min 30 s.
     */
    private long used;

    public String getFileId() {
        return fileId;
    }

    public String getOssUri() {
        return ossUri;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public int getType() {
        return type;
    }

    public int getTranslateStatus() {
        return translateStatus;
    }

    public long getUsed() {
        return used;
    }
}
