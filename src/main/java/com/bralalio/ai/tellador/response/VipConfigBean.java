package com.bralalio.ai.tellador.response;

/**
 * One VIP offer: id is the payKey, prices in yuan, exchangeValue in years.
 */
public class VipConfigBean {

    private String id;
    private double price;
    private double originPrice;
    private long exchangeValue;

    public String getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    public double getOriginPrice() {
        return originPrice;
    }

    public long getExchangeValue() {
        return exchangeValue;
    }
}
