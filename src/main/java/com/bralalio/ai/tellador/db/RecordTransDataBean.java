/*
 * Holds one transcription segment in memory: its start and end timestamps, its text, a list of
 * time strings for the start of each line, and a mode chosen from the MODE_ST_TIME_* constants. It
 * is a plain mutable bean with getters and setters and no logic of its own.
 */
package com.bralalio.ai.tellador.db;

import java.util.ArrayList;
import java.util.List;

public class RecordTransDataBean {

    //时间戳 -1代表未赋值
    private long transStTime = -1;
    /**
     * Like transStTime, -1 means not yet assigned, so callers must test for -1 before treating it
     * as a time.
     */
    private long transEdTime = -1;
    /**
     * Starts as an empty string, not null.
     */
    private String content = "";
    /**
     *每行开头的时间
     */
    private List<String> lineBgTimeList = new ArrayList<>();

    public List<String> getLineBgTimeList() {
        return lineBgTimeList;
    }

    /**
     * Stores the caller's list reference as given, without copying, so later changes to that list
     * show here; null is accepted too.
     */
    public void setLineBgTimeList(List<String> lineBgTimeList) {
        this.lineBgTimeList = lineBgTimeList;
    }

    public long getTransStTime() {
        return transStTime;
    }

    public void setTransStTime(long transStTime) {
        this.transStTime = transStTime;
    }

    public long getTransEdTime() {
        return transEdTime;
    }

    public void setTransEdTime(long transEdTime) {
        this.transEdTime = transEdTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 时间比较方式，取值见 MODE_ST_TIME_* 常量
     */
    private int stTimeMode;

    /**
     * 时间比较方式 用户标注
     */
    public static final int MODE_ST_TIME_USER_MARK = 1;
    /**
     * 时间比较方式 转写头部数据
     */
    public static final int MODE_ST_TIME_TRANS_BEGIN = 2;
    /**
     * 时间比较方式 转译Body数据
     */
    public static final int MODE_ST_TIME_TRANS_BODY = 3;

    /**
     * The field defaults to 0, which matches none of the MODE_ST_TIME_* constants until a setter
     * assigns one.
     */
    public int getStTimeMode() {
        return stTimeMode;
    }

    public void setStTimeMode(int stTimeMode) {
        this.stTimeMode = stTimeMode;
    }
}
