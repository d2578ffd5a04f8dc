package com.bralalio.ai.tellador.request;

/**
 * Body of a new order; payType 1 WeChat, 2 Alipay. A null couponCode is left out by Gson.
 */
public class SaveUserPayOrderBean extends BaseRequestBean {

    private String payKey;
    private String platform;
    private int payType;
    private String couponCode;

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }
}
