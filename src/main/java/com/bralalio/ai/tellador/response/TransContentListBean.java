/*
 * Holds one entry of content with its text, groupIdx and subIdx, clickedStr, lineBgTime, start and
 * end times and stTimeMode. Everything is read and written through plain accessors that do no
 * checks.
 */
package com.bralalio.ai.tellador.response;

public class TransContentListBean {

    private long lineBgTime;
    private int groupIdx;
    private int subIdx;
    private String clickedStr;
    /**
     * transStTime and transEdTime start at -1, not 0, so a fresh instance reports -1 until a
     * setter stores a time. lineBgTime, groupIdx, subIdx and stTimeMode keep the default 0.
     */
    private long transStTime = -1;
    private long transEdTime = -1;
    /**
     * Starts as an empty string, so getContent returns a non-null value unless setContent is
     * passed null.
     */
    private String content = "";
    private int stTimeMode;

    public long getLineBgTime() {
        return lineBgTime;
    }

    public void setLineBgTime(long lineBgTime) {
        this.lineBgTime = lineBgTime;
    }

    public int getGroupIdx() {
        return groupIdx;
    }

    public void setGroupIdx(int groupIdx) {
        this.groupIdx = groupIdx;
    }

    public int getSubIdx() {
        return subIdx;
    }

    public void setSubIdx(int subIdx) {
        this.subIdx = subIdx;
    }

    public String getClickedStr() {
        return clickedStr;
    }

    public void setClickedStr(String clickedStr) {
        this.clickedStr = clickedStr;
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

    public int getStTimeMode() {
        return stTimeMode;
    }

    public void setStTimeMode(int stTimeMode) {
        this.stTimeMode = stTimeMode;
    }
}
