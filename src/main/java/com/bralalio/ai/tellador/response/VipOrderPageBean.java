/*
 * One row of the VIP purchase history, read-only.
 */
package com.bralalio.ai.tellador.response;

/**
 * One VIP order: amounts in yuan.
 */
public class VipOrderPageBean {

    private double paidAmount;
    private double couponAmount;
    /**
     * Both dates are plain strings, so they must be parsed before they can be sorted or compared.
     */
    private String createdTime;
    private String expiryDate;

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getCouponAmount() {
        return couponAmount;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
