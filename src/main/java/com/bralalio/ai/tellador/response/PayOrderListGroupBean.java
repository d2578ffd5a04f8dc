/*
 * Wraps one page of order rows. dataResult stays null unless the reply fills it, so check it
 * before iterating.
 */
package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One page of time-card orders.
 */
public class PayOrderListGroupBean {

    private List<PayOrderListBean> dataResult;

    public List<PayOrderListBean> getDataResult() {
        return dataResult;
    }
}
