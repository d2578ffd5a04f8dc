/*
 * Holds one recording's stored row: file details, transcript text, timestamps kept as strings, a
 * recycle-bin flag, upload and transcription flags, and an optional location. DBManager reads and
 * writes whole objects of this class, searching its name, transcript, address and AOI name text
 * and filtering and sorting by the recycle flag and createTime.
 */
package com.bralalio.ai.tellador.db;

/**
 * 录音数据库实体
 */
public class RecoedDataEntity {
    /**
     * Row key: a Long, so it stays null until set, and DBManager's delete and update find the row
     * through it.
     */
    private Long id;
    /**
     * searchRecordDataBySessioinId matches this value exactly.
     */
    private Long sessionId; //一次连接的录音数据
    private String name; //文件名称
    private String transContent; //转换后的文本
    private boolean needEnterPwd; //是否需要输入密码
    private String dataSize; //文件大小
    /**
     * Starts as the text "0" rather than null when the no-argument constructor is used.
     */
    private String recordLength = "0"; //录音时长
    private String createTime; //创建时间
    /**
     * Set to the current epoch milliseconds as text whenever an object is built; the all-fields
     * constructor then overwrites it with its editTime argument, even a null one.
     */
    private String editTime = "" + System.currentTimeMillis(); //编辑时间
    /**
     * false keeps the row in DBManager's live lists and key search; true puts it in the recycle
     * bin and its count.
     */
    private boolean isInRecycleStation; //是否在回收站
    private String recordNatvieStoredPath; //录音存储路径
    private boolean hasShowEnterDetailTips;
    private boolean needUploadToTrans;
    private boolean needGetTransFromServer = false;
    private String uploadFileOssUri;
    /**
     * Boxed Doubles, so an entity with no location keeps both coordinates null.
     */
    private Double recLatitude;
    private Double recLongitude;
    private String recAddress;
    private String recAoiName;
    /**
     * Not taken by the all-fields constructor, so objects built through it start with false.
     */
    private boolean isSelected;

    public RecoedDataEntity() {

    }

    /**
     * Arguments run createTime, editTime, recordLength, while the fields declare recordLength
     * before createTime; passing values in field order would swap these three strings. Every field
     * except isSelected is assigned here.
     */
    public RecoedDataEntity(Long id, Long sessionId, String name,
            String transContent, boolean needEnterPwd, String dataSize,
            String createTime, String editTime, String recordLength,
            boolean isInRecycleStation, String recordNatvieStoredPath,
            boolean hasShowEnterDetailTips, boolean needUploadToTrans,
            boolean needGetTransFromServer, String uploadFileOssUri,
            Double recLatitude, Double recLongitude, String recAddress,
            String recAoiName) {
        this.id = id;
        this.sessionId = sessionId;
        this.name = name;
        this.transContent = transContent;
        this.needEnterPwd = needEnterPwd;
        this.dataSize = dataSize;
        this.createTime = createTime;
        this.editTime = editTime;
        this.recordLength = recordLength;
        this.isInRecycleStation = isInRecycleStation;
        this.recordNatvieStoredPath = recordNatvieStoredPath;
        this.hasShowEnterDetailTips = hasShowEnterDetailTips;
        this.needUploadToTrans = needUploadToTrans;
        this.needGetTransFromServer = needGetTransFromServer;
        this.uploadFileOssUri = uploadFileOssUri;
        this.recLatitude = recLatitude;
        this.recLongitude = recLongitude;
        this.recAddress = recAddress;
        this.recAoiName = recAoiName;
    }

    /**
     * Uses the is prefix, while the other boolean getters use get, as in getIsInRecycleStation.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean getNeedUploadToTrans() {
        return needUploadToTrans;
    }

    public void setNeedUploadToTrans(boolean needUploadToTrans) {
        this.needUploadToTrans = needUploadToTrans;
    }

    public boolean getHasShowEnterDetailTips() {
        return hasShowEnterDetailTips;
    }

    public void setHasShowEnterDetailTips(boolean hasShowEnterDetailTips) {
        this.hasShowEnterDetailTips = hasShowEnterDetailTips;
    }

    public String getRecordNatvieStoredPath() {
        return recordNatvieStoredPath;
    }

    public void setRecordNatvieStoredPath(String recordNatvieStoredPath) {
        this.recordNatvieStoredPath = recordNatvieStoredPath;
    }

    public boolean getIsInRecycleStation() {
        return isInRecycleStation;
    }

    /**
     * The change reaches the database only after a write such as DBManager.updateRecordData.
     */
    public void setIsInRecycleStation(boolean isInRecycleStation) {
        this.isInRecycleStation = isInRecycleStation;
    }

    public String getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(String recordLength) {
        this.recordLength = recordLength;
    }

    public String getEditTime() {
        return editTime;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * createTime drives the newest-first order of DBManager's list and search queries, compared as
     * text.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDataSize() {
        return dataSize;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    public boolean getNeedEnterPwd() {
        return needEnterPwd;
    }

    public void setNeedEnterPwd(boolean needEnterPwd) {
        this.needEnterPwd = needEnterPwd;
    }

    public String getTransContent() {
        return transContent;
    }

    /**
     * transContent is one of the four fields the key search matches by substring.
     */
    public void setTransContent(String transContent) {
        this.transContent = transContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no session has been set.
     */
    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean getNeedGetTransFromServer() {
        return needGetTransFromServer;
    }

    public void setNeedGetTransFromServer(boolean needGetTransFromServer) {
        this.needGetTransFromServer = needGetTransFromServer;
    }

    public String getUploadFileOssUri() {
        return uploadFileOssUri;
    }

    public void setUploadFileOssUri(String uploadFileOssUri) {
        this.uploadFileOssUri = uploadFileOssUri;
    }

    public String getRecAddress() {
        return recAddress;
    }

    public void setRecAddress(String recAddress) {
        this.recAddress = recAddress;
    }

    public Double getRecLongitude() {
        return recLongitude;
    }

    public void setRecLongitude(Double recLongitude) {
        this.recLongitude = recLongitude;
    }

    /**
     * Null when no latitude was stored, as for any boxed field.
     */
    public Double getRecLatitude() {
        return recLatitude;
    }

    public void setRecLatitude(Double recLatitude) {
        this.recLatitude = recLatitude;
    }

    public String getRecAoiName() {
        return recAoiName;
    }

    /**
     * recAoiName and recAddress are the other two fields the key search matches.
     */
    public void setRecAoiName(String recAoiName) {
        this.recAoiName = recAoiName;
    }
}
