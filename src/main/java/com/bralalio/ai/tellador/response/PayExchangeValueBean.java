package com.bralalio.ai.tellador.response;

/**
 * One time card: value and donation in minutes, prices in yuan.
 */
public class PayExchangeValueBean {

    private long value;
    private long donation;
    private double price;
    private double originPrice;

    public long getValue() {
        return value;
    }

    public long getDonation() {
        return donation;
    }

    public double getPrice() {
        return price;
    }

    public double getOriginPrice() {
        return originPrice;
    }
}
