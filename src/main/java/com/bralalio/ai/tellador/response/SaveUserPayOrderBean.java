package com.bralalio.ai.tellador.response;

/**
 * Pay parameters of a new order: body is Alipay's order string, the rest WeChat's PayReq.
 */
public class SaveUserPayOrderBean {

    private String body;
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getBody() {
        return body;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
