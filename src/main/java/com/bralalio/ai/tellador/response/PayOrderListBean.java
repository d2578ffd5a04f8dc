/*
 * One row of the time-card order history, filled from the server reply and read-only.
 */
package com.bralalio.ai.tellador.response;

/**
 * One time-card order: amounts in yuan, duration in milliseconds.
 */
public class PayOrderListBean {

    private String orderNo;
    private String createdTime;
    /**
     * These yuan amounts are doubles and can carry binary rounding error, so format them to two
     * places before showing them.
     */
    private double totalAmount;
    private double paidAmount;
    private double couponAmount;
    /**
     * Milliseconds, so 3,600,000 means one hour.
     */
    private long duration;

    public String getOrderNo() {
        return orderNo;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getCouponAmount() {
        return couponAmount;
    }

    public long getDuration() {
        return duration;
    }
}
