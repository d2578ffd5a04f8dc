/*
 * Payload of counters: duration, freeTimes, totalDuration, monthAllDuration and allFreeTimes as
 * longs, dy as an int and freeEndMonth as a string. Nothing is computed or cross-checked here.
 * Each getter returns what its setter stored, or 0 or null if it was never set.
 */
package com.bralalio.ai.tellador.response;

public class UserDurationBean {

    private long duration;
    private long freeTimes;
    private long totalDuration;
    private long monthAllDuration;
    private int dy;
    private long allFreeTimes;
    /**
     * Kept as a raw string; this class does no date parsing on it.
     */
    private String freeEndMonth;

    public String getFreeEndMonth() {
        return freeEndMonth;
    }

    public void setFreeEndMonth(String freeEndMonth) {
        this.freeEndMonth = freeEndMonth;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public long getMonthAllDuration() {
        return monthAllDuration;
    }

    public void setMonthAllDuration(long monthAllDuration) {
        this.monthAllDuration = monthAllDuration;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public long getFreeTimes() {
        return freeTimes;
    }

    public void setFreeTimes(long freeTimes) {
        this.freeTimes = freeTimes;
    }

    public long getAllFreeTimes() {
        return allFreeTimes;
    }

    public void setAllFreeTimes(long allFreeTimes) {
        this.allFreeTimes = allFreeTimes;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
