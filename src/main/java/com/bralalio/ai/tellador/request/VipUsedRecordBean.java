/*
 * Write-only usage report. The caller sets how long a transcription ran, along with the file,
 * device, key, engine and task it belonged to, and then sends it.
 */
package com.bralalio.ai.tellador.request;

/**
 * Body of /api/used/record: used in milliseconds, type 1 real-time, 2 file.
 */
public class VipUsedRecordBean extends BaseRequestBean {

    /**
     * A long, so durations beyond Integer.MAX_VALUE ms (about 24.8 days) still fit.
     */
    private long used;
    private String fileName;
    private String sn;
    private String appKey;
    private String translater;
    private String taskId;
    private String fileId;
    /**
     * The setter does not check the value, so anything other than 1 or 2 is sent as it is.
     */
    private int type;
    private int use_txt_smooth;

    public void setUsed(long used) {
        this.used = used;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setTranslater(String translater) {
        this.translater = translater;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUse_txt_smooth(int use_txt_smooth) {
        this.use_txt_smooth = use_txt_smooth;
    }
}
