/*
 * Read-only VIP status and time balances from the server.
 */
package com.bralalio.ai.tellador.response;

/**
 * All times are milliseconds. expiryDate is shown as sent ("永久" = lifetime).
 */
public class VipInfoBean {

    private boolean vip;
    /**
     * Milliseconds, so 60,000 is one minute; divide by 60,000 to show whole minutes, for example
     * 1,800,000 → 30.
     */
    private long freeTimes;
    private long todayUsed;
    private long totalTimes;
    private String expiryDate;

    public boolean isVip() {
        return vip;
    }

    public long getFreeTimes() {
        return freeTimes;
    }

    public long getTodayUsed() {
        return todayUsed;
    }

    public long getTotalTimes() {
        return totalTimes;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
