package com.bralalio.ai.tellador.response;

/**
 * status 1 = usable coupon; amount is a numeric string in yuan.
 */
public class VerifyYouhuiCodeBean {

    private String amount;
    private String couponCode;
    private int status;

    public String getAmount() {
        return amount;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public int getStatus() {
        return status;
    }
}
